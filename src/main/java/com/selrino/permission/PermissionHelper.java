package com.selrino.permission;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.Toast;

import com.selrino.apphelpersa.logging.AsyncFileLogger;
import com.selrino.thunderword.SharedState;
import com.selrino.thunderword.config.BuildFlags;
import com.selrino.thunderword.events.InternalConfigChangeEvent;
import com.selrino.thunderword.events.StoryChangedEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * Holds the activity that storage requests are made from.
 */
public class PermissionHelper {

    /**
     * Parent Activity.
     */
    Activity activity;

    public PermissionHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Check Application permission for external storage.
     */
    public static boolean checkStoragePermission(Context context) {
        boolean granted = false;
        // The side effects in this block run only on the first granted check. After that,
        // storagePermissionConfirmed stays true.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // Already has Permission for external storage.
            if (!SharedState.storagePermissionConfirmed) {
                // This flag is set before the events go out, so a listener that calls this method
                // again will not repeat them.
                SharedState.storagePermissionConfirmed = true;
                // When useHermes is set, only the log line differs and no
                // InternalConfigChangeEvent is built. StoryChangedEvent is sent either way.
                if (BuildFlags.useHermes) {
                    AsyncFileLogger.debug("[internalConfig] applicationPermissionWriteStorageConfirmed on HermesEventBus");
                } else {
                    AsyncFileLogger.debug("[internalConfig] applicationPermissionWriteStorageConfirmed on EventBus");
                    EventBus.getDefault().postSticky(new InternalConfigChangeEvent(1, 1));
                }
                EventBus.getDefault().post(new StoryChangedEvent());
            }
            // Returns true on every granted check, even when the block above was skipped. When
            // permission is not granted it returns false with no side effects.
            granted = true;
        }
        return granted;
    }

    /**
     * Request external storage Permission, explaining first when a rationale should be shown.
     */
    public void requestStoragePermission() {
        String requiredPermission;

        requiredPermission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

        // The rationale branch only adds a log line and a toast before making the same request
        // with code 2.
        if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(activity, requiredPermission)) {
            // ** This provides the user an explaination of why the permission is requested.
            Log.w("AndroidPermission", "External Storage permission needed. Please allow in App Settings for additional functionality.");
            Toast.makeText(
                    activity,
                    "External Storage permission needed. Please allow in App Settings for additional functionality.",
                    Toast.LENGTH_LONG
            ).show();
            android.support.v4.app.ActivityCompat.requestPermissions(activity, new String[]{requiredPermission}, 2);
        } else {
            android.support.v4.app.ActivityCompat.requestPermissions(activity, new String[]{requiredPermission}, 2);
        }
    }


}
