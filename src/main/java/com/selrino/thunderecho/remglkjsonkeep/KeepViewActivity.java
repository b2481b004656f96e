/*
 * Shows the stanzas that RemGlkStash keeps in memory as comma-separated text lines, one per
 * stanza, oldest first, with type 1 lines in red. onCreate writes two header lines. Then, holding
 * RemGlkStash.lock, it walks the SparseArray positions in write order and calls appendStanza for
 * each one.
 */
package com.selrino.thunderecho.remglkjsonkeep;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import com.selrino.AppGlobals;
import com.selrino.apphelpersa.R;

public class KeepViewActivity extends AppCompatActivity {

	TextView logView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_logview);
		logView = findViewById(R.id.LogView_logOutput0);
		logView.setText("");

		logView.append("Select + copy is enabled on this page, long-press the text. " +
				"Records in heap log: " + RemGlkStash.stanzas.size() + " " +
				"onIndex: " + RemGlkStash.indexCounter.get() + "\n" );
		logView.append("-1, " + System.currentTimeMillis() + ", 2, KLV-0, " + AppGlobals.packageName + ", " + AppGlobals.versionCode + ",," + "\n" );

		int readIndex = RemGlkStash.indexCounter.get();
		// With hashSize 128 and 130 stanzas stashed, the counter is 130 and the oldest slot is 130
		// % 128 = 2, so the walk prints slots 2 to 127 and then 0 to 1.
		int readIndexHashIdx = readIndex % RemGlkStash.hashSize;

		synchronized ( RemGlkStash.lock ) {
			// Before the ring buffer has wrapped, read slots in ascending order.
			// After it has wrapped, start at the next write slot (the oldest entry)
			// and wrap around to the slot before it.
			if (readIndex < RemGlkStash.hashSize) {
				for (int idx = 0; idx < RemGlkStash.stanzas.size(); idx += 1) {
					appendStanza(idx);
				}


			} else {
				for (int idx = readIndexHashIdx; idx < RemGlkStash.stanzas.size(); idx += 1) {
					appendStanza(idx);
				}

				for (int idx = 0; idx < readIndexHashIdx; idx += 1) {
					appendStanza(idx);
				}
			}
		}

	}

	public void appendStanza(int readingIndex) {

		// readingIndex is a position in the SparseArray, and keyAt turns it into the slot key; the
		// two match because slots fill contiguously from 0.
		int keyIndex = RemGlkStash.stanzas.keyAt(readingIndex);
		RemGlkStanza stanza = RemGlkStash.stanzas.get(keyIndex);

		StringBuilder	message = new StringBuilder();

		message.append(keyIndex + ", " );
		message.append( stanza.index + ", " );
		message.append( stanza.timestamp + ", " );
		message.append( stanza.type + ", " );
		message.append( stanza.label + ", " );
		message.append( stanza.detail + ", " );

		// Commas and newlines in the text are replaced, so each stanza stays on one line with a
		// fixed number of comma-separated fields.
		message.append( stanza.text.replace(",", "\u2611").replace("\n"," ") + "\n");

		SpannableStringBuilder spanned = new SpannableStringBuilder(message);
		switch ( stanza.type ) {
			// type 1 entries are shown in red
			case 1:
				// The red span covers the whole line, including its trailing newline.
				spanned.setSpan(new ForegroundColorSpan(Color.RED), 0, message.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				break;
			default:
		}
		logView.append(spanned);
	}

}
