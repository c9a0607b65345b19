/*
 * Robolectric tests that drive the started FileSystemObserverService through real files in watched
 * folders and a contact insert, then check the notification, the dating dialog and the record
 * written to the log. Phone's @Before runs before this class's @Before, so the service always
 * starts on emptied storage with its static state reset. The service's watchers and timers run on
 * their own threads, so every check polls through Phone.waitFor, which idles the main looper
 * between tries. dater() looks a folder up by position, so the service's daters and
 * listenersPathes lists must stay in the same order.
 */
package com.dravatra.eraser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

/**
 * Jobs 8 to 10: new files and contacts are noticed, announced and dated.
 */
@RunWith(RobolectricTestRunner.class)
public class NewItemsTest extends Phone {
    private final Context context = RuntimeEnvironment.getApplication();
    private FileSystemObserverService service;

    @Before
    public void startTheService() {
        // startService returns only once didInit is set, so the folder watchers exist before any
        // test writes a file.
        service = Phone.startService();
    }

    private bulkDating dater(String folder) {
        // indexOf gives -1 for a folder the service does not watch, and get(-1) then throws rather
        // than returning null.
        return service.daters.get(service.listenersPathes.indexOf(folder));
    }

    private Notification waitForNotification(final int id) {
        final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Phone.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The notification appears only after the dater's batch runs; waitFor gives up
                // after 400 polls of 25 ms, about ten seconds.
                return shadowOf(manager).getNotification(id) != null;
            }
        });
        return shadowOf(manager).getNotification(id);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static Dialog waitForDialog() {
        Phone.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // isShowing is required as well, so a dialog that is built but not yet shown does
                // not end the wait.
                return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
            }
        });
        return ShadowDialog.getLatestDialog();
    }

    static AlertDialog waitForAlertDialog() {
        Phone.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing();
            }
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void waitForLogged(final String fileName, final String part) {
        Phone.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // logged() creates the log file if it is absent, so the condition stays false
                // instead of throwing before the first write.
                return Phone.logged(fileName).contains(part);
            }
        });
    }

    @Test
    public void newDownloadIsAnnouncedAndItsNotificationOpensTheDateChoice() throws Exception {
        // One finished file, one partial download and one name without an extension; only
        // report.pdf is expected to count (size 1) and to be logged.
        Phone.file(CONSTS.downloadlistenerPath, "report.pdf");
        Phone.file(CONSTS.downloadlistenerPath, "half.pdf.crdownload");
        Phone.file(CONSTS.downloadlistenerPath, "noextension");
        bulkDating downloads = dater(CONSTS.downloadlistenerPath);

        Notification notification = waitForNotification(downloads.myNotificationID);
        // contentView is a RemoteViews; applying it inflates a real view tree so the message text
        // can be read.
        View shown = notification.contentView.apply(context, null);
        assertEquals("A new item was added. When should it be erased?", text(shown, R.id.notif_message));
        assertEquals(1, downloads.currentNotificationPaths.size());

        // Sending the content intent stands for the user tapping the notification.
        notification.contentIntent.send();
        Dialog dialog = waitForDialog();
        assertTrue(text(dialog.getWindow().getDecorView(), R.id.message).endsWith("File: report.pdf"));
        assertTrue(((ViewGroup) dialog.findViewById(R.id.parentPanel)).getChildAt(0).findViewById(R.id.popupAdView) instanceof AdView);

        ((Button) dialog.findViewById(R.id.button3)).performClick();
        // Only the prefix up to the date is checked, since button3's date is not fixed; the record
        // form is path//extension//date//filter.
        waitForLogged(CONSTS.loggingFileName, CONSTS.downloadlistenerPath + "/report.pdf//.pdf//");
        assertFalse(Phone.logged(CONSTS.loggingFileName).contains("crdownload"));
    }

    @Test
    public void severalCameraImagesShowInAPagerAndChooseLogsEachWithTheChosenDate() throws Exception {
        Phone.file(CONSTS.internalCameraListenerPath, "a.jpg");
        Phone.file(CONSTS.internalCameraListenerPath, "b.jpg");
        bulkDating camera = dater(CONSTS.internalCameraListenerPath);
        Notification notification = waitForNotification(camera.myNotificationID);
        assertEquals("2 new images were added. When should they be erased?",
                text(notification.contentView.apply(context, null), R.id.notif_message));

        notification.contentIntent.send();
        Dialog dialog = waitForDialog();
        ViewPager pager = dialog.findViewById(R.id.viewPager);
        // The pager holds one page per new image, so two files give two pages.
        assertEquals(2, pager.getAdapter().getCount());

        ((Button) dialog.findViewById(R.id.button1)).performClick();
        AlertDialog choice = waitForAlertDialog();
        // Picking the second choice sets MultiChoiceAlertDialog.latestDateString, which both
        // records must then carry.
        shadowOf(choice).clickOnItem(1);
        // Waiting for b.jpg, the later file, means both records have been written.
        waitForLogged(CONSTS.loggingFileName, "b.jpg");
        String log = Phone.logged(CONSTS.loggingFileName);
        assertTrue(log.contains(CONSTS.internalCameraListenerPath + "/a.jpg//.jpg//"));
        assertTrue(log.contains("//media"));
        // The first log line is a.jpg's record; DatedRecord splits out its date field for the
        // comparison.
        DatedRecord record = new DatedRecord(log.split("\n")[0]);
        assertEquals(MultiChoiceAlertDialog.latestDateString, record.date);
    }

    @Test
    public void newContactIsAskedAboutAtOnceAndLoggedByNameAndNumberWithThePickedDateAndTime() throws Exception {
        // Contacts skip the notification: the dialog is expected at once.
        Phone.addContact("Dana", "050 123 4567");

        Dialog dialog = waitForDialog();
        assertTrue(text(dialog.getWindow().getDecorView(), R.id.message).endsWith("Contact: Dana"));
        ((Button) dialog.findViewById(R.id.button1)).performClick();
        final AlertDialog choice = waitForAlertDialog();
        // The fourth choice opens a date picker and then a time picker.
        shadowOf(choice).clickOnItem(3);
        Phone.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() instanceof DatePickerDialog;
            }
        });
        DatePickerDialog date = (DatePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
        // DatePicker months start at zero, so this is 2 January 2099; with 09:05 the record date
        // becomes 209901020905 (year, month, day, hour, minute).
        date.updateDate(2099, 0, 2);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() instanceof TimePickerDialog;
            }
        });
        TimePickerDialog time = (TimePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
        time.updateTime(9, 5);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The spaces in "050 123 4567" are gone from the record, and the contact is logged as
        // name;number with the .contact extension and contacts filter.
        waitForLogged(CONSTS.loggingFileName, "/contacts/Dana;0501234567.contact//.contact//209901020905//contacts\n");
    }
}
