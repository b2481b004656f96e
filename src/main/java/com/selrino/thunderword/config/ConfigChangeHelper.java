package com.selrino.thunderword.config;

import com.selrino.apphelpersa.logging.AsyncFileLogger;
import com.selrino.thunderword.SharedState;
import com.selrino.thunderword.events.StoryChangedEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * Applies internal configuration changes by selector.
 */

public class ConfigChangeHelper {


    /**
     * Only selector 1 is handled, and option is ignored. Other selectors are logged and change
     * nothing.
     */
    public static void handleConfigChange(int selector, int option) {
        switch (selector) {
            case 1:
                // StoryChangedEvent is posted only when storagePermissionConfirmed goes from false to true.
                // Repeat calls post nothing.
                if(!SharedState.storagePermissionConfirmed) {
                    SharedState.storagePermissionConfirmed = true;
                    EventBus.getDefault().post(new StoryChangedEvent());
                }
                break;
            default:
                AsyncFileLogger.error("InternalConfigurationChangeHelper unmatched configuration selector "+selector);
                break;
        }
    }

}
