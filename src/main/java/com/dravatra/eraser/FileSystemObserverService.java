/*
 * Runs as a sticky foreground service that watches a set of storage directories and the contacts
 * provider for new items, and hands each new file name to a per-directory bulkDating object. Every
 * start command posts a message to a private handler thread, where a one-time initialization does
 * the setup. It builds parallel lists of paths, FileObservers and daters, applies the user's saved
 * choices, schedules the deleter and silent-mode alarms, and prepares a cached ad view. The static
 * self reference and the fair semaphore initLock let getReference start the service and block
 * until that initialization finishes. Static counters track bursts of events and, past a
 * threshold, offer or enter a silent mode; all view work is posted to the main looper.
 */
package com.dravatra.eraser;

import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TimePicker;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.io.File;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.Semaphore;
import java.util.concurrent.locks.ReentrantLock;

public class FileSystemObserverService extends Service implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

    //======================================================================================================================================
    // Attributes
    //======================================================================================================================================

    //Dating management:
    public static FileSystemObserverService self;
    /**
     * Set only after every initialization step has succeeded; onDestroy and getReference reset it
     * so the next start command initializes again.
     */
    public static boolean didInit = false;
    /**
     * One permit with fair ordering: whoever holds it is starting or initializing the service, and
     * the second acquire in getReference waits until the handler thread gives it back.
     */
    public static Semaphore initLock = new Semaphore(1, true);
    /**
     * Taken from the stored silentmode flag during initialization and raised when gotoSilentMode
     * takes effect.
     */
    public static boolean is_in_silent_mode = false;
    /**
     * Counts recent events toward SILENT_MODE_THRESHOLD. Two of the dialog callbacks set it to
     * -10, which pushes the next prompt further away.
     */
    public static int silentModeCounter = 0;
    /**
     * Reset to RESUME_NORMAL_MODE_COUNTER_START or RESUME_NORMAL_MODE_COUNTER_SHORT_NOTIFICATION
     * when silent mode is entered, depending on whether the screen was locked at the time.
     */
    public static int exitSilentModeCounter = CONSTS.RESUME_NORMAL_MODE_COUNTER_START;
    public static boolean shouldTryMailSending = false;
    public static ReentrantLock networkReceiverLock = new ReentrantLock();
    /**
     * True while the silent-mode dialog is pending, so further calls to gotoSilentMode return at
     * once instead of stacking dialogs.
     */
    public static boolean isSilentPopup = false;
    public static int newRecordsCount = 0;
    public static int lastRecordsCount = 0;
    /**
     * One permit guarding the cached ad layout: getAdView takes it, and onDestroy hands it back
     * after renewing the ad.
     */
    public static Semaphore adViewLock = new Semaphore(1,true);
    public static boolean isInDatingProcess = false;
    /**
     * Set by every listener callback of the current ad; generateNewAd builds a replacement only
     * while it is true.
     */
    public static boolean shouldRenewAd = false;
    /**
     * Bound to the main looper so view work can be queued from the handler thread and from the
     * file observer threads.
     */
    public static Handler UIHandler =  new Handler(Looper.getMainLooper());

    //Observing Mechanism:
    public DeleteDateGetter fileDateGetter = new DeleteDateGetter();
    private Looper mServiceLooper;
    /**
     * Static, so the handler made by the latest onCreate is the one that onStartCommand posts to.
     */
    private static ServiceHandler mServiceHandler;
    public String latestPath = "";
    /**
     * Path of the observer that fired most recently. onEventInside picks the dater from it, so it
     * must be written before that call.
     */
    public String latestTriggeredListener = "";
    /**
     * One observer per entry of listenersPathes, at the same index. The contacts entry gets one
     * too, but updateObserverStates never starts or stops it.
     */
    public ArrayList<PathedFileObserver> Observers = new ArrayList<>();
    public ArrayList<String> listenersPathes = new ArrayList<>();
    /**
     * Order matters: index 1 must stay the contacts entry, because updateObserverStates treats
     * that index as the contacts switch rather than a directory. The external camera path, when
     * present, is appended after these in listenersPathes.
     */
    public String[] listenersNames = new String[]{
            CONSTS.downloadlistenerPath, CONSTS.contactsListenerPath, CONSTS.internalCameraListenerPath,
            CONSTS.whatsAppImagesListenerPath, CONSTS.whatsAppVideosListenerPath, CONSTS.whatsAppGifsListenerPath,
            CONSTS.whatsAppDocumentsListenerPath, CONSTS.screenshotsListenerPath,
    };
    /**
     * Parallel to listenersPathes, with one dater per path at the same index, plus one more dater
     * appended last for the multiple-file notification.
     */
    public ArrayList<bulkDating> daters = new ArrayList<>();
    public  MyContentObserver observer;
    public  Thread rescheduleLock;
    public static NotificationHelper notificationHelper;

    //Ads management:
    static View statAdLayout = null;

    //======================================================================================================================================

//======================================================================================================================================
    // Classes
    //======================================================================================================================================

    // Handler that receives messages from the thread
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }
        @RequiresApi(api = Build.VERSION_CODES.O)
        @Override
        public void handleMessage(Message msg) {
            try {
                // Runs only once per service lifecycle; later start commands find didInit true and
                // do nothing.
                if(!didInit) {
                    Logger.Log("Debug", "Started initing the FileSystemObserverService");
                    Log.d("fs", "started initing the fs");
                    // When getReference started the service it already holds the permit, so
                    // nothing is taken here. On any other start the handler takes the permit
                    // itself, so it stays held for the whole initialization.
                    if (initLock.availablePermits() != 0) {
                        initLock.acquire();
                    }
                    String locale = navBarActivity.getLanguagePreference(self);
                    navBarActivity.setLanguage(self, locale);
                    // Comes before the slower steps, since a service launched with
                    // startForegroundService has to call startForeground soon after starting.
                    startMyOwnForeground();
                    initObservers();
                    didInit = true;
                    // Releasing here wakes getReference. Trace: getReference takes the only permit
                    // (0 left), the handler sees 0 and skips its own acquire, then returns the
                    // permit here, so the blocked acquire in getReference succeeds.
                    if(initLock.availablePermits() == 0) {
                        initLock.release();
                    }
                    Log.d("fs", "finished initing the fs");
                    Logger.Log("Debug", "Finished initing the FileSystemObserverService");
                }
            }
            catch (Exception e){
                // If any step throws, didInit stays false, so the next start command runs the
                // whole initialization again. The permit is given back, so a getReference caller
                // waiting on it goes on.
                e.printStackTrace();
                // Gives the permit back even after a failure, so a waiting getReference does not
                // block forever.
                if(initLock.availablePermits() == 0) {
                    initLock.release();
                }
            }
        }
    }

    //======================================================================================================================================
    // Functions
    //======================================================================================================================================

    public static void runOnUI(Runnable runnable)
    {
        // Returns at once; the runnable runs later on the main thread, so callers cannot rely on
        // its effect having happened yet.
        UIHandler.post(runnable);
    }

    @Override
    public void onCreate() {
        // Start up the thread running the service.  Note that we create a
        // separate thread because the service normally runs in the process's
        // main thread, which we don't want to block.
        super.onCreate();
        Log.d("fs", "started on create");
        // Keeps an existing reference; self is cleared only in onDestroy.
        if(self == null) {
            self = this;
        }
        // Its looper runs initialization and, through the Handler made in startContactObserver,
        // the contacts change callbacks.
        HandlerThread thread = new HandlerThread("ServiceStartArguments");
        thread.start();

        // Get the HandlerThread's Looper and use it for our Handler
        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
        Log.d("fs", "finished on create");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("fs", "started oncommand");
        if(self == null){
            self=this;
        }
        // Every start, including a sticky restart with a null intent, posts a message;
        // handleMessage ignores it once didInit is true.
        Message msg = mServiceHandler.obtainMessage();
        msg.arg1 = startId;
        mServiceHandler.sendMessage(msg);
        Log.d("fs", "finished oncommand");

        // If we get killed, after returning from here, restart
        return START_STICKY;
    }

    //To change a given listener state due to external events
    public void updateObserverStates(boolean shouldWatch, String listenerNameToUpdate){
        // Collects every index whose path contains the given text. "Camera", for example, matches
        // the external path ending in /DCIM/Camera as well as any other listener path containing
        // that word.
        ArrayList<Integer> indexes = new ArrayList<>();
        for (String path : listenersPathes) {
            if(!path.contains(listenerNameToUpdate)){continue;}
            Log.d("Settings", "adding index" + String.valueOf(listenersPathes.indexOf(path)));
            // indexOf returns the first equal entry, so two identical paths would resolve to the
            // same index.
            indexes.add(listenersPathes.indexOf(path));
        }
        if(indexes.size() == 0){ return;}
        for (Integer index: indexes) {
            if(shouldWatch){
                Log.d("Settings", "Observer with index is started: " + String.valueOf(index));
                // Index 1 is the contacts entry, switched through contactsHelper's flag instead of
                // a FileObserver.
                if(index == 1){
                    if(self != null){
                        contactsHelper.isObserving = true;
                    }
                    continue;
                }
                Observers.get(index).startWatching();
            }
            else{
                Log.d("Settings", "Observer with index is stopped: " + String.valueOf(index));
                if(index == 1){
                    if(self != null){
                        contactsHelper.isObserving = false;
                    }
                    continue;
                }
                Observers.get(index).stopWatching();
            }
        }
    }

    //To handle events in user defined Observers
    private boolean shouldDropFile(String path)
    {
        // Drops names with no dot and names from Chrome's partial downloads. Examples: "photo.jpg"
        // is kept; "README" (lastIndexOf gives -1) and "report.CRDOWNLOAD" (the suffix check
        // ignores case) are dropped, and so is any name starting with ".com.google.Chrome".
        boolean decision = false;
        if(path.lastIndexOf(".") == -1){
            Logger.Log("Error", "Received an event request for a create without an extension. " + MessageFormat.format("filename:{0}, listener:{1}", path, latestTriggeredListener));
            decision = true;
        }
        else if(path.toUpperCase().endsWith(".CRDOWNLOAD")){
            Logger.Log("debug", "ignored chrome temp file");
            decision = true;
        }
        else if(path.startsWith(".com.google.Chrome")){
            Logger.Log("debug", "ignored chrome temp download file");
            decision = true;
        }
        return decision;
    }
    public void onEventInside(int event, String path){
        // Only CREATE and MOVED_TO reach here, matching the mask the observers register with. Path
        // is the file name relative to the watched directory.
        switch (event){
            case FileObserver.MOVED_TO:
                if(shouldDropFile(path)){
                    Logger.Log("debug", "dropped path in moved to");
                    return;
                }

                if(latestTriggeredListener.equals(CONSTS.whatsAppImagesListenerPath) || latestTriggeredListener.equals(CONSTS.whatsAppVideosListenerPath)
                        || latestTriggeredListener.equals(CONSTS.whatsAppGifsListenerPath) || latestTriggeredListener.equals(CONSTS.whatsAppDocumentsListenerPath)
                        || latestTriggeredListener.equals(CONSTS.externalCameraListenerPath)){
                }
                // Moved-in files go to the same dater as created ones, chosen by the position of
                // the triggering directory in listenersPathes. latestPath is not updated on this
                // branch.
                this.daters.get(listenersPathes.indexOf(latestTriggeredListener)).addPath(path);
                break;
            case FileObserver.CREATE:
                if(shouldDropFile(path)){
                    Logger.Log("debug", "dropped path create");
                    return;
                }
                // Only creations update latestPath.
                this.latestPath = path;
                this.daters.get(listenersPathes.indexOf(latestTriggeredListener)).addPath(path);
                break;
        }
    }

    /**
     * @return the root path of the first non-emulated external storage, or "" if there is none
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public String getExternalSDPath(){
        // Primary storage comes first in this array; removable volumes follow it.
        File[] externals = this.getExternalFilesDirs(null);
        for(File f: externals){
            // A volume that is present but unavailable gives a null entry.
            if(f == null){continue;}
            String path = f.getAbsolutePath();
            // Trace for a removable volume: "/storage/ABCD-1234/Android/data/..." splits into "",
            // "storage", "ABCD-1234", ..., so the result is "/storage/ABCD-1234", the volume root.
            if(!path.contains("emulated")){
                String[] splits = f.getPath().split("/");
                return  "/" + splits[0] + splits[1] + "/" + splits[2];
            }
        }
        return "";
    }

    /**
     * startObservers indexes into the observer list built by initObservers, so this runs at the
     * end of that setup.
     */
    public void origOnStartCommand(){
        startObservers();
        startDeleterService();
        startSilentAlarm(getApplicationContext());
    }

    /**
     * Create the alarm Receiver for managing the delete command on backend
     */
    public void startDeleterService() {
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(getApplicationContext(), deleterAlarm.class);
        // Both alarms below use this one PendingIntent for deleterAlarm, with a fixed request code
        // and FLAG_UPDATE_CURRENT.
        PendingIntent pi = PendingIntent.getBroadcast(getApplicationContext(), CONSTS.ALARM_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Log.d("Deleter", "Started the service succesfully");
        //For Devices running the 4.4 android version and above:
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // ELAPSED_REALTIME times are measured from boot, so 60000 means one minute after boot,
            // not one minute after this call.
            am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, 60000, pi);

        }
        // The first firing is due at once, then one every DELETER_INTERVAL_TIME milliseconds,
        // waking the device if it sleeps.
        am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime(),
                CONSTS.DELETER_INTERVAL_TIME, pi);

    }

    public static void startSilentAlarm(Context cntx){
        // Computes the next 20:00 in local time. Called at 19:00 it fires today at 20:00; called
        // at 21:30 it rolls over to 20:00 tomorrow.
        Calendar updateTime = Calendar.getInstance();

        Calendar current = Calendar.getInstance();
        Date date = new Date();
        updateTime.setTime(date);
        current.setTime(date);
        updateTime.set(Calendar.HOUR_OF_DAY, 20);
        updateTime.set(Calendar.MINUTE, 00);
        updateTime.set(Calendar.SECOND, 00);
        updateTime.set(Calendar.MILLISECOND, 0);

        // Exactly 20:00:00.000 is not "before" the current time, so it stays on today.
        if(updateTime.before(current)){
            updateTime.add(Calendar.DAY_OF_MONTH, 1);
        }

        Intent alarmIntent = new Intent(cntx, silentModeAlarmReceiver.class);
        // A fixed request code with FLAG_UPDATE_CURRENT means a repeated call replaces the pending
        // alarm rather than adding another. It fires once, not repeatedly.
        PendingIntent silentAlarm = PendingIntent.getBroadcast(cntx, CONSTS.SILENT_MODE_RECIEVER_ID, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarms = (AlarmManager) cntx.getSystemService(Context.ALARM_SERVICE);
        alarms.set(AlarmManager.RTC_WAKEUP,
                updateTime.getTimeInMillis(),
                silentAlarm);
    }

    private void destroyAdView() {
        // The destroy and the clearing of the field both happen later on the main thread.
        if(statAdLayout != null) {
            AdView adView = statAdLayout.findViewById(R.id.popupAdView);
            runOnUI(new Runnable() {
                @Override
                public void run() {
                    adView.removeAllViews();
                    adView.setAdListener(null);
                    adView.destroy();
                    statAdLayout = null;
                }
            });
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // A held permit means getAdView handed out the layout. A fresh ad is prepared and the
        // permit returned, so later getAdView callers do not block.
        if(adViewLock.availablePermits() == 0) {
            generateNewAd();
            adViewLock.release();
        }
        // Daters are dropped and every directory observer is stopped before the looper they depend
        // on is shut down.
        daters.clear();
        for (PathedFileObserver observer: Observers) {
            observer.stopWatching();
        }
        // The next instance registers its own contacts observer and thread during initialization.
        if(observer != null) {
            getApplication().getContentResolver().unregisterContentObserver(observer);
        }
        // Stops the handler thread; messages still queued are not delivered.
        mServiceLooper.quit();

        destroyAdView();

        // Notifies ServicesRestarterBroadcastReceiver that this instance is going away.
        Intent intent = new Intent(this, ServicesRestarterBroadcastReceiver.class);
        sendBroadcast(intent);
        // Cleared so that getReference and the next instance start from scratch. The permit is
        // returned in case it was still held when the service died.
        didInit = false;
        self = null;
        if(initLock.availablePermits() == 0){
            initLock.release();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // We don't provide binding, so return null
        return null;
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    public void initObservers(){

        // Created first, because gotoSilentMode uses it as soon as event counting begins.
        notificationHelper = new NotificationHelper(this);
        // Installs a process-wide handler for uncaught exceptions on every thread, not only this
        // service's.
        Thread.setDefaultUncaughtExceptionHandler(new CustomizedExceptionHandler(Environment.getExternalStorageDirectory().getPath()));
        // self already points at this instance here, since onCreate set it.
        is_in_silent_mode = getSilentPreference(self);
        // Without an SD card the path stays "", so no listener is added for it below.
        String sdCardPath = getExternalSDPath();
        CONSTS.externalCameraListenerPath = sdCardPath.equals("") ? "" : sdCardPath + "/DCIM/Camera";
        Log.d("external", CONSTS.externalCameraListenerPath);
        PreferenceManager.getDefaultSharedPreferences(this);
        listenersPathes.addAll(Arrays.asList(listenersNames));

        // Without removable storage the path stays "", so no listener is added for it.
        if(!CONSTS.externalCameraListenerPath.equals("")) {
            listenersPathes.add(CONSTS.externalCameraListenerPath);
        }

        // The contact list is loaded before the change observer is registered.
        contactsHelper.InitContactsList(getContentResolver());
        startContactObserver();

        for (String path : listenersPathes) {
            Log.d("InitObservers", "Started new observer on: " + path);
            // Each path takes the next notification id from the shared static counter, which is
            // not reset here. Starting from N, the paths get N, N+1, N+2 and so on, and a later
            // reinitialization continues from where this one stopped.
            daters.add(new bulkDating(path, this, CONSTS.NOTIFICATION_IDS_START_INDEX));
            CONSTS.NOTIFICATION_IDS_START_INDEX++;
            Observers.add(new PathedFileObserver(path));
        }

        //Allocated the notification dater for the multiple file case:
        daters.add(new bulkDating("//", this, 0, true));

        // Runs after both lists are complete, because applying the stored preferences indexes into
        // Observers.
        origOnStartCommand();

        // The completion callback is empty; generateAdView below does not wait for initialization
        // to finish.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {

            }
        });

        // Reuses a cached layout if one already exists.
        generateAdView(this);
    }

    public void startContactObserver(){
        try{
            // new Handler() binds to the calling thread's looper. Initialization runs on the
            // service's handler thread, so contact change callbacks arrive there. A failure is
            // only printed, and observer may stay null, which onDestroy checks for.
            observer = new MyContentObserver(new Handler(), getApplicationContext());
            getApplication().getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, false, observer);
        } catch (Exception e){ e.printStackTrace(); }
    }

    public void startObservers(){
        //Getting user desired listeners:
        boolean[] startStatus = getCurrentPreferences();
        int i = 0;
        // Position i ties each keyword to the matching entry of getCurrentPreferences: downloads,
        // contacts, camera, whatsapp, and, for Screenshots, the fifth entry.
        for (String defaultPath: new String[]{"Download", "contacts", "Camera", "WhatsApp", "Screenshots"}) {
            this.updateObserverStates(startStatus[i], defaultPath);
            i++;
        }
    }

    //Notification Foreground service:
    //======================================================================================================================================
    private void startMyOwnForeground(){
        // Both branches build the same notification, and tapping it sends a broadcast to
        // NotificationReceiver. On O and later a channel must exist before it can be posted.
        String channelName = "Service Notification";

        Notification notification;
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O){
            NotificationChannel chan = new NotificationChannel(CONSTS.CHANGE_SETTINGS_NOTIFICATION_STRING_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(chan);

            Intent notificationIntent = new Intent(this, NotificationReceiver.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, CONSTS.CHANGE_SETTINGS_ACTIVITY_NOTIFICATION_ID,
                    notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Notification.Builder notificationBuilder = new Notification.Builder(this, CONSTS.CHANGE_SETTINGS_NOTIFICATION_STRING_ID );
            notification = notificationBuilder
                    .setContentTitle("Eraser")
                    .setContentText(getResources().getString(R.string.notification_removal_text))
                    .setStyle(new Notification.BigTextStyle().bigText(getResources().getString(R.string.notification_removal_text)))
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(R.mipmap.ic_eraser_designed_launcher_1)
                    .build();
        }
        else{
            Intent notificationIntent = new Intent(this, NotificationReceiver.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, CONSTS.CHANGE_SETTINGS_ACTIVITY_NOTIFICATION_ID,
                    notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CONSTS.CHANGE_SETTINGS_NOTIFICATION_STRING_ID );
            notification = notificationBuilder
                    .setContentTitle("Eraser")
                    .setContentText(getResources().getString(R.string.notification_removal_text))
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(getResources().getString(R.string.notification_removal_text)))
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(R.mipmap.ic_eraser_designed_launcher_1)
                    .build();
        }
        // Promotes the service to the foreground under a fixed notification id, which also keeps a
        // service launched with startForegroundService from being stopped for not doing so.
        startForeground(CONSTS.SERVICE_NOTIFICATION_ID, notification);
    }
    //======================================================================================================================================

    //======================================================================================================================================
    // Management:
    //======================================================================================================================================

    //This function will be used for retrieving the reference for the instance of the service
    public static FileSystemObserverService getReference(Context cntx) {
        // Starts the service and blocks the calling thread until the handler releases initLock.
        // Callers must be off the main thread, because onCreate and onStartCommand are delivered
        // there and have to run first. Once self is set it is returned at once, even while
        // initialization is still under way.
        if (self == null) {
            if (cntx != null){
                // Forces handleMessage to run the full initialization for the new instance.
                didInit = false;
                try {
                    // Takes the only permit, so the handler skips its own acquire and later
                    // releases this one.
                    initLock.acquire();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    cntx.startForegroundService(new Intent(cntx.getApplicationContext(), FileSystemObserverService.class));
                } else {
                    cntx.startService(new Intent(cntx.getApplicationContext(), FileSystemObserverService.class));

                }
                // Wait until the started service has finished its initialization
                try {
                    // Waits here until handleMessage gives the permit back.
                    initLock.acquire();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Hands the permit back so the lock is free for the next start.
                if (initLock.availablePermits() == 0) {
                    initLock.release();
                }
            }
        }
        // With no context and no instance, the method logs and returns null.
        if(cntx == null){
            Logger.Log("Error", "Couldnt return service context because cntx and self were null");
        }
        return self;

    }

    /**
     * Function that uses the date stored at the fileDateGetter object and for checking
     */
    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        // Calendar months, like DatePicker months, start at 0, so month 2 and day 9 format as
        // "...0309" under yyyyMMdd.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR, year);
        c.set(Calendar.MONTH, month);
        c.set(Calendar.DAY_OF_MONTH, dayOfMonth);

        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        String value = format.format(c.getTime());

        this.fileDateGetter.setPickedDate(value);
        // The date is stored first, then control passes to fileDateGetter.getTimeFromUser with
        // this service as the time listener, which leads to onTimeSet.
        this.fileDateGetter.getTimeFromUser(this.getApplicationContext(), this);
    }

    public static void generateNewAd(){
        // Proceeds only after one of the current ad's callbacks has fired.
        if(!shouldRenewAd){
            shouldRenewAd = false;
            return;
        }

        // The old layout is detached on the main thread, while the new one replaces the field at
        // once, before its posted load runs.
        final View oldAdLayout = statAdLayout;
        final ViewGroup tempVg = (ViewGroup) oldAdLayout.getParent();
        runOnUI(new Runnable() {
            @Override
            public void run() {
                tempVg.removeView(oldAdLayout);
            }
        });

        LayoutInflater inflater = LayoutInflater.from(self);
        View adLayout = inflater.inflate(R.layout.ad_dialog_layout, null);
        final AdView adView = adLayout.findViewById(R.id.popupAdView);
        runOnUI(new Runnable() {
            @Override
            public void run() {
                // Every outcome, loaded, failed, left or closed, allows the next generateNewAd
                // call to replace this ad.
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        shouldRenewAd = true;
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        shouldRenewAd = true;
                    }

                    @Override
                    public void onAdLeftApplication() {
                        shouldRenewAd = true;
                    }

                    @Override
                    public void onAdClosed() {
                        shouldRenewAd = true;
                    }
                });
                adView.loadAd(new AdRequest.Builder().build());
            }
        });

        statAdLayout = adLayout;
    }

    public static View getAdView(){
        try {
            // Blocks while another caller holds the layout. This method does not release the
            // permit; onDestroy does.
            adViewLock.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Detaching is posted, so the returned view may keep its old parent until the main thread
        // runs the removal.
        if(statAdLayout!=null && statAdLayout.getParent() != null){
            final ViewGroup tempVg = (ViewGroup) statAdLayout.getParent();
            runOnUI(new Runnable() {
                @Override
                public void run() {
                    tempVg.removeView(statAdLayout);
                }
            });
        }
        return statAdLayout;
    }

    private void generateAdView(Context cntx) {
        // Builds a layout only when none is cached, with the same renew-on-any-outcome listener as
        // generateNewAd.
        if(statAdLayout == null){
            LayoutInflater inflater = LayoutInflater.from(cntx);
            View adLayout = inflater.inflate(R.layout.ad_dialog_layout, null);
            final AdView adView = adLayout.findViewById(R.id.popupAdView);
            runOnUI(new Runnable() {
                @Override
                public void run() {
                    adView.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            shouldRenewAd = true;
                        }

                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            shouldRenewAd = true;
                        }

                        @Override
                        public void onAdLeftApplication() {
                            shouldRenewAd = true;
                        }

                        @Override
                        public void onAdClosed() {
                            shouldRenewAd = true;
                        }
                    });
                    adView.loadAd(new AdRequest.Builder().build());
                }
            });

            statAdLayout = adLayout;
        }
    }

    /***
     * Function that uses the date and time stored at the fileDateGetter object and for checking
     */
    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        String chosenTime = "";

        // Zero-pads hours and minutes to a four-digit HHmm string: 7:05 gives "0705", 14:30 gives
        // "1430".
        if(hourOfDay >= 0 && hourOfDay <= 9){
            chosenTime += "0" + hourOfDay;
        }
        else{
            chosenTime += Integer.toString(hourOfDay);
        }
        if(minute >= 0 && minute <= 9){
            chosenTime += "0" + Integer.toString(minute);
        }
        else{
            chosenTime += Integer.toString(minute);
        }
        this.fileDateGetter.setPickedTime(chosenTime);
        // Runs after both the date and the time have been stored.
        this.fileDateGetter.LogToFile();
    }

    public boolean[] getCurrentPreferences(){
        //Initing the preferences-pointer:
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // Each key defaults to true, so a category is watched until the user turns it off. The
        // order must match the keywords in startObservers; the fifth entry, paired with
        // Screenshots, reads the same camera key as the third.
        return new boolean[]{sharedPref.getBoolean("downloads", true),
                sharedPref.getBoolean("contacts", true),
                sharedPref.getBoolean("camera", true),
                sharedPref.getBoolean("whatsapp", true),
                sharedPref.getBoolean("camera", true)};
    }

    public static boolean getPopUpPreference(Context cntx){
        //Initing the preferences-pointer:
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(cntx);
        // Defaults to off.
        return sharedPref.getBoolean("popupfordelete", false);

    }
    public static boolean getSilentPreference(Context cntx){
        //Initing the preferences-pointer:
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(cntx);
        // When true, increaseSilentModeCounter and gotoSilentMode leave the silent state alone,
        // and initObservers starts with is_in_silent_mode already true.
        return sharedPref.getBoolean("silentmode", false);
    }

    //======================================================================================================================================
    // Silent mode
    //======================================================================================================================================

    public static void gotoSilentMode(final Context cntx)
    {
        if(isSilentPopup){return;}
        KeyguardManager kgMgr =  (KeyguardManager) self.getSystemService(KEYGUARD_SERVICE);
        // On a locked screen no dialog is shown. Unless the stored flag is set, silent mode is
        // entered directly, with a notification instead of the dialog.
        if(kgMgr.inKeyguardRestrictedInputMode()){
            silentModeCounter = 0;
            if(!getSilentPreference(cntx)){
                is_in_silent_mode = true;
                exitSilentModeCounter = CONSTS.RESUME_NORMAL_MODE_COUNTER_SHORT_NOTIFICATION;
                notificationHelper.startSilenceEntranceNotification(cntx);
            }
            return;
        }
        // Set before posting, so a second burst of events while the dialog is pending is ignored.
        isSilentPopup = true;
        runOnUI(new Runnable() {
            @RequiresApi(api = Build.VERSION_CODES.M)
            @Override
            public void run() {
                // The first callback enters silent mode and, when the main activity is running,
                // shows the exit item in its action bar. The next two push the counter back to
                // -10, and the last only clears the pending flag.
                requestDialog.requestPermission(cntx,
                        cntx.getResources().getString(R.string.silent_request),
                        cntx.getResources().getString(R.string.silent_request_text),
                        new Callable<Void>() {
                            @Override
                            public Void call() throws Exception {
                                silentModeCounter = 0;
                                if(!getSilentPreference(cntx)){
                                    is_in_silent_mode = true;
                                    //Show the exit-silent-mode button in the action bar
                                    if(navBarActivity.mainActivity != null && navBarActivity.mainActivity.is_running){
                                        if(navBarActivity.iconsMenu != null) {
                                            navBarActivity.iconsMenu.findItem(R.id.exit_auto_silent).setVisible(true);
                                            navBarActivity.animateViewIn(navBarActivity.iconsMenu.findItem(R.id.exit_auto_silent).getActionView().findViewById(R.id.exit_silent_layout), CONSTS.MENU_ICON_ANIMATION_DURATION);
                                        }
                                    }

                                    exitSilentModeCounter = CONSTS.RESUME_NORMAL_MODE_COUNTER_START;
                                    isSilentPopup = false;
                                }

                                return null;
                            }
                        },
                        new Callable<Void>() {
                            @Override
                            public Void call() throws Exception {
                                // If SILENT_MODE_THRESHOLD were 5, fifteen more events would be
                                // needed before the dialog could appear again. The delayed reset
                                // only clears positive values, so the -10 is kept.
                                silentModeCounter = -10;
                                isSilentPopup = false;

                                return null;
                            }
                        },
                        new Callable<Void>() {
                            @Override
                            public Void call() throws Exception {
                                silentModeCounter = -10;
                                isSilentPopup = false;

                                return null;
                            }
                        }, new Callable<Void>() {
                            @Override
                            public Void call() throws Exception {
                                isSilentPopup = false;
                                return null;
                            }
                        },
                        cntx.getResources().getString(R.string.negative),
                        cntx.getResources().getString(R.string.positive),
                        "", "", false
                );
            }
        });
    }

    public static void increaseSilentModeCounter(Context cntx){
        if(getSilentPreference(cntx)){return;}
        // The first event of a burst arms a reset after RESET_SILENT_COUNTER_DELAY. It is posted
        // to the main thread because new Handler() needs the calling thread's looper.
        if(silentModeCounter == 0){
            runOnUI(new Runnable() {
                @Override
                public void run() {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(silentModeCounter > 0){
                                silentModeCounter = 0;
                            }

                        }
                    }, CONSTS.RESET_SILENT_COUNTER_DELAY);
                }
            });
        }

        silentModeCounter++;
        // Reaching the threshold while not already silent opens the prompt, or enters silent mode
        // directly on a locked screen.
        if(silentModeCounter >= CONSTS.SILENT_MODE_THRESHOLD && !is_in_silent_mode){
            gotoSilentMode(cntx);
        }
    }

    public class PathedFileObserver extends FileObserver {
        public String myPath = "";

        public PathedFileObserver(String path) {
            // Watches only for files created in the directory or moved into it.
            super(path, FileObserver.CREATE | FileObserver.MOVED_TO);
            this.myPath = path;
        }

        @Override
        public void onEvent(int event, String path) {
            FileSystemObserverService self = FileSystemObserverService.this;
            // onEvent runs on FileObserver's own thread. The directory is recorded before
            // delegating, since onEventInside picks the dater from this field.
            self.latestTriggeredListener = this.myPath;
            self.onEventInside(event, path);
        }
    }


}
