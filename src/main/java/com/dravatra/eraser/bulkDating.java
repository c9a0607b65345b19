/*
 * Collects new file paths seen in one watched folder and handles them in batches. Each batch
 * either asks the user for a deletion date or records the files. addPath and addPaths queue paths
 * and start or restart a Timer, so a burst of events becomes one run after runDelay; the timer
 * task starts a thread that runs nonThreadedInitFunc. That run snapshots and filters the queue,
 * then logs the files to history in silent mode, posts a notification, or opens the date dialog.
 * onDateSet and onTimeSet build a yyyyMMddHHmm value, log it for the picked files and release the
 * dating lock.
 */
package com.dravatra.eraser;

import android.app.DatePickerDialog;
import android.app.KeyguardManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.widget.DatePicker;
import android.widget.TimePicker;

import androidx.annotation.RequiresApi;

import java.io.File;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;

public class bulkDating implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {
    /**
     * Watcher threads add to it while a run copies and removes from it, so it is safe to read
     * while it changes.
     */
    public CopyOnWriteArrayList<String> bulkPaths = new CopyOnWriteArrayList<>();
    /**
     * A new Timer replaces this one each time a run is scheduled, because a cancelled Timer
     * accepts no more tasks.
     */
    public Timer bulkTimer = new Timer();
    /**
     * bulkExecuted is true when no run is pending, and bulkExecuting is true while
     * nonThreadedInitFunc works. addPath and addPaths use these two flags to choose between
     * starting, restarting or only queueing. Both are synchronized on this dater, as is the end
     * of a run.
     */
    public volatile boolean bulkExecuted = true;
    public volatile boolean bulkExecuting = false;
    public boolean bulkDeclined = false;
    public DeleteDateGetter fileDateGetter = new DeleteDateGetter();
    /**
     * Delay in milliseconds between the last queued path and the run. It is 2000 by default, and 0
     * for manual daters and for folders whose path contains contacts.
     */
    public int runDelay;
    public Context context;
    public bulkDating self = null;
    /**
     * When set, the next run opens the date dialog even in silent mode or where it would notify.
     * That run clears the flag, and while it is set scheduleRun uses the reduced notification
     * delay.
     */
    public boolean forcePopup = false;
    public boolean isManual = false;
    /**
     * Makes the next date dialog run in skip mode, the same mode manual daters use, and is cleared
     * after one dialog.
     */
    public boolean shouldSkip = false;
    public Semaphore lock = null;
    public int myNotificationID = 0;
    public ArrayList<String> currentNotificationPaths;

    /**
     * manual_check is optional, and only a first value of true makes the dater manual.
     */
    public bulkDating(String myPath, Context c, int notiID, boolean... manual_check) {
        self = this;
        context = c;
        fileDateGetter.daterPath = myPath;
        runDelay = 2000;
        currentNotificationPaths = new ArrayList<>();
        this.myNotificationID = notiID;
        if (manual_check.length != 0 && manual_check[0]) {
            self.isManual = true;
            runDelay = 0;
        }
        if (myPath.contains("contacts"))
            runDelay = 0;
    }

    public TimerTask bulkTimerTaskInit = new TimerTask() {
        @Override
        public void run() {
            initFunc();
        }
    };

    /**
     * Runs one batch. The queue may grow during the run, but only the raw snapshot is removed at
     * the end, so paths added meanwhile stay queued for the run onDatingFinish schedules. Both
     * flags are reset on every return path.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void nonThreadedInitFunc() {
            bulkExecuting = true;
            ArrayList<String> paths = new ArrayList<>();
            ArrayList<String> bulkPathsSnapshot = new ArrayList<>();
            // copylocalBulkPaths is the deduplicated snapshot given to the date dialog, taken
            // before missing or extension-less files are dropped. bulkPathsSnapshot is the raw
            // copy that is removed from bulkPaths at the end.
            ArrayList<String> copylocalBulkPaths = new ArrayList<>();
            Set<String> deduplicator = new HashSet<>();
            // Just to remove duplicates if exists!
            deduplicator.addAll(bulkPaths);
            paths.addAll(deduplicator);
            copylocalBulkPaths.addAll(paths);
            bulkPathsSnapshot.addAll(bulkPaths);
            Log.d("paths", bulkPaths.toString());
            MultiChoiceAlertDialog.updated = false;
            if (bulkPaths.size() == 0) {
                Logger.Log("Error", "bulkPaths was 0 in execution");
                // Nothing ran, so the dater is idle again and the next path starts a run.
                bulkExecuting = false;
                bulkExecuted = true;
                return;
            }
            // The first raw path, taken before filtering, sets the extension shown in the
            // notification or dialog. A path without a dot gives None.
            String path = bulkPaths.get(0);
            Iterator<String> pathIterator = paths.iterator();
            // Extension-less paths are dropped from paths only, and the raw snapshot removes them
            // from the queue at the end.
            while (pathIterator.hasNext()) {
                String _path = pathIterator.next();
                if (_path.lastIndexOf(".") == -1) {
                    Logger.Log("Error", "Received non extension file at bulkDating " + MessageFormat.format("path:{0} listener{1}", _path, fileDateGetter.daterPath));
                    pathIterator.remove();
                }
            }
            String curext;
            if (path.lastIndexOf(".") == -1) {
                Logger.Log("Error", "Received non extension file at bulkDating " + MessageFormat.format("path:{0} listener{1}", path, fileDateGetter.daterPath));
                curext = "None";
            } else {
                curext = path.substring(path.lastIndexOf("."));
            }
            ArrayList<Integer> missingIndexes = new ArrayList<>();
            for (String filePath : paths) {
                // A file counts as missing when daterPath plus a slash plus its name does not
                // exist. It is then dropped from both paths and the queue. paths has no
                // duplicates, so indexOf finds the right entry.
                File file = new File((fileDateGetter.daterPath + "/" + filePath));
                if (!file.exists())
                    missingIndexes.add(paths.indexOf(filePath));
            }
            // From the last index down, by int, so that each removal drops the right entry.
            for (int i = missingIndexes.size() - 1; i >= 0; i--) {
                int index = missingIndexes.get(i);
                if (bulkPaths.indexOf(paths.get(index)) != -1)
                    bulkPaths.remove(paths.get(index));
                paths.remove(index);
            }
            Log.d("BulkDater", "Recieved event");
            Logger.Log("Debug", "bulk started for " + MessageFormat.format("path:{0} listener{1}", path, fileDateGetter.daterPath));

            // In silent mode, unless the run is manual or forced, each file is logged to history
            // and no dialog or notification appears.
            if (FileSystemObserverService.is_in_silent_mode && !isManual && !forcePopup) {
                Logger.Log("Debug", "Logging paths to history cause in silent mode");
                Log.d("bk", "Logging paths to history cause in silent mode");
                for (String file: paths) {
                    DateLogging.LogHistoryToFile(fileDateGetter.daterPath, file);
                }
                bulkExecuting = false;
                bulkExecuted = true;
                // Counts every raw queued entry, duplicates and dropped files included.
                FileSystemObserverService.newRecordsCount += bulkPathsSnapshot.size();
                bulkPaths.removeAll(bulkPathsSnapshot);
                onDatingFinish();
                if (navBarActivity.mainActivity != null && navBarActivity.mainActivity.is_running) {
                    FileSystemObserverService.runOnUI(new Runnable() {
                        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
                        @Override
                        public void run() {
                            // Checked again because the runnable runs later on the UI thread. The
                            // main activity is refreshed only if it shows history.
                            if (navBarActivity.mainActivity != null && navBarActivity.mainActivity.is_running && navBarActivity.is_in_history){
                                navBarActivity.shouldUpdate = true;
                                navBarActivity.mainActivity.onResume();
                            }
                        }
                    });
                }
                return;
            }

            KeyguardManager km = (KeyguardManager) FileSystemObserverService.self.getSystemService(Context.KEYGUARD_SERVICE);
            // Automatic runs outside the contacts folder post a notification instead of a dialog.
            // It gets the extension, this dater's position in the service's daters list and the
            // remaining paths.
            if (!forcePopup && !isManual && !fileDateGetter.daterPath.contains("contacts")) {
                FileSystemObserverService.notificationHelper.newStartDatingNotification(FileSystemObserverService.self, curext, FileSystemObserverService.getReference(context).daters.indexOf(self), paths.toArray(new String[0]));
                FileSystemObserverService.increaseSilentModeCounter(context);
                bulkPaths.removeAll(bulkPathsSnapshot);
                bulkExecuted = true;
                bulkExecuting = false;
            } else {
                if (forcePopup)
                    forcePopup = false;

                try {
                    // Waits until an earlier dialog for this getter is finished, and onTimeSet
                    // gives the permit back. If the wait is interrupted, the exception is printed
                    // and the run goes on without the permit.
                    fileDateGetter.datingLock.acquire();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                final String extension = curext;
                FileSystemObserverService.runOnUI(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the UI thread with the deduplicated snapshot, which still holds
                        // paths dropped above as missing or extension-less.
                        fileDateGetter.getDates(extension, FileSystemObserverService.self, self, copylocalBulkPaths, isManual || shouldSkip);
                        if (shouldSkip) {
                            shouldSkip = false;
                        }
                    }
                });
            }
            // The notification branch also reaches this point. The dialog branch gets here as soon
            // as the dialog is posted, not when the user answers.
            bulkExecuting = false;
            bulkExecuted = true;
            bulkPaths.removeAll(bulkPathsSnapshot);
            onDatingFinish();
    }

    /**
     * Synchronized like addPath and addPaths, so a path queued as a run ends is either seen here
     * or starts its own run.
     */
    private synchronized void onDatingFinish(){
        if (bulkPaths.size() != 0) {
            scheduleRun();
        }
    }

    /**
     * A fresh thread per run keeps the Timer's thread free while a run waits on datingLock.
     */
    public void initFunc(){
        new Thread(new Runnable() {
            @Override
            @RequiresApi(api = Build.VERSION_CODES.M)
            public void run() {
                nonThreadedInitFunc();
            }
        }).start();
    }

    public void initTimerTask(){
        // The replaced Timer is cancelled so that its thread ends and a run it still holds does
        // not fire as well.
        bulkTimer.cancel();
        bulkTimer = new Timer();
        // A TimerTask can be scheduled only once, so each scheduling needs a new task.
        bulkTimerTaskInit = new TimerTask() {
            @Override
            public void run() {
                initFunc();
            }
        };
    }

    /**
     * Marks a run as pending. With forcePopup the wait is the reduced notification-click delay,
     * otherwise it is runDelay.
     */
    public void scheduleRun(){
        bulkExecuted = false;
        initTimerTask();
        bulkTimer.schedule(bulkTimerTaskInit, forcePopup ? CONSTS.NOTIFICATION_ONCLICK_REDUCED_DELAY : self.runDelay);
    }

    /**
     * When a run is pending, the timer is cancelled and rescheduled with runDelay, not the
     * forcePopup delay. When a run is working, paths are only queued, and onDatingFinish picks
     * them up. With runDelay 2000, a path arriving 1500 ms after the first restarts the wait, so
     * the run fires 2000 ms after the last path.
     */
    public synchronized void addPaths (ArrayList<String> items) {
        if (bulkExecuted && !bulkExecuting) {
            // Queued before the run is scheduled, since a run without delay may start at once.
            bulkPaths.addAll(items);
            scheduleRun();
        } else  {
            if (!bulkExecuting) {
                Log.d("dater", "Resetting task and adding paths");
                Logger.Log("Debug", "Dater, Resetting task and adding paths");
                bulkTimer.cancel();
                bulkTimer.purge();
                bulkPaths.addAll(items);
                initTimerTask();
                bulkTimer.schedule(bulkTimerTaskInit, self.runDelay);
            } else {
                Log.d("dater", "Skipped");
                Logger.Log("Debug", "Dater, received add paths when already running");
                bulkPaths.addAll(items);
            }
        }
    }

    /**
     * Handles a single path with the same three cases as addPaths.
     */
    public synchronized void addPath (String item) {
        if (bulkExecuted && !bulkExecuting) {
            bulkPaths.add(item);
            scheduleRun();
        } else  {
            if (!bulkExecuting) {
                Log.d("dater", "Resetting task and adding path");
                Logger.Log("Debug", "Dater, Resetting task and adding path");
                bulkTimer.cancel();
                bulkTimer.purge();
                bulkPaths.add(item);
                initTimerTask();
                bulkTimer.schedule(bulkTimerTaskInit, self.runDelay);
            } else {
                Log.d("dater", "Skipped");
                Logger.Log("Debug", "Dater, received add path when already running");
                bulkPaths.add(item);
            }
        }
    }
    /**
     * DatePicker and Calendar both count months from 0, so month goes in unchanged, and month 0
     * formats as 01 in the yyyyMMdd string. The time dialog opens next with this dater as its
     * listener.
     */
    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

        String date = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(calendar.getTime());
        fileDateGetter.setPickedDate(date);
        fileDateGetter.getTimeFromUser(FileSystemObserverService.self, this);
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        String Hour;
        String Minute;
        // Hour and minute are zero-padded to two digits, so 9:05 gives 0905 and 14:30 gives 1430.
        // Added to the 8-digit date, this makes the 12-digit yyyyMMddHHmm value that
        // ResumeAsyncTask sorts by.
        if (hourOfDay >= 0 && hourOfDay <= 9)
            Hour = "0" + hourOfDay;
        else
            Hour = Integer.toString(hourOfDay);
        if (minute >= 0 && minute <= 9)
            Minute = "0" + Integer.toString(minute);
        else
            Minute = Integer.toString(minute);
        String formattedTime = Hour + Minute;
        fileDateGetter.setPickedTime(formattedTime);
        String finalTime = fileDateGetter.getPickedDate() + fileDateGetter.getPickedTime();
        // Log that file in our logger
        for (String filename : fileDateGetter.getPickedPath()) {
            DateLogging.LogDateForFile(fileDateGetter.daterPath, filename, finalTime);
        }
        // Released only while no permit is free, so a repeated call does not add an extra permit.
        if (fileDateGetter.datingLock.availablePermits() == 0) {
            fileDateGetter.datingLock.release();
        }

        // The ad lock follows the same pattern, and a new ad is generated before it is freed.
        if (FileSystemObserverService.adViewLock.availablePermits() == 0 ) {
            FileSystemObserverService.generateNewAd();
            FileSystemObserverService.adViewLock.release();
        }

        // Update main activity
        navBarActivity activity = navBarActivity.mainActivity;
        if (activity != null && activity.is_running) {
            navBarActivity.shouldUpdate = true;
            activity.onResume();
        }

    }
}
