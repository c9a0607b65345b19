/*
 * Handles the silent-mode alarm: restarts the alarm through FileSystemObserverService, resets a
 * negative counter and deletes the error log, then, if silent mode is enabled, reports how many
 * history entries exist in a daily notification.
 */
package com.dravatra.eraser;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.File;

public class silentModeAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        FileSystemObserverService.startSilentAlarm(context);
        if(FileSystemObserverService.silentModeCounter < 0)
            FileSystemObserverService.silentModeCounter = 0;
        File file = new File(CONSTS.folderPath + "/" + CONSTS.errorLogging);
        if(file.exists())
            file.delete();
        // The alarm restart and log cleanup above happen even when silent mode is off.
        if(!FileSystemObserverService.getSilentPreference(context)) {
            return;
        }
        // An empty history reads as one empty line, which is no item.
        String[] history = DateLogging.GetLoggedDates(CONSTS.historyFileName);
        int deletedAmount = history[0].equals("") ? 0 : history.length;
        FileSystemObserverService.notificationHelper.sendSilenceDailyNotification(context,deletedAmount);
    }
}
