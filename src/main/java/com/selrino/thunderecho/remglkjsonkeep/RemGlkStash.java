package com.selrino.thunderecho.remglkjsonkeep;

import android.util.SparseArray;

import com.selrino.apphelpersa.logging.AsyncFileLogger;

import java.util.concurrent.atomic.AtomicInteger;

public class RemGlkStash {

	// The most recent stanzas are kept in a ring buffer of hashSize slots:
	// each new stanza goes to slot indexCounter.getAndIncrement() % hashSize,
	// overwriting the oldest one.
	public static int hashSize = 128;

	public static AtomicInteger indexCounter = new AtomicInteger();

	/**
	 * Keys are always 0 to hashSize-1, so the array holds at most hashSize entries.
	 */
	public static SparseArray<RemGlkStanza> stanzas =
			new SparseArray<RemGlkStanza>(8);

	public static final Object lock = new Object();

	/**
	 * Readers lock only on lock, so the put must hold lock too. Holding the class monitor alone is
	 * not enough.
	 */
	public static synchronized int stash(RemGlkStanza stanza) {
		int index = indexCounter.getAndIncrement();
		// Example: index 130 with hashSize 128 goes to slot 2.
		int hashIndex = index % hashSize;

		// The running index is set before the put, so readers never see a stashed stanza without
		// it.
		stanza.index = index;
		synchronized (lock) {
			AsyncFileLogger.stripPackage( "stash new RemGlkStanza index: " +
					index + " hashIndex: " + hashIndex +
				" hashSize: " + stanzas.size() );
			stanzas.put(hashIndex, stanza );
		}
		return index;
	}

	/**
	 * Nulls become "", so the viewer can call replace on text without a check. index stays 0 until
	 * stash.
	 */
	public static synchronized RemGlkStanza createStanza(int type, String label, String detail, String text ) {
		RemGlkStanza stanza;
		stanza = new RemGlkStanza();
		stanza.timestamp = System.currentTimeMillis();
		stanza.type = type;
		if ( label == null )
			stanza.label = "";
		else
			stanza.label = label;
		if ( detail == null )
			stanza.detail = "";
		else
			stanza.detail = detail;
		if ( text == null )
			stanza.text = "";
		else
			stanza.text = text;
		return stanza;
	}

	/**
	 * Creates a stanza and stashes it.
	 * @return the stanza's running index
	 */
	public static synchronized int createAndStash(int type, String label, String detail, String text ) {
		return stash( createStanza( type, label, detail, text ) );
	}


}
