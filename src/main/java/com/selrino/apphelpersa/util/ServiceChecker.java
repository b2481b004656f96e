/*
 * Reports whether a given service class appears among the running services that ActivityManager
 * returns, logging the first match.
 */
package com.selrino.apphelpersa.util;

import android.app.ActivityManager;
import android.content.Context;

import com.selrino.apphelpersa.logging.AsyncFileLogger;

import java.util.List;

public class ServiceChecker {

    @Deprecated
    public static boolean isServiceRunning(Class<?> serviceClass, Context context) {
        boolean toReturn = false;
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE as the limit asks for every running service the system will report.
        List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo service : services) {
            // Compares fully qualified class names. The loop stops at the first match.
            if (serviceClass.getName().equals(service.service.getClassName())) {
                AsyncFileLogger.stripPackage("[startService] clientPackage " + service.clientPackage + " " + service.toString());
                toReturn = true;
                break;
            }
        }
        return toReturn;
    }

}
