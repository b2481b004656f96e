/*
 * Sends engine output to other apps as interactivefiction.remglk.JSON_OUTPUT broadcasts. It
 * subscribes itself to the default EventBus: TextKey text is sent only when DefaultLevel.level is
 * not 2, while NameKey stanzas are always sent and are gzipped when large. Both paths share
 * outCount, so index numbers run across both kinds, and each intent carries the format level and
 * send time.
 */
package com.selrino.thunderword.outsideapps.broadcastpayload;

import android.content.Context;
import android.content.Intent;

import com.selrino.apphelpersa.apperror.ErrorLog;
import com.selrino.apphelpersa.logging.AsyncFileLogger;
import com.selrino.thunderword.apperror.BroadcastOverflowEvent;
import com.selrino.thunderword.config.DefaultLevel;
import com.selrino.thunderword.keys.NameKey;
import com.selrino.thunderword.keys.TextKey;

import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPOutputStream;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RemGlkPayloadBroadcaster
{
    public int outCount = 0;

    private final Context context;


    public RemGlkPayloadBroadcaster(Context context)
    {
        this.context = context;
        EventBus.getDefault().register(this);
    }


    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onEvent(TextKey keyPayload)
    {
        // Unlike the stanza path, this one neither sends nor counts anything when the level is 2.
        if (DefaultLevel.level != 2)
        {
            outCount += 1;

            AsyncFileLogger.info("[RemGlkPayload] out #" + outCount + " length " + keyPayload.text.length());

            final Intent intent = new Intent("interactivefiction.remglk.JSON_OUTPUT");
            intent.putExtra("payload", keyPayload.text);
            intent.putExtra("index", outCount);
            intent.putExtra("format", DefaultLevel.level);
            intent.putExtra("when", System.currentTimeMillis());

            context.sendBroadcast(intent);
        }
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onEvent(NameKey stanzaPayload)
    {
        outCount += 1;

        AsyncFileLogger.info("[RemGlkPayload] AssembledStanza out #" + outCount + " length " + stanzaPayload.name.length());

        final Intent intent = new Intent("interactivefiction.remglk.JSON_OUTPUT");

        // Overflow issues
        if (stanzaPayload.name.length() > 1100000) // in parcel buffer
        {
            byte[] bytes = compressPayload(stanzaPayload.name);

            intent.putExtra("payloadcompressed", bytes);
        }
        else
        {
            intent.putExtra("payload", stanzaPayload.name);
        }

        intent.putExtra("index", outCount);
        intent.putExtra("format", DefaultLevel.level);
        intent.putExtra("when", System.currentTimeMillis());

        // When sendBroadcast throws, the error is logged and reported as a BroadcastOverflowEvent
        // instead of reaching the code that posted the stanza.
        try {
            context.sendBroadcast(intent);
        } catch (RuntimeException e) {
            AsyncFileLogger.error("[RemGlkPayload] data sharing TransactionTooLargeException", e, new Object[0]);

            ErrorLog.log(10, "AA", 1, "app_app_RemGlk_overflow", String.valueOf(stanzaPayload.name.length()), String.valueOf(outCount), null);

            EventBus.getDefault().post(new BroadcastOverflowEvent());
        }
    }


    /**
     * Encodes with the platform default charset and gzips in memory; closing the gzip stream first
     * writes its trailer, so the returned bytes are complete. Returns null when compression
     * throws.
     */
    public byte[] compressPayload(String s)
    {
        byte[] bytes = null;

        try
        { ByteArrayOutputStream ba = new ByteArrayOutputStream();
            GZIPOutputStream gzout = new GZIPOutputStream(ba);
            gzout.write(s.getBytes());

            gzout.close();
            bytes = ba.toByteArray();

            AsyncFileLogger.stripPackage("[RemGlkPayload] compress bytes out " + bytes.length + " for input " + s.length() );

        } catch (Exception e) {
            AsyncFileLogger.error("[RemGlkPayload] Exception compressing data", e, new Object[0]);

            ErrorLog.log(10, "AA", 2, "app_app_RemGlk_overflow_compression", String.valueOf(s.length()), String.valueOf(outCount), null);
        }

        return bytes;
    }
}
