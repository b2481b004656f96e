/*
 * Applies numeric setting changes. For setting 2000 it stores the value on
 * EchoState.interpreter.desiredValue, then posts a DesiredValue event on the default EventBus so
 * subscribers learn of the change; every other id does nothing.
 */
package com.selrino.thunderword.a;

import android.content.Context;

import com.selrino.thunderecho.EchoState;
import com.selrino.thunderword.userinterface.DesiredValue;

import org.greenrobot.eventbus.EventBus;

public class SettingCommands {

    /**
     * Handle preference/setting change commands.
     *
     * @param settingId Setting identifier
     * @param value Setting value
     */
    public static void handleSetting(Context context, int settingId, int value) {
        switch (settingId) {
            case 2000:
                // Stored before posting, so a subscriber that reads the interpreter field while
                // handling the event sees the new value.
                EchoState.interpreter.desiredValue = value;
                EventBus.getDefault().post(new DesiredValue(value));
                break;
        }
    }
}
