package com.dravatra.eraser;

import static com.dravatra.eraser.NewItemsTest.waitForAlertDialog;
import static com.dravatra.eraser.NewItemsTest.waitForDialog;
import static com.dravatra.eraser.NewItemsTest.waitForLogged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.widget.Button;

import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Callable;

/**
 * Jobs 11 and 12: the minute alarm erases what is due, and silent mode keeps new items undated.
 */
@RunWith(RobolectricTestRunner.class)
public class DueAndSilentTest extends Phone {
    static final String PAST = "202001010900";
    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    private FileSystemObserverService service;

    @Before
    public void startTheService() {
        service = Phone.startService();
    }

    private void waitUntilGone(final File file) {
        Phone.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !file.exists();
            }
        });
    }

    private static String tomorrow() {
        return new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date(System.currentTimeMillis() + 24L * 60 * 60 * 1000));
    }

    /**
     * Logs the file as due with "ask before erasing" on, fires the minute alarm and returns the
     * question it asks.
     */
    static Dialog askedAboutDue(File due, String typeDateAndFilter) throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("popupfordelete", true).commit();
        Phone.log(due.getPath() + typeDateAndFilter);
        Phone.fireAlarm(deleterAlarm.class);
        return waitForDialog();
    }

    @Test
    public void dueFileIsErasedAndRecordsOfGoneFilesDrop() throws Exception {
        File due = Phone.file(CONSTS.downloadlistenerPath, "old.pdf");
        File later = Phone.file(CONSTS.downloadlistenerPath, "later.pdf");
        Phone.log(due.getPath() + "//.pdf//" + PAST + "//downloads",
                CONSTS.downloadlistenerPath + "/gone.pdf//.pdf//" + PAST + "//downloads",
                later.getPath() + "//.pdf//209901010900//downloads");

        Phone.fireAlarm(deleterAlarm.class);
        waitUntilGone(due);
        Phone.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Phone.logged(CONSTS.loggingFileName).equals(later.getPath() + "//.pdf//209901010900//downloads\n");
            }
        });
        assertTrue(later.exists());
    }

    @Test
    public void askingFirstOffersNotNowWhichMovesTheRecordToTomorrow() throws Exception {
        File due = Phone.file(CONSTS.internalCameraListenerPath, "old.jpg");
        Dialog dialog = askedAboutDue(due, "//.jpg//" + PAST + "//media");
        assertEquals("This image is due to be erased. Erase it now?", ((android.widget.TextView) dialog.findViewById(R.id.message)).getText().toString());
        ((Button) dialog.findViewById(R.id.button1)).performClick();
        waitForLogged(CONSTS.loggingFileName, due.getPath() + "//.jpg//" + tomorrow());
        assertEquals(1, Phone.logged(CONSTS.loggingFileName).split("\n").length);
        assertTrue(due.exists());
    }

    @Test
    public void askingFirstOffersRescheduleWhichReplacesTheRecordWithTheNewDate() throws Exception {
        File due = Phone.file(CONSTS.downloadlistenerPath, "old.pdf");
        ((Button) askedAboutDue(due, "//.pdf//" + PAST + "//downloads").findViewById(R.id.button3)).performClick();
        AlertDialog choice = waitForAlertDialog();
        shadowOf(choice).clickOnItem(2);
        Phone.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                String log = Phone.logged(CONSTS.loggingFileName);
                return !log.contains(PAST) && !log.contains("temp") && log.startsWith(due.getPath());
            }
        });
        assertEquals(1, Phone.logged(CONSTS.loggingFileName).split("\n").length);
        assertTrue(due.exists());
    }

    @Test
    public void dueContactIsErasedFromTheContacts() throws Exception {
        Phone.addContact("Municipal Water Authority Desk 24h", "0501234567");
        waitForDialog().cancel();
        Phone.log("/contacts/Municipal Water Authority Desk 24h;0501234567.contact//.contact//" + PAST + "//contacts");

        Phone.fireAlarm(deleterAlarm.class);
        Phone.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                Cursor cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
                int count = cursor.getCount();
                cursor.close();
                return count == 0 && Phone.logged(CONSTS.loggingFileName).isEmpty();
            }
        });
    }

    @Test
    public void manyNewFilesOfferSilentModeWhichKeepsThemUndatedUntilTheCountdownEnds() throws Exception {
        // Four batches: one a folder, each announced on its own.
        for (String folder : new String[]{CONSTS.downloadlistenerPath, CONSTS.internalCameraListenerPath,
                CONSTS.whatsAppImagesListenerPath, CONSTS.whatsAppDocumentsListenerPath}) {
            Phone.file(folder, "burst.jpg");
            Phone.settle(300);
        }
        AlertDialog ask = waitForAlertDialog();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.idle();
        assertTrue(FileSystemObserverService.is_in_silent_mode);

        Phone.file(CONSTS.screenshotsListenerPath, "quiet.png");
        waitForLogged(CONSTS.historyFileName, CONSTS.screenshotsListenerPath + "/quiet.png//.png//none//media");
        assertEquals(1, FileSystemObserverService.newRecordsCount);

        FileSystemObserverService.exitSilentModeCounter = 1;
        Phone.fireAlarm(deleterAlarm.class);
        assertFalse(FileSystemObserverService.is_in_silent_mode);
        assertEquals("Silent mode ended: one new item is in the history",
                shadowOf(shadowOf(notifications).getNotification(CONSTS.SILENT_MODE_EXIT_NOTIFICAITON_ID)).getContentText());
    }

    @Test
    public void silentSettingKeepsSilentModeOnAndTheEveningAlarmCountsTheHistory() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("silentmode", true).commit();
        FileSystemObserverService.is_in_silent_mode = true;
        FileSystemObserverService.exitSilentModeCounter = 1;
        Phone.fireAlarm(deleterAlarm.class);
        assertTrue(FileSystemObserverService.is_in_silent_mode);

        int posted = shadowOf(notifications).getAllNotifications().size();
        Phone.fireAlarm(silentModeAlarmReceiver.class);
        assertEquals(posted, shadowOf(notifications).getAllNotifications().size());
        DateLogging.LogHistoryToFile(CONSTS.downloadlistenerPath, "a.pdf");
        DateLogging.LogHistoryToFile(CONSTS.downloadlistenerPath, "b.pdf");
        Phone.fireAlarm(silentModeAlarmReceiver.class);
        assertEquals(posted + 1, shadowOf(notifications).getAllNotifications().size());
        assertTrue(Phone.notificationTexts().contains("2 items are waiting in the history"));
    }
}
