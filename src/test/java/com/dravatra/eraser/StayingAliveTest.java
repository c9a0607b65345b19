/*
 * Robolectric tests of how the observer service is started again, and of how crashes and errors
 * are recorded, built on the Phone base class's helpers for started intents, waiting and service
 * start and stop. Boot, the service's own stop, deleterAlarm and NotificationReceiver must each
 * leave a start request for FileSystemObserverService. A thread blocked in getReference must
 * return when the service's set-up fails because contacts can't be read.
 * CustomizedExceptionHandler must write one .STACKTRACE report under Crash_Reports, hand the crash
 * to the handler that was installed before it, and run only once per crash however many times it
 * is installed.
 */
package com.dravatra.eraser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;
import android.provider.Settings;

import com.android.providers.contacts.ContactsStandInProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Jobs 13 and 14: the service is started again after boot, after its end and by the alarm; crashes
 * and errors are written down.
 */
@RunWith(RobolectricTestRunner.class)
public class StayingAliveTest extends Phone {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * If no start request was recorded and null comes back, the test stops with a
     * NullPointerException instead of an assertion message.
     */
    private static void assertServiceStarted() {
        Intent started = Phone.nextStartedService();
        assertEquals(FileSystemObserverService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void bootTheServiceEndAndTheAlarmEachStartTheServiceAgain() throws Exception {
        // setPackage limits the broadcast to this app's receivers.
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(context.getPackageName()));
        Phone.idle();
        assertServiceStarted();

        FileSystemObserverService service = Phone.startService();
        // The result is dropped on purpose, so that the check below can only pass on a start
        // request made after the stop.
        Phone.nextStartedService();
        Phone.stopService(service);
        Phone.idle();
        assertServiceStarted();

        // onReceive is called directly, so no idle is needed before the check.
        new deleterAlarm().onReceive(context, new Intent(context, deleterAlarm.class));
        assertServiceStarted();

        // A notification tap with no service, then while the started one has not set up its watchers.
        Intent tap = new Intent(context, NotificationReceiver.class).putStringArrayListExtra("ItemPath", new ArrayList<>(List.of("report.pdf")));
        new NotificationReceiver().onReceive(context, tap);
        assertServiceStarted();
        // create() without startCommand gives a service that exists but has not run its start
        // command.
        Robolectric.buildService(FileSystemObserverService.class).create();
        new NotificationReceiver().onReceive(context, tap);
        assertServiceStarted();
    }

    /**
     * The contacts provider is removed, so the service's set-up fails. The test still needs the
     * waiting caller to be released.
     */
    @Test
    public void aCallerWaitingForTheServiceGoesOnWhenItsSetUpFails() throws Exception {
        // A phone whose contacts can't be read.
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, null);
        Thread caller = new Thread(new Runnable() {
            public void run() {
                FileSystemObserverService.getReference(context);
            }
        });
        caller.start();
        // Polls until the caller's start request is recorded. This makes sure the service is
        // created only after the caller has begun waiting.
        Phone.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null;
            }
        });
        Robolectric.buildService(FileSystemObserverService.class).create().startCommand(0, 1);
        // The join is bounded, so a caller that never wakes fails the isAlive check after five
        // seconds instead of hanging the run.
        caller.join(5000);
        assertFalse(caller.isAlive());

        // Once the contacts can be read, the next start sets the service up.
        Phone.stopService(FileSystemObserverService.self);
        Robolectric.setupContentProvider(ContactsStandInProvider.class, ContactsContract.AUTHORITY);
        Phone.startService();
    }

    @Test
    public void tappingTheServiceNotificationOpensItsChannelSettings() throws Exception {
        FileSystemObserverService service = Phone.startService();
        // Sending the foreground notification's PendingIntent and idling lets the activity it
        // names be recorded as started.
        shadowOf(service).getLastForegroundNotification().contentIntent.send();
        Phone.idle();
        Intent opened = Phone.nextStartedActivity();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, opened.getAction());
        assertEquals(CONSTS.CHANGE_SETTINGS_NOTIFICATION_STRING_ID, opened.getStringExtra(Settings.EXTRA_CHANNEL_ID));
    }

    @Test
    public void crashesAreReportedAndPassedOnAndErrorsAreLogged() throws Exception {
        // This is a one-slot array so that the anonymous handler can record what reaches it.
        final Throwable[] passedOn = new Throwable[1];
        // The earlier default handler is restored in the finally block so that later tests keep
        // it.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread thread, Throwable error) {
                passedOn[0] = error;
            }
        });
        try {
            RuntimeException crash = new RuntimeException("boom");
            // The handler is built while the recording handler is the default. The assertSame
            // below shows that it passes this exact crash on to that handler.
            new CustomizedExceptionHandler(Phone.STORAGE.getPath()).uncaughtException(Thread.currentThread(), crash);
            assertSame(crash, passedOn[0]);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        // listFiles gives null if Crash_Reports was never created, which fails here with a
        // NullPointerException.
        File[] reports = new File(Phone.STORAGE, "Crash_Reports").listFiles();
        assertEquals(1, reports.length);
        assertTrue(reports[0].getName().endsWith(".STACKTRACE"));
        assertTrue(new String(Files.readAllBytes(reports[0].toPath())).contains("java.lang.RuntimeException: boom"));

        Logger.Log("Error", "something failed");
        // This is polled rather than read once, because the log line may be written after Log
        // returns.
        Phone.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Phone.logged(CONSTS.errorLogging).contains(":Error:something failed\n");
            }
        });
    }

    @Test
    public void eachCrashIsReportedOnceHoweverOftenTheHandlerIsInstalled() {
        // Counts CustomizedExceptionHandler frames on the stack when the crash finally reaches
        // this bottom handler.
        final int[] reporters = new int[1];
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread thread, Throwable error) {
                for (StackTraceElement frame : new Throwable().getStackTrace()) {
                    if (frame.getClassName().equals(CustomizedExceptionHandler.class.getName())) {
                        reporters[0]++;
                    }
                }
            }
        });
        // As each minute's alarm and each opening of the settings install one.
        for (int alarm = 0; alarm < 5; alarm++) {
            Thread.setDefaultUncaughtExceptionHandler(new CustomizedExceptionHandler(Phone.STORAGE.getPath()));
        }
        // If each of the five handlers passed the crash to the one installed before it, five
        // CustomizedExceptionHandler frames would be on the stack and the count would be 5.
        // Expecting 1 means only one of them runs.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new RuntimeException("boom"));
        assertEquals(1, reporters[0]);
    }
}
