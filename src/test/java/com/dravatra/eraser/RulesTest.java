/*
 * Robolectric tests of the rules underneath the jobs, mostly by calling the app's static helpers
 * directly rather than through the service. Records are text lines of the form
 * path//extension//date//filter, optionally ending in //temp, with the date as yyyyMMddHHmm or
 * "none"; DatedRecord parses them and DateLogging rewrites the log and history files line by line.
 * Phone's setUp gives each test fresh storage and reset statics, so tests that change flags such
 * as is_in_silent_mode or is_in_history do not leak into others. Only the last two tests start the
 * service, because the due-record dialog and the silent-mode offer need it running.
 */
package com.dravatra.eraser;

import static com.dravatra.eraser.NewItemsTest.waitForAlertDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.Callable;

/**
 * The rules the jobs rest on: reading records, rewriting the logs, naming types, batching new
 * files, asking about due records and counting towards silent mode.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest extends Phone {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void recordsReadTheTempMarkerContactsLongNamesAndDates() {
        // The fifth field "temp" sets is_temp; the date 209901020304 is shown as day/month/year
        // then time, "02/01/2099      03:04".
        DatedRecord temp = new DatedRecord("/sd/DCIM/Camera/a.jpg//.jpg//209901020304//media//temp");
        assertTrue(temp.is_temp);
        assertEquals("/sd/DCIM/Camera/a.jpg", temp.path);
        assertEquals("a.jpg", temp.fileName);
        assertEquals("02/01/2099      03:04", temp.visualDate);
        assertFalse(new DatedRecord("/sd/a.jpg//.jpg//209901020304//media").is_temp);

        // A contact path holds name;number, split into fileName and contactNumber; with no ";" the
        // whole name is taken as the number.
        DatedRecord contact = new DatedRecord("/contacts/Dana Levi;0501234567.contact//.contact//209901020304//contacts");
        assertEquals("Dana Levi", contact.fileName);
        assertEquals("0501234567", contact.contactNumber);
        assertEquals("0501234567", new DatedRecord("/contacts/0501234567.contact//.contact//209901020304//contacts").contactNumber);

        // A long file name keeps its first 29 characters, then "..." and the extension without its
        // dot; a contact name keeps 29 characters plus "..", and a 29-character file name is kept
        // whole.
        DatedRecord longName = new DatedRecord("/sd/a_very_long_file_name_for_a_download.pdf//.pdf//209901020304//downloads");
        assertEquals("a_very_long_file_name_for_a_d...pdf", longName.visualName);
        assertEquals("Central Hospital Emergency De..", new DatedRecord("/contacts/Central Hospital Emergency Department;0501234567.contact//.contact//209901020304//contacts").visualName);
        assertEquals("exactly_thirty_characters.pdf", new DatedRecord("/sd/exactly_thirty_characters.pdf//.pdf//209901020304//downloads").visualName);
        // A date of "none" leaves visualDate null.
        assertNull(new DatedRecord("/sd/a.pdf//.pdf//none//downloads").visualDate);
    }

    @Test
    public void logRewritesMarkTempRestoreAndRemoveByPathInTheCurrentFile() throws Exception {
        // Phone.log overwrites the log file with exactly these lines.
        Phone.log("/sd/a.pdf//.pdf//209901010900//downloads", "/sd/b.pdf//.pdf//209901010900//downloads");
        // Marking temp appends //temp to the matching line only, and checkIfNonTempRecord then
        // reports false for that path.
        DateLogging.modifiyPathToTemp("/sd/a.pdf");
        assertEquals("/sd/a.pdf//.pdf//209901010900//downloads//temp\n/sd/b.pdf//.pdf//209901010900//downloads\n", Phone.logged(CONSTS.loggingFileName));
        assertFalse(DateLogging.checkIfNonTempRecord("/sd/a.pdf"));
        DateLogging.modifiyTempToPath("/sd/a.pdf");
        assertEquals("/sd/a.pdf//.pdf//209901010900//downloads\n/sd/b.pdf//.pdf//209901010900//downloads\n", Phone.logged(CONSTS.loggingFileName));
        // With no temp record for the path, neither rewrite touches another line.
        DateLogging.modifiyTempToPath("/sd/b.pdf");
        DateLogging.removeTempLineByPath("/sd/b.pdf");
        assertEquals("/sd/a.pdf//.pdf//209901010900//downloads\n/sd/b.pdf//.pdf//209901010900//downloads\n", Phone.logged(CONSTS.loggingFileName));

        DateLogging.modifiyPathToTemp("/sd/b.pdf");
        // Logging a new date while a temp line exists adds a second line; removing the temp line
        // then leaves the new record where the old one stood.
        DateLogging.LogDateForFile("/sd", "b.pdf", "209912312359");
        assertTrue(DateLogging.checkIfNonTempRecord("/sd/b.pdf"));
        DateLogging.removeTempLineByPath("/sd/b.pdf");
        assertEquals("/sd/a.pdf//.pdf//209901010900//downloads\n/sd/b.pdf//.pdf//209912312359//downloads\n", Phone.logged(CONSTS.loggingFileName));

        // Removing a path with no record leaves the file unchanged.
        DateLogging.removeLineByPath("/sd/missing.pdf");
        DateLogging.removeLineByPath("/sd/a.pdf");
        assertEquals("/sd/b.pdf//.pdf//209912312359//downloads\n", Phone.logged(CONSTS.loggingFileName));

        // History records are written with the date "none" and take their filter from the
        // extension, media for both .jpg and .mp4.
        DateLogging.LogHistoryToFile("/sd", "c.jpg");
        DateLogging.LogHistoryToFile("/sd", "d.mp4");
        // is_in_history alone still removes from the log file; removals go to the history file
        // only once a main activity exists and is running.
        navBarActivity.is_in_history = true;
        DateLogging.removeLineByPath("/sd/b.pdf");
        assertEquals("", Phone.logged(CONSTS.loggingFileName));
        navBarActivity.mainActivity = Robolectric.buildActivity(navBarActivity.class).get();
        navBarActivity.mainActivity.is_running = true;
        DateLogging.removeLineByPath("/sd/c.jpg");
        assertEquals("/sd/d.mp4//.mp4//none//media\n", Phone.logged(CONSTS.historyFileName));
    }

    @Test
    public void loggingTakesTheFilterFromTheExtensionAndRejectsNamesWithoutOne() throws Exception {
        // The filter follows the last extension: .png is media, .contact is contacts, and a.tar.gz
        // is logged as .gz under downloads; README has no extension and is not logged.
        DateLogging.LogDateForFile("/sd", "a.png", "209901010900");
        DateLogging.LogDateForFile("", "Dana;050.contact", "209901010900");
        DateLogging.LogDateForFile("/sd", "a.tar.gz", "209901010900");
        DateLogging.LogDateForFile("/sd", "README", "209901010900");
        assertEquals("/sd/a.png//.png//209901010900//media\nDana;050.contact//.contact//209901010900//contacts\n"
                + "/sd/a.tar.gz//.gz//209901010900//downloads\n", Phone.logged(CONSTS.loggingFileName));
        // With nothing written to history, GetLoggedDates still returns one entry.
        assertEquals(1, DateLogging.GetLoggedDates(CONSTS.historyFileName).length);
    }

    /**
     * Builds a context whose resources use the given language, so message strings can be checked
     * per locale.
     */
    private Context in(String language) {
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(new Locale(language));
        return context.createConfigurationContext(configuration);
    }

    @Test
    public void typesAndNewItemMessagesInEnglishAndHebrew() {
        // The extension may come with or without its dot, but the match is case-sensitive: ".JPG"
        // falls back to "Item", and a path without an extension gives "".
        assertEquals("image", DeleteDateGetter.extensionsToTypes(".jpeg"));
        assertEquals("video", DeleteDateGetter.extensionsToTypes("mp4"));
        assertEquals("text", DeleteDateGetter.extensionsToTypes(".log"));
        assertEquals("contact", DeleteDateGetter.extensionsToTypes(".contact"));
        assertEquals("Item", DeleteDateGetter.extensionsToTypes(".JPG"));
        assertEquals("", DeleteDateGetter.PathExtensionToTypes("/sd/noext"));

        Context english = in("en");
        // The arguments are count, type, context and two flags; the singular and plural forms
        // switch on the count (1 versus 3).
        assertEquals("A new video was added. When should it be erased?", DeleteDateGetter.buildMessageWithLocale(1, "video", english, false, false));
        assertEquals("3 new images were added. When should they be erased?", DeleteDateGetter.buildMessageWithLocale(3, "image", english, true, false));

        // "iw" is the legacy Java code for Hebrew.
        Context hebrew = in("iw");
        assertEquals("נוספה תמונה חדשה. מתי למחוק אותה?", DeleteDateGetter.buildMessageWithLocale(1, "image", hebrew, false, false));
        // In Hebrew the first flag drops the closing question, and with both flags set the type is
        // replaced by a generic item.
        assertEquals("נוספו 2 תמונות חדשות", DeleteDateGetter.buildMessageWithLocale(2, "image", hebrew, true, false));
        assertEquals("נוספו 2 סרטונים חדשים. מתי למחוק אותם?", DeleteDateGetter.buildMessageWithLocale(2, "video", hebrew, false, false));
        assertEquals("נוסף פריט חדש", DeleteDateGetter.buildMessageWithLocale(1, "image", hebrew, true, true));
    }

    @Test
    public void aBurstOfNewFilesIsOneBatchWithoutMissingOrExtensionlessNames() throws Exception {
        // In silent mode the batch is logged to history with "none" dates instead of asking the
        // user.
        FileSystemObserverService.is_in_silent_mode = true;
        final bulkDating dater = new bulkDating(CONSTS.whatsAppImagesListenerPath, context, 0);
        Phone.file(CONSTS.whatsAppImagesListenerPath, "a.jpg");
        Phone.file(CONSTS.whatsAppImagesListenerPath, "b.jpg");
        dater.addPath("a.jpg");
        Phone.settle(1000);
        dater.addPath("b.jpg");
        dater.addPath("missing.jpg");
        dater.addPath("noext");
        // Nothing is written 1.5 s after the last path was added, so the batch is still waiting at
        // this point.
        Phone.settle(1500);
        assertEquals("", Phone.logged(CONSTS.historyFileName));
        Phone.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return dater.bulkExecuted && dater.bulkPaths.isEmpty() && !dater.bulkExecuting;
            }
        });
        String history = Phone.logged(CONSTS.historyFileName);
        // Two lines only: missing.jpg does not exist and noext has no extension, so both are
        // dropped from the batch.
        assertEquals(2, history.split("\n").length);
        assertTrue(history.contains("/a.jpg//.jpg//none//media") && history.contains("/b.jpg//.jpg//none//media"));

        // A run that finds nothing queued leaves the dater ready for the next path.
        final bulkDating manual = new bulkDating("//", context, 0, true);
        // An empty list still runs the batch, which must finish with bulkExecuting cleared.
        manual.addPaths(new ArrayList<String>());
        Phone.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return manual.bulkExecuted && !manual.bulkExecuting;
            }
        });
    }

    @Test
    public void aDueRecordIsAskedAboutOnceUntilAnswered() throws Exception {
        // The service must be running for the alarm to show its dialog.
        Phone.startService();
        File due = Phone.file(CONSTS.downloadlistenerPath, "old.pdf");
        Dialog first = DueAndSilentTest.askedAboutDue(due, "//.pdf//" + DueAndSilentTest.PAST + "//downloads");
        // Firing the alarm again while the dialog is open shows no new dialog and adds no second
        // request.
        Phone.fireAlarm(deleterAlarm.class);
        Phone.settle(500);
        assertEquals(first, ShadowDialog.getLatestDialog());
        assertEquals(1, deleterAlarm.currentRequests.size());
        // button2 deletes the file and clears the pending request, and the wait checks both.
        first.findViewById(R.id.button2).performClick();
        Phone.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !due.exists() && deleterAlarm.currentRequests.isEmpty();
            }
        });
    }

    @Test
    public void silentModeIsOfferedOnTheFourthBatchAndDecliningPushesTheCountBack() throws Exception {
        Phone.startService();
        // One call short of the threshold shows no offer; the next call raises it.
        for (int i = 0; i < CONSTS.SILENT_MODE_THRESHOLD - 1; i++) {
            FileSystemObserverService.increaseSilentModeCounter(context);
        }
        Phone.idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        FileSystemObserverService.increaseSilentModeCounter(context);
        AlertDialog ask = waitForAlertDialog();
        // Declining sets the counter to -10, putting the next offer further off, and leaves silent
        // mode off.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Phone.idle();
        assertEquals(-10, FileSystemObserverService.silentModeCounter);
        assertFalse(FileSystemObserverService.is_in_silent_mode);

        // With the "silentmode" preference on, another batch leaves the counter unchanged.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("silentmode", true).commit();
        FileSystemObserverService.increaseSilentModeCounter(context);
        assertEquals(-10, FileSystemObserverService.silentModeCounter);
    }
}
