package com.dravatra.eraser;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import java.util.ArrayList;

/**
 * Handles taps on dating notifications by handing their paths back to the dater.
 */
public class NotificationReceiver  extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // this receiver simply takes intent which has the required data to recall the service

        // Without a service, getReference would wait on this thread for one that starts on it.
        if(FileSystemObserverService.self == null || FileSystemObserverService.getReference(context).daters.size() == 0)
        {
            Logger.Log("error","daters size was 0 in notification receiver");
            navBarActivity.restartService(context);
            // No dater can take the paths until the restarted service has set them up.
            return;
        }

        bulkDating currentDater = null;
        // A missing index falls back to dater 0.
        currentDater = FileSystemObserverService.getReference(context).daters.get(intent.getIntExtra("DaterIndex",0));

        ArrayList<String> results = intent.getStringArrayListExtra("ItemPath");
        int notif_id = intent.getIntExtra("NotificationID",0);
        // Both extras missing means no record data came with the intent.
        if(results == null && notif_id == 0) {
            // no record data was passed, so open the notification channel settings instead


            Intent notifIntent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName())
                    .putExtra(Settings.EXTRA_CHANNEL_ID,CONSTS.CHANGE_SETTINGS_NOTIFICATION_STRING_ID)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(notifIntent);

            return;
        }

        // Paths are handed to the dater with a forced popup, then the notification list is cleared
        // so the next notification starts fresh.
        currentDater.forcePopup = true;
        currentDater.addPaths(results);
        currentDater.currentNotificationPaths.clear();
    }

}
