/*
 * Restarts the file system observer service whenever this receiver gets a broadcast, after
 * clearing its didInit flag. From Android 8.0 the start goes through startForegroundService, which
 * that release requires for starts from the background.
 */
package com.dravatra.eraser;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

public class ServicesRestarterBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.Log("debug", "Service Stops! Oooooooooooooppppssssss!!!!");
        Intent i = new Intent(context, FileSystemObserverService.class);
        FileSystemObserverService.didInit = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(i);
            Logger.Log("Debug", "Restarted the service as foreground service");
        }
        else
            context.startService(i);
        Log.d("received", "Trying to restart the service");
    }
}
