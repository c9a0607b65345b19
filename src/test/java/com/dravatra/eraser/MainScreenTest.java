package com.dravatra.eraser;

import static com.dravatra.eraser.NewItemsTest.waitForAlertDialog;
import static com.dravatra.eraser.NewItemsTest.waitForLogged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.preference.TwoStatePreference;
import androidx.preference.ListPreference;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Jobs 1 to 7: the launch, the list, its filters, opening, edit mode, adding by hand and settings.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends Phone {
    private final Context context = RuntimeEnvironment.getApplication();

    private static RecyclerView list(navBarActivity activity) {
        return activity.findViewById(R.id.navrecyclerView);
    }

    private static List<String> names(navBarActivity activity) {
        List<String> names = new ArrayList<>();
        RecyclerView list = list(activity);
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString());
        }
        return names;
    }

    private static void drawer(navBarActivity activity, int position) {
        ListView drawer = activity.findViewById(R.id.drawerList);
        drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
        Phone.waitForList(activity);
    }

    private static ViewPager pager(View view) {
        if (view instanceof ViewPager) {
            return (ViewPager) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ViewPager found = pager(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void tapAction(int id) {
        navBarActivity.iconsMenu.findItem(id).getActionView().performClick();
    }

    @Test
    public void firstLaunchOpensTheTutorialThenStartsTheServiceWithItsNotification() throws Exception {
        ActivityController<navBarActivity> main = Robolectric.buildActivity(navBarActivity.class).setup();
        Intent tutorialIntent = Phone.nextStartedActivity();
        assertEquals(OnBoarding.class.getName(), tutorialIntent.getComponent().getClassName());
        assertEquals(null, Phone.nextStartedService());

        ActivityController<OnBoarding> tutorial = Robolectric.buildActivity(OnBoarding.class, tutorialIntent).setup();
        ViewPager pager = pager(tutorial.get().getWindow().getDecorView());
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        tutorial.get().finish();
        tutorial.pause().stop().destroy();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean(CONSTS.COMPLETED_ONBOARDING_PREF_NAME, false));

        shadowOf(main.get()).receiveResult(tutorialIntent, Activity.RESULT_OK, null);
        assertEquals(FileSystemObserverService.class.getName(), Phone.nextStartedService().getComponent().getClassName());
        FileSystemObserverService service = Phone.startService();
        assertEquals(context.getString(R.string.notification_removal_text),
                shadowOf(shadowOf(service).getLastForegroundNotification()).getContentText());
    }

    @Test
    public void hebrewTutorialRunsRightToLeftFromItsLastPage() {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("language", "iw").commit();
        OnBoarding tutorial = Robolectric.buildActivity(OnBoarding.class).setup().get();
        assertEquals(3, pager(tutorial.getWindow().getDecorView()).getCurrentItem());
    }

    @Test
    public void listShowsRecordsSoonestFirstWithTheirArtAndDropsGoneFiles() throws Exception {
        File pdf = Phone.file(CONSTS.downloadlistenerPath, "b.pdf");
        File other = Phone.file(CONSTS.whatsAppDocumentsListenerPath, "notes.odt");
        Phone.log(pdf.getPath() + "//.pdf//20990102090000//downloads",
                CONSTS.downloadlistenerPath + "/gone.pdf//.pdf//209901010800//downloads",
                "/contacts/Dana;0501234567.contact//.contact//209901030900//contacts",
                other.getPath() + "//.odt//209901010900//media");

        ActivityController<navBarActivity> main = Phone.launchMain();
        navBarActivity activity = main.get();
        assertEquals(List.of("notes.odt", "b.pdf", "Dana"), names(activity));
        View first = list(activity).getChildAt(0);
        assertEquals("01/01/2099      09:00", ((TextView) first.findViewById(R.id.date)).getText().toString());
        assertEquals(R.mipmap.ic_some_file_icon, shadowOf(((ImageView) first.findViewById(R.id.image)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_download_icon, shadowOf(((ImageView) list(activity).getChildAt(1).findViewById(R.id.image)).getDrawable()).getCreatedFromResId());
        assertEquals(R.mipmap.ic_contact_phone_icon, shadowOf(((ImageView) list(activity).getChildAt(2).findViewById(R.id.image)).getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, activity.findViewById(R.id.emptyText).getVisibility());
        Phone.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return !Phone.logged(CONSTS.loggingFileName).contains("gone.pdf");
            }
        });

        main.pause().stop();
        pdf.delete();
        main.restart().start().resume();
        Phone.waitForList(activity);
        assertEquals(List.of("notes.odt", "Dana"), names(activity));
    }

    @Test
    public void drawerFiltersTheListAndShowsTheHistoryWithTheirTitles() throws Exception {
        File pdf = Phone.file(CONSTS.downloadlistenerPath, "b.pdf");
        File jpg = Phone.file(CONSTS.internalCameraListenerPath, "a.jpg");
        File kept = Phone.file(CONSTS.screenshotsListenerPath, "kept.png");
        Phone.log(pdf.getPath() + "//.pdf//209901020900//downloads", jpg.getPath() + "//.jpg//209901010900//media");
        DateLogging.LogHistoryToFile(CONSTS.screenshotsListenerPath, kept.getName());
        navBarActivity activity = Phone.launchMain().get();
        assertEquals("Scheduled items", activity.getTitle().toString());

        drawer(activity, 1);
        assertEquals(List.of("b.pdf"), names(activity));
        assertEquals("Downloads", activity.getTitle().toString());
        drawer(activity, 2);
        assertEquals(List.of("a.jpg"), names(activity));
        drawer(activity, 3);
        assertEquals(0, list(activity).getChildCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyText).getVisibility());
        drawer(activity, 4);
        assertEquals(List.of("kept.png"), names(activity));
        assertEquals("Undated", ((TextView) list(activity).getChildAt(0).findViewById(R.id.date)).getText().toString());
        assertEquals("History", activity.getTitle().toString());
    }

    @Test
    public void tappingARecordOpensItsViewerOrTheContact() throws Exception {
        File pdf = Phone.file(CONSTS.downloadlistenerPath, "b.pdf");
        Phone.addContact("St. Dana", "0501234567");
        Phone.log(pdf.getPath() + "//.pdf//209901020900//downloads", "/contacts/St. Dana;0501234567.contact//.contact//209901030900//contacts");
        navBarActivity activity = Phone.launchMain().get();

        list(activity).getChildAt(0).performClick();
        Intent viewer = Phone.nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("com.dravatra.eraser.provider", viewer.getData().getAuthority());
        assertEquals("application/pdf", viewer.getType());

        list(activity).getChildAt(1).performClick();
        Intent contact = Phone.nextStartedActivity();
        assertEquals(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "1"), contact.getData());
    }

    private navBarActivity editModeOn(String... names) throws Exception {
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < names.length; i++) {
            lines.add(Phone.file(CONSTS.downloadlistenerPath, names[i]).getPath() + "//.pdf//20990101090" + i + "//downloads");
        }
        Phone.log(lines.toArray(new String[0]));
        Phone.startService();
        navBarActivity activity = Phone.launchMain().get();
        list(activity).getChildAt(0).performLongClick();
        Phone.idle();
        return activity;
    }

    @Test
    public void editModeSelectsAndErasesTheSelectedFilesWithTheirRecords() throws Exception {
        navBarActivity activity = editModeOn("a.pdf", "b.pdf", "c.pdf");
        assertTrue(navBarActivity.is_in_edit_mode);
        assertTrue(navBarActivity.iconsMenu.findItem(R.id.trash_icon).isVisible());
        assertFalse(navBarActivity.iconsMenu.findItem(R.id.add_file).isVisible());
        assertEquals("Select items", activity.getTitle().toString());
        list(activity).getChildAt(2).performClick();

        tapAction(R.id.trash_icon);
        waitForAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return !navBarActivity.is_in_edit_mode && names(activity).equals(List.of("b.pdf"));
            }
        });
        assertFalse(new File(CONSTS.downloadlistenerPath, "a.pdf").exists());
        assertFalse(new File(CONSTS.downloadlistenerPath, "c.pdf").exists());
        assertEquals(1, Phone.logged(CONSTS.loggingFileName).split("\n").length);
    }

    @Test
    public void editModeRemovesRecordsButKeepsTheirFilesAndBackLeavesIt() throws Exception {
        navBarActivity activity = editModeOn("a.pdf", "b.pdf");
        tapAction(R.id.remove_icon);
        AlertDialog ask = waitForAlertDialog();
        assertEquals("Stop scheduling the selected items? The items themselves stay.", shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return names(activity).equals(List.of("b.pdf"));
            }
        });
        assertTrue(new File(CONSTS.downloadlistenerPath, "a.pdf").exists());

        list(activity).getChildAt(0).performLongClick();
        Phone.idle();
        assertTrue(navBarActivity.is_in_edit_mode);
        activity.onBackPressed();
        Phone.settle(300);
        assertFalse(navBarActivity.is_in_edit_mode);
        assertTrue(navBarActivity.iconsMenu.findItem(R.id.add_file).isVisible());
        assertFalse(navBarActivity.iconsMenu.findItem(R.id.trash_icon).isVisible());
    }

    @Test
    public void editModeSchedulesTheSelectedRecordsAgain() throws Exception {
        navBarActivity activity = editModeOn("a.pdf");
        tapAction(R.id.schedule_icon);
        waitForAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        final AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
        Phone.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != asked && ShadowAlertDialog.getLatestAlertDialog().isShowing();
            }
        });
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        Phone.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                String log = Phone.logged(CONSTS.loggingFileName);
                return log.split("\n").length == 1 && !log.contains("209901010900") && !log.contains("temp");
            }
        });
        Phone.waitForList(activity);
        assertEquals(List.of("a.pdf"), names(activity));
    }

    @Test
    public void addingByHandDatesThePickedFileOrContact() throws Exception {
        File picked = Phone.file(CONSTS.whatsAppDocumentsListenerPath, "picked.pdf");
        Phone.addContact("Dana", "0501234567");
        Phone.startService();
        navBarActivity activity = Phone.launchMain().get();

        shadowOf(activity).clickMenuItem(R.id.add_file);
        Intent picker = Phone.nextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        shadowOf(waitForAlertDialog()).clickOnItem(0);
        waitForLogged(CONSTS.loggingFileName, picked.getPath() + "//.pdf//");

        drawer(activity, 3);
        shadowOf(activity).clickMenuItem(R.id.add_file);
        picker = Phone.nextStartedActivity();
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "1")));
        shadowOf(waitForAlertDialog()).clickOnItem(1);
        waitForLogged(CONSTS.loggingFileName, "/contacts/Dana;0501234567.contact//.contact//");
    }

    @Test
    public void settingsSwitchWatchersAndTheLanguage() throws Exception {
        FileSystemObserverService service = Phone.startService();
        ActivityController<navBarActivity> main = Phone.launchMain();
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsFragment fragment = (SettingsFragment) settings.get().getSupportFragmentManager().findFragmentById(R.id.settingsFragment);

        ((TwoStatePreference) fragment.findPreference("downloads")).setChecked(false);
        ((TwoStatePreference) fragment.findPreference("camera")).setChecked(false);
        Phone.file(CONSTS.downloadlistenerPath, "unwatched.pdf");
        Phone.file(CONSTS.screenshotsListenerPath, "unwatched.png");
        Phone.settle(2500);
        assertTrue(service.daters.get(0).currentNotificationPaths.isEmpty());
        assertTrue(service.daters.get(7).currentNotificationPaths.isEmpty());

        ((ListPreference) fragment.findPreference("language")).setValue("iw");
        assertTrue(settings.get().isFinishing());
        assertEquals(SettingsActivity.class.getName(), Phone.nextStartedActivity().getComponent().getClassName());
        main.pause().resume();
        Phone.idle();
        navBarActivity restarted = navBarActivity.mainActivity;
        assertNotNull(restarted);
        Phone.waitForList(restarted);
        assertEquals("פריטים מתוזמנים", restarted.getTitle().toString());
    }

    @Test
    public void exitSilentItemEndsTheAutomaticSilentMode() throws Exception {
        Phone.startService();
        FileSystemObserverService.is_in_silent_mode = true;
        navBarActivity activity = Phone.launchMain().get();
        assertTrue(navBarActivity.iconsMenu.findItem(R.id.exit_auto_silent).isVisible());

        tapAction(R.id.exit_auto_silent);
        assertFalse(FileSystemObserverService.is_in_silent_mode);
        assertFalse(navBarActivity.iconsMenu.findItem(R.id.exit_auto_silent).isVisible());
        assertTrue(Phone.notificationTexts().contains("Silent mode ended: no new items"));
        assertNotNull(activity);
    }
}
