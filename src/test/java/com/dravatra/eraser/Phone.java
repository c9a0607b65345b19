package com.dravatra.eraser;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.FileObserver;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;

import androidx.preference.PreferenceManager;


import com.android.providers.contacts.ContactsStandInProvider;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.Files;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Semaphore;
import java.util.stream.Stream;

/**
 * Plays the phone's part around the app under Robolectric: its storage and folders, the contacts
 * provider, the permissions a user grants, and starting the service the app asks for. The app's
 * static state lives as long as the JVM, so every run starts it afresh here; tests extend it.
 */
public class Phone {
    @Before
    public void startPhone() throws IOException {
        setUp();
    }

    @After
    public void endPhone() throws IOException {
        tearDown();
    }

    static final File STORAGE = new File("target/phone/storage/emulated/0").getAbsoluteFile();
    static ContactsStandInProvider contacts;

    static void setUp() throws IOException {
        if (STORAGE.exists()) {
            try (Stream<java.nio.file.Path> files = Files.walk(STORAGE.toPath())) {
                files.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
            }
        }
        ShadowEnvironment.setExternalStorageDirectory(STORAGE.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(STORAGE.toPath());
        for (String folder : new String[]{CONSTS.downloadlistenerPath, CONSTS.internalCameraListenerPath, CONSTS.screenshotsListenerPath,
                CONSTS.whatsAppImagesListenerPath, CONSTS.whatsAppVideosListenerPath, CONSTS.whatsAppGifsListenerPath, CONSTS.whatsAppDocumentsListenerPath}) {
            new File(folder).mkdirs();
        }
        contacts = Robolectric.setupContentProvider(ContactsStandInProvider.class, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.POST_NOTIFICATIONS);
        ShadowSettings.setCanDrawOverlays(true);
        // Android always has a default crash handler, which the app's own handler passes crashes on to.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread thread, Throwable error) {
                if (!(error instanceof ClosedWatchServiceException)) {
                    error.printStackTrace();
                }
            }
        });

        FileSystemObserverService.self = null;
        FileSystemObserverService.didInit = false;
        FileSystemObserverService.initLock = new Semaphore(1, true);
        FileSystemObserverService.adViewLock = new Semaphore(1, true);
        FileSystemObserverService.statAdLayout = null;
        FileSystemObserverService.is_in_silent_mode = false;
        FileSystemObserverService.isSilentPopup = false;
        FileSystemObserverService.isInDatingProcess = false;
        FileSystemObserverService.shouldRenewAd = false;
        FileSystemObserverService.silentModeCounter = 0;
        FileSystemObserverService.exitSilentModeCounter = 60;
        FileSystemObserverService.newRecordsCount = 0;
        FileSystemObserverService.lastRecordsCount = 0;
        navBarActivity.mainActivity = null;
        navBarActivity.iconsMenu = null;
        navBarActivity.currentRecords.clear();
        navBarActivity.currentFilter = "";
        navBarActivity.is_in_history = false;
        navBarActivity.is_in_edit_mode = false;
        navBarActivity.shouldUpdate = false;
        navBarActivity.shouldRestart = false;
        contactsHelper.isObserving = true;
        deleterAlarm.currentRequests.clear();
        CONSTS.externalCameraListenerPath = "";
    }

    /**
     * Creates and starts the service as Android does when the app asks for it, and waits until it
     * has set up its watchers.
     */
    static FileSystemObserverService startService() {
        FileSystemObserverService service = Robolectric.buildService(FileSystemObserverService.class).create().startCommand(0, 1).get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return FileSystemObserverService.didInit;
            }
        });
        return service;
    }

    /**
     * Destroys the service as Android does, and closes the inotify watches that Robolectric's
     * FileObserver would only close when collected, so that runs do not exhaust them.
     */
    static void stopService(FileSystemObserverService service) throws IOException {
        for (bulkDating dater : service.daters) {
            dater.bulkTimer.cancel();
        }
        service.onDestroy();
        for (FileObserver observer : service.Observers) {
            ((WatchService) ReflectionHelpers.getField(Shadow.extract(observer), "watchService")).close();
        }
        // Each watcher thread ends on its closed watch (the app's crash handler notes it) before the
        // next run clears the storage.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("ShadowFileObserver")) {
                try {
                    thread.join(2000);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    /**
     * Ends what a test left running: the service's watchers and timers, and the main screen.
     */
    static void tearDown() throws IOException {
        if (FileSystemObserverService.self != null) {
            stopService(FileSystemObserverService.self);
        }
        navBarActivity.mainActivity = null;
    }

    /**
     * Opens the main screen as a later launch does (the tutorial already seen) and waits for its
     * list.
     */
    static ActivityController<navBarActivity> launchMain() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(CONSTS.COMPLETED_ONBOARDING_PREF_NAME, true).commit();
        final ActivityController<navBarActivity> main = Robolectric.buildActivity(navBarActivity.class).setup();
        waitForList(main.get());
        return main;
    }

    static void waitForList(final navBarActivity activity) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.findViewById(R.id.loadingPanel).getVisibility() == View.GONE;
            }
        });
    }

    static File file(String folder, String name) throws IOException {
        File file = new File(folder, name);
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        return file;
    }

    /**
     * Adds a contact as the contacts app would.
     */
    static void addContact(String name, String number) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Contacts.DISPLAY_NAME, name);
        values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
        RuntimeEnvironment.getApplication().getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, values);
    }

    static void log(String... lines) throws IOException {
        DateLogging.createFileIfDoesntExist(CONSTS.loggingFileName);
        Files.write(new File(CONSTS.folderPath, CONSTS.loggingFileName).toPath(), (String.join("\n", lines) + "\n").getBytes());
    }

    static String logged(String fileName) throws IOException {
        DateLogging.createFileIfDoesntExist(fileName);
        return new String(Files.readAllBytes(new File(CONSTS.folderPath, fileName).toPath()));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds, while the app's own threads work.
     */
    static void waitFor(Callable<Boolean> condition) {
        try {
            for (int i = 0; i < 400; i++) {
                idle();
                if (condition.call()) {
                    return;
                }
                Thread.sleep(25);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        fail("timed out waiting for the app");
    }

    static void settle(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            idle();
            Thread.sleep(25);
        }
        idle();
    }

    /**
     * A started activity or service, as the next Android would start.
     */
    static Intent nextStartedActivity() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Fires the alarm the app set for the receiver, as AlarmManager would when it is due.
     */
    static void fireAlarm(Class<?> receiver) throws PendingIntent.CanceledException {
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName())) {
                alarm.operation.send();
                idle();
                return;
            }
        }
        fail("no alarm set for " + receiver.getSimpleName());
    }

    static List<String> notificationTexts() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<String> texts = new ArrayList<>();
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            texts.add(String.valueOf(shadowOf(notification).getContentText()));
        }
        return texts;
    }

    static Intent nextStartedService() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    static File picture(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/" + name + ".png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
