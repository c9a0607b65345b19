/*
 * Starts FileSystemObserverService whenever this receiver gets a broadcast, after clearing the
 * service's static didInit flag.
 */
package com.dravatra.eraser;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.Log("Debug", "Started service on bootup");
        Intent serviceIntent = new Intent(context, FileSystemObserverService.class);
        serviceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        FileSystemObserverService.didInit = false;
        // From API 26 a background start must use startForegroundService, and the started service
        // must then call startForeground promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(serviceIntent);
        } else {
            context.startService(serviceIntent);
        }
    }
}
