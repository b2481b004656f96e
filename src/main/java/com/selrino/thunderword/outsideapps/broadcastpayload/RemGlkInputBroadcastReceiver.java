/*
 * Takes a broadcast carrying a "payload" string and, when DefaultLevel.level is above 0, hands it
 * to the engine by posting a FileRefPromptEvent on the default EventBus, together with the use,
 * glkwindow and inputgeneration extras. Intents without a payload are dropped without a log line.
 */
package com.selrino.thunderword.outsideapps.broadcastpayload;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selrino.apphelpersa.logging.AsyncFileLogger;
import com.selrino.thunderword.config.DefaultLevel;
import com.selrino.thunderword.keys.FileRefPromptEvent;

import org.greenrobot.eventbus.EventBus;

public class RemGlkInputBroadcastReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context receivingContext, Intent receivedIntent)
    {
        if (DefaultLevel.level > 0)
        {
            final String payload = receivedIntent.getStringExtra("payload");

            if (payload != null)
            {
                // Missing extras default to -1.
                int use = receivedIntent.getIntExtra("use", -1);
                final int wid = receivedIntent.getIntExtra("glkwindow", -1);
                final long igen = receivedIntent.getLongExtra("inputgeneration", -1);

                final String finalPayload;

                // Payloads containing "value":"engineinfo" have every quoted "engineinfo"
                // replaced, e.g. {"value":"engineinfo"} becomes {"value":"engineinfo_meta0"}.
                if (payload.contains("\"value\":\"engineinfo\""))
                {
                    String metaPayload = payload.replace("\"engineinfo\"", "\"engineinfo_meta0\"");

                    AsyncFileLogger.info("[outsideApp][dataToEngine][engineMeta] "
                            + payload.replace("\n", "~~CR~~")
                            + "' useIndicator " + use);

                    finalPayload = metaPayload;
                }
                else // regular
                {
                    finalPayload = payload;
                }

                final FileRefPromptEvent dataEvent = new FileRefPromptEvent(finalPayload, use, wid, igen);

                // Newlines are written as ~~CR~~ so each payload fits on one log line.
                AsyncFileLogger.info("[outsideApp][dataToEngine] " + finalPayload.replace("\n", "~~CR~~")
                        + "' useIndicator " + use);

                // pass data to engine
                EventBus.getDefault().post(dataEvent);
            }
        }
        else // Defaults disallows
        {
            AsyncFileLogger.debug("[outsideApp][dataToEngine] incoming RemGlk payload, but app is set to not allow.");
        }
    }
}
