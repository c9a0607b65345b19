package com.dravatra.eraser;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.BidiFormatter;
import android.util.Log;

import androidx.annotation.RequiresApi;

import java.io.File;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Receiver for an alarm that reschedules itself every minute. Each firing counts down silent mode,
 * restarts the service if needed, sets the next alarm and scans the logged dates on a background
 * thread.
 */
public class deleterAlarm extends BroadcastReceiver {

    /**
     * Set on every onReceive. All instance methods below read it.
     */
    public Context currentContext;
    /**
     * Paths whose pop-up is still open. A record that stays overdue is not asked about again each
     * minute until the user answers. Answers on the UI thread change it while a scan thread reads
     * it.
     */
    public static CopyOnWriteArrayList<String> currentRequests = new CopyOnWriteArrayList<String>();
    /**
     * Static gate read by dialogRequestCallbackMoveToRecents. It is set true just before that call
     * when the delete is accepted or no pop-up is used, and false when the user reschedules.
     */
    public static boolean shouldDelete = false;

    /**
     * on alarm recieve extend operation should be performed
     * on this alarm as it is being recieved
     * @param context context of system given to the receiver
     * @param intent  intent that invoked the method
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public void onReceive(Context context, Intent intent) {
        currentContext = context;
        counterRestarts();
        startServiceIfDead();
        // The next alarm is set before the scan thread starts, so an exception in the scan does
        // not break the chain of alarms.
        scheduleNextAlarm();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Installs the handler as the default for every thread in the process, not only
                // this one.
                Thread.setDefaultUncaughtExceptionHandler(new CustomizedExceptionHandler(Environment.getExternalStorageDirectory().getPath()));
                moveAllOutdatedToRecents();
            }
        }).start();

    }

    /**
     * this method will be invoked whenever the onReceive is being called
     * the method will schedule the next alarm for a minute so the trigger would be
     * infinite loop because onRecive will send an alarm each time
     * works only for sdk versions 19 and above
     */
    private void scheduleNextAlarm(){
        AlarmManager am = (AlarmManager) currentContext.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(currentContext, deleterAlarm.class);
        // A fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent, so the new alarm
        // replaces the pending one instead of adding a second.
        PendingIntent pi = PendingIntent.getBroadcast(currentContext, CONSTS.ALARM_REQUEST_CODE, i, PendingIntent.FLAG_UPDATE_CURRENT);
        if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.KITKAT) {
            // 1000*60 = 60000 ms, one minute after boot-relative time, unaffected by clock
            // changes. From KitKat set() is inexact, so delivery may come later. Below KitKat no
            // next alarm is set.
            am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + CONSTS.DELETER_INTERVAL_TIME, pi);
        }
    }

    /**
     * this method will check if the service is dead and if it is then it will be started
     * we cannot guarantee that the service would be alive so the method is necessary
     */
    private void startServiceIfDead(){
        if(FileSystemObserverService.self == null) {
            // Reset so the restarted service runs its initialisation again.
            FileSystemObserverService.didInit = false;
            Logger.Log("debug",  "Alarm restarted the service");

            // From Android O a background app has to use startForegroundService. The service then
            // has a few seconds to call startForeground.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                currentContext.startForegroundService(new Intent(currentContext, FileSystemObserverService.class));
            }else {
                currentContext.startService(new Intent(currentContext, FileSystemObserverService.class));
            }
        }
    }

    /**
     * counts down the silent mode counter on each alarm and exits
     * silent mode once it reaches zero, unless the silent preference is set
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private void counterRestarts(){
            // Zero means no countdown is running. A counter of 3 exits silent mode on the third
            // alarm, about three minutes later. While the silent preference is set, the counter
            // reaches zero and silent mode stays on.
            if(FileSystemObserverService.exitSilentModeCounter==0){
                return;
            }
            FileSystemObserverService.exitSilentModeCounter--;
            if (FileSystemObserverService.exitSilentModeCounter == 0 && !FileSystemObserverService.getSilentPreference(currentContext)) {
                if(FileSystemObserverService.is_in_silent_mode){
                    FileSystemObserverService.is_in_silent_mode = false;
                    Log.d("Deleter", "Exiting silent mode");
                    Logger.Log("Debug","Deleter exited silent mode");
                    FileSystemObserverService.notificationHelper.exitSilenceNotification(currentContext);
                    // Leaving silent mode clears forcePopup on every dater.
                    for(bulkDating dt : FileSystemObserverService.getReference(currentContext).daters){
                        dt.forcePopup = false;
                    }
                }
            }
    }

    /**
     * this method is checking if the file
     * exists in file system, contact records always count as existing
     * @param path path to check
     * @return true if file exists false otherwise
     */
    private boolean isFileExists(String path){
        // Contact records have no file on disk, so any path containing "/contacts/" counts as
        // existing.
        if(path.contains("/contacts/")){
            return true;
        }
        File file = new File(path);
        return file.exists();
    }

    /**
     * this method is going to go through the file
     * and check each date and then move it to recents
     * where we will be able to callback again and
     * delete this file
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public void moveAllOutdatedToRecents(){
        Calendar cal = Calendar.getInstance();
        Iterator<String> iter = Arrays.asList(DateLogging.GetLoggedDates(CONSTS.loggingFileName)).iterator();
        while(iter.hasNext()){
            String line = iter.next();
            Log.d("Deleter",line);
            Logger.Log("Debug", "Deleter started to check times");
            // An empty line ends the whole scan; later records wait for the next alarm.
            if(line.equals("")){
                Log.d("Deleter","Found uninitialized file");
                return;
            }
            DatedRecord record = new DatedRecord(line);
            if(!isFileExists(record.path)){
                // probably the file was deleted and we wont be able to do that again
                Logger.Log("Debug", "deleter removed record because the file didnt exist");
                DateLogging.removeLineByPath(record.path);
            }else {
                // the file exists, check if its date has passed
                String str_time_date = record.date;
                // The date is read as yyyyMMddHHmm from its first 12 characters; a shorter string
                // throws and ends the scan thread. One is subtracted from the month because
                // Calendar months start at 0.
                cal.set(Calendar.YEAR, Integer.parseInt(str_time_date.substring(0, 4)));
                cal.set(Calendar.MONTH, Integer.parseInt(str_time_date.substring(4, 6)) - 1);
                cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(str_time_date.substring(6, 8)));

                // Seconds and milliseconds are never set, so they keep the values from when cal
                // was created at the start of the scan.
                cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(str_time_date.substring(8, 10)));
                cal.set(Calendar.MINUTE, Integer.parseInt(str_time_date.substring(10, 12)));
                // A record is due only once the current time is past its logged minute.
                if (System.currentTimeMillis() > cal.getTimeInMillis()) {
                    moveFileToRecentsByPath(record);
                }else{
                    Log.d("Deleter","Checked times");
                }
            }
        }
    }
    /**
     * after we know that our file has to be deleted
     * we either ask the user through a pop up or delete it directly
     * @param deleteRecord record to delete
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void moveFileToRecentsByPath(final DatedRecord deleteRecord) {
        Logger.Log("Debug","request/delete on "+MessageFormat.format("path:{0}", deleteRecord.path));
        // Only one request per path: a path already in currentRequests is skipped until its answer
        // arrives.
        if(searchCurrents(deleteRecord.path) == -1) {
            // there wasnt a request so we can send one
            // if there was a request and it hasnt finished we cant send it again

            // we need to check if pop up is necessary
            boolean shouldShow = FileSystemObserverService.getPopUpPreference(currentContext);
            if(shouldShow) {
                // Added before the dialog is posted, so the next minute's scan already sees it as
                // pending.
                currentRequests.add(deleteRecord.path);
                FileSystemObserverService.runOnUI(new Runnable() {
                    @RequiresApi(api = Build.VERSION_CODES.M)
                    @Override
                    public void run() {
                        requestDeletePermission(deleteRecord);
                    }
                });
            }else{
                Logger.Log("Debug","Skipping the popup");
                shouldDelete = true;
                dialogRequestCallbackMoveToRecents(deleteRecord);
            }
        }
    }
    /**
     * Deletes through MediaStore first so the media index drops the row, then falls back to
     * File.delete. It returns true only when the first attempt removed the file, even if the
     * fallback succeeds.
     */
    public static boolean delete(Context context, File file) {
        String where = MediaStore.MediaColumns.DATA  + "=?";
        String[] selectionArgs = new String[] {
                file.getAbsolutePath()
        };
        final ContentResolver contentResolver = context.getContentResolver();
        final Uri filesUri = MediaStore.Files.getContentUri("external");
        if (file.exists()) {
            Logger.Log("Debug","trying to delete a file inside the delete");
            try {
                contentResolver.delete(filesUri, where, selectionArgs);
            } catch (SecurityException e) {
                // The media index may refuse a file it doesn't list or another app owns; the
                // File.delete fallback below still runs.
                Logger.Log("Debug","media store refused the delete");
            }
        }

        if (file.exists()) {
            Logger.Log("Debug","first delete wasnt successful");
            if(!file.delete()){
                Logger.Log("Error","second delete wasnt successful aswell!");
            }
            return false;
        } else {
            return true;
        }
    }
    public void dialogRequestCallbackMoveToRecents(DatedRecord deleteRecord){
        // Any path that reaches this point with shouldDelete false leaves the record and the
        // pending request untouched.
        if(!shouldDelete){
            Logger.Log("Debug","shouldelete was false");
            return;
        }
        final File deletedFile = new File(deleteRecord.path);
        if (shouldDelete) {
            if(deleteRecord.type.equals(".contact")) {
                Logger.Log("Debug","Trying to delete a contact record");
                contactsHelper.deleteContactByName(currentContext,deleteRecord);
            }else {
                Logger.Log("Debug","trying to delete a file");
                // actual deletion
                if (!delete(currentContext, deletedFile)) {
                    Logger.Log("Error", "File wasnt deleted at first try");
                }
                Logger.Log("Debug", "sending broadcast to gallery");
                // The scan broadcast lets the gallery drop its entry for the removed file.
                currentContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(deletedFile)));
            }
            Logger.Log("debug", "");
            DateLogging.removeLineByPath(deleteRecord.path);
        }
        new RecordRemoveAsyncTask(deleteRecord).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        Log.d("Deleter","Finished deleting");
        // remove(int) drops the entry by index, so a pending path is removed once.
        if (searchCurrents(deleteRecord.path) != -1) {
            // a request for this path is still pending
            currentRequests.remove(searchCurrents(deleteRecord.path));
        }
    }
    /**
     * Shows the delete pop-up. The default text wraps the name with BidiFormatter so
     * mixed-direction names display correctly; images, videos and contacts get their own text. The
     * first callback deletes, the second starts a reschedule, and the third and fourth move the
     * record one day ahead.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void requestDeletePermission(final DatedRecord deleteRecord){
        final Context context = currentContext;
        final String fileName = deleteRecord.visualName;
        BidiFormatter bidiFormatter = BidiFormatter.getInstance();
        String message = String.format(context.getResources().getString(R.string.delete_request_string_default),bidiFormatter.unicodeWrap(fileName));
        String requestPath = deleteRecord.path;
        if (DeleteDateGetter.extensionsToTypes(deleteRecord.type).equals("image")) {
            message = context.getResources().getString(R.string.delete_request_string_image);
        } else if (DeleteDateGetter.extensionsToTypes(deleteRecord.type).equals("video")) {
            requestPath = deleteRecord.path;
            message = context.getResources().getString(R.string.delete_request_string_video);
        }
        requestDialog.requestPermission(context, "Eraser", deleteRecord.type.equals(".contact") ? String.format(context.getResources().getString(R.string.delete_request_string_contact),bidiFormatter.unicodeWrap(fileName)) : message, new Callable<Void>() {
                    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
                    @Override
                    public Void call() throws Exception {
                        shouldDelete = true;
                        dialogRequestCallbackMoveToRecents(deleteRecord);
                        // When no ad permit is free, a new ad is generated and one permit is given
                        // back.
                        if(FileSystemObserverService.adViewLock.availablePermits()==0){
                            FileSystemObserverService.generateNewAd();
                            FileSystemObserverService.adViewLock.release();
                        }
                        return null;
                    }
                }, new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        FileSystemObserverService serv = FileSystemObserverService.getReference(context);
                        // The reschedule thread marks the record as temp and opens the date picker
                        // on the UI thread. It then waits, checking once a second, until
                        // rescheduleLock is interrupted. An interrupt during sleep leaves the loop
                        // through the catch; either way the code after the loop runs.
                        serv.rescheduleLock = new Thread(new Runnable() {
                            @RequiresApi(api = Build.VERSION_CODES.KITKAT)
                            @Override
                            public void run() {
                                Logger.Log("Debug", "Redating because dont delete, on path: " + deleteRecord.path);
                                shouldDelete = false;
                                DateLogging.modifiyPathToTemp(deleteRecord.path);
                                FileSystemObserverService.getReference(context).latestPath = deleteRecord.fileName;
                                // The directory before the first "//" and its last "/":
                                // "/sdcard/DCIM/a.jpg" gives "/sdcard/DCIM". A path with no "/"
                                // there throws.
                                FileSystemObserverService.getReference(context).fileDateGetter.daterPath = deleteRecord.path.split("//")[0].substring(0, (deleteRecord.path.split("//")[0]).lastIndexOf("/"));
                                final ArrayList<String> stringHolder = new ArrayList<String>();
                                stringHolder.add(FileSystemObserverService.getReference(context).latestPath);
                                FileSystemObserverService.isInDatingProcess = true;
                                FileSystemObserverService.runOnUI(new Runnable() {
                                    @Override
                                    public void run() {
                                        FileSystemObserverService.getReference(context).fileDateGetter.getDates(deleteRecord.type, FileSystemObserverService.getReference(context), FileSystemObserverService.getReference(context), stringHolder, true, FileSystemObserverService.getReference(context).rescheduleLock);
                                    }
                                });
                                // wait until this thread gets interrupted
                                try {
                                    while (true) {
                                        if (Thread.interrupted()) {
                                            break;
                                        }
                                        Thread.sleep(1000);
                                    }
                                }catch(InterruptedException e){
                                    e.printStackTrace();
                                };

                                FileSystemObserverService.isInDatingProcess = false;
                                // If the picker wrote a new non-temp record, only the temp line is
                                // dropped. Otherwise the record falls back to one day later.
                                if (DateLogging.checkIfNonTempRecord(deleteRecord.path)) {
                                    // remove the obselete line with no temp in it
                                    DateLogging.removeTempLineByPath(deleteRecord.path);
                                } else {
                                    Calendar calendarInstance = Calendar.getInstance();
                                    SimpleDateFormat format_date_and_time = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
                                    SimpleDateFormat format_hour_and_minute = new SimpleDateFormat("HHmmss", Locale.getDefault());
                                    Date dt = calendarInstance.getTime();
                                    // setDate rolls over month ends, so day 31 becomes the 1st of
                                    // the next month. The logged value has 14 digits
                                    // (yyyyMMddHHmmss), of which the scan reads the first 12.
                                    dt.setDate(dt.getDate() + 1);
                                    // we first need to delete the file from the temp record
                                    DateLogging.removeLineByPath(deleteRecord.path);
                                    FileSystemObserverService.getReference(context).fileDateGetter.LogToFile(format_date_and_time.format(dt) + format_hour_and_minute.format(dt));

                                }
                                Log.d("Deleter", "Finished deleting");
                                if (searchCurrents(deleteRecord.path) != -1) {
                                    currentRequests.remove(searchCurrents(deleteRecord.path));
                                }
                            }

                        });
                        serv.rescheduleLock.start();

                        return null;
                    }
                }, new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        FileSystemObserverService.isInDatingProcess = true;
                        changeDateToNextDay(deleteRecord);
                        if (searchCurrents(deleteRecord.path) != -1) {
                            currentRequests.remove(searchCurrents(deleteRecord.path));
                        }
                        FileSystemObserverService.isInDatingProcess = false;
                        return null;
                    }
                }, new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        FileSystemObserverService.isInDatingProcess = true;
                        changeDateToNextDay(deleteRecord);
                        if (searchCurrents(deleteRecord.path) != -1) {
                            currentRequests.remove(searchCurrents(deleteRecord.path));
                        }
                        FileSystemObserverService.isInDatingProcess = false;
                        return null;
                    }
                }
                , context.getResources().getString(R.string.delete_reschedule)
                , context.getResources().getString(R.string.delete_delete_okay)
                , context.getResources().getString(R.string.delete_not_now)
                , requestPath, true);

    }
    /**
     * Points the service's date getter at this record, removes its old line and logs it again one
     * day from now. The fields are set before LogToFile is called.
     */
    private void changeDateToNextDay(DatedRecord deleteRecord){
        FileSystemObserverService.getReference(currentContext).latestPath = deleteRecord.fileName;
        FileSystemObserverService.getReference(currentContext).fileDateGetter.daterPath = deleteRecord.path.split("//")[0].substring(0, (deleteRecord.path.split("//")[0]).lastIndexOf("/"));
        ArrayList<String> dateDays = new ArrayList<String>();
        dateDays.add(deleteRecord.fileName);
        FileSystemObserverService.getReference(currentContext).fileDateGetter.pickedPath = dateDays;
        Calendar calendarInstance = Calendar.getInstance();
        SimpleDateFormat format_date_and_time = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        SimpleDateFormat format_hour_and_minute = new SimpleDateFormat("HHmmss", Locale.getDefault());
        Date dt = calendarInstance.getTime();
        dt.setDate(dt.getDate() + 1);
        DateLogging.removeLineByPath(deleteRecord.path);
        FileSystemObserverService.getReference(currentContext).fileDateGetter.LogToFile(format_date_and_time.format(dt) + format_hour_and_minute.format(dt));
    }
    /**
     * Returns the index of the first entry equal to path, or -1. indexOf(request) finds that same
     * first match.
     */
    public int searchCurrents(String path){
        for(String request : currentRequests){
            if(path.equals(request)) {
                return currentRequests.indexOf(request);
            }
        }
        return -1;
    }
}
