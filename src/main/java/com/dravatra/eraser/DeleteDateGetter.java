/*
 * Collects a deletion date and time from the user for a set of picked paths, then records that
 * date for each path. getDates either opens the date picker directly or shows a request dialog
 * whose callables clean up, schedule deletion five minutes ahead, or open the date picker through
 * onPositiveClick. onPositiveClick hands the picker to MultiChoiceAlertDialog together with this
 * object, datingLock and finishLock. The picked date and time come back through the setters, and
 * LogToFile writes one record per picked path on a background thread. Every path that ends the
 * flow releases datingLock only when it has no permit and interrupts the finishLock thread through
 * releaseLock.
 */
package com.dravatra.eraser;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.util.Log;
import android.view.WindowManager;

import androidx.annotation.RequiresApi;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.Semaphore;

public class DeleteDateGetter {
    /**
     * Empty until setPickedDate is called; nonThreadLogToFile concatenates it with pickedTime when
     * no explicit date string is given.
     */
    private String pickedDate = "";
    private String pickedTime = "";
    /**
     * Replaced wholesale on each getDates call (cleared, then refilled), so paths from an earlier
     * request never mix with the current one.
     */
    public ArrayList<String> pickedPath = new ArrayList<>();
    /**
     * Base directory of the picked paths; containing "Download" switches to the generic item
     * wording, and it prefixes every record written by nonThreadLogToFile.
     */
    public String daterPath = "";
    /**
     * Single-permit fair semaphore; every release site here first checks that no permit is
     * available, so these releases never raise the count above one.
     */
    public Semaphore datingLock = new Semaphore(1, true);

    /**
     * Thread waiting for the dating flow to end; releaseLock interrupts it and clears the field.
     */
    public Thread finishLock = null;
    /**
     * Asks the user whether the given paths should be deleted and when, either through a request
     * dialog or directly through the date picker.
     * @param applicationContext the activity(context) to use
     * @param pickedPath the paths to handle
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP_MR1)
    public void getDates(String essentialType, final Context applicationContext, final DatePickerDialog.OnDateSetListener dateListener,
                         final ArrayList<String> pickedPath, boolean noDialog, Thread... threads){

        // Copies the caller's list instead of keeping its reference, so later changes by the
        // caller do not affect the recorded paths.
        this.pickedPath.clear();
        this.pickedPath.addAll(pickedPath);

        // Only the first passed thread is kept, and only when none is pending, so a waiting thread
        // is not replaced until releaseLock clears the field.
        if ( threads.length != 0 && finishLock == null)
            finishLock = threads[0];

        // Skips the request dialog and goes straight to the date picker.
        if (noDialog){
            onPositiveClick(applicationContext,dateListener);
            return;
        }

        boolean isDownloadsFolder = daterPath.contains("Download");

        // The Downloads flag is passed as takeAway, which forces the generic item wording instead
        // of the type derived from essentialType.
        final String requestMessage = buildMessageWithLocale(pickedPath.size(),extensionsToTypes(essentialType),applicationContext,false,isDownloadsFolder);

        requestDialog.requestPermissions(applicationContext, applicationContext.getResources().getString(R.string.title_activity_main2),requestMessage,new Callable<Void>(){
            public Void call() throws Exception {
                    // Ends the flow without recording a date: wakes the waiting thread, returns
                    // the dating permit and refreshes the ad view for the next dialog.
                    releaseLock();
                    if (datingLock.availablePermits() == 0) {
                        datingLock.release();
                    }
                    if (FileSystemObserverService.adViewLock.availablePermits() == 0) { // generate new ad to load for next dialog
                        FileSystemObserverService.generateNewAd();
                        FileSystemObserverService.adViewLock.release();
                    }
                    return null;
            }
        },new Callable<Void>(){
            public Void call() throws Exception {
                // Schedules deletion five minutes from now without asking for a date or time.
                final Date currentTime = Calendar.getInstance().getTime();
                final SimpleDateFormat datePart = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
                final SimpleDateFormat timePart = new SimpleDateFormat("HHmmss", Locale.getDefault());
                // Date normalizes overflowing minutes, so 23:58 becomes 00:03 and the date part
                // moves to the next day.
                currentTime.setMinutes(currentTime.getMinutes() + 5);
                // The result is 14 digits: eight for the date, then six for the time, matching the
                // concatenation of pickedDate and pickedTime.
                MultiChoiceAlertDialog.latestDateString = datePart.format(currentTime) + timePart.format(currentTime);
                MultiChoiceAlertDialog.updated = true;
                // Passing the string explicitly makes the record ignore pickedDate and pickedTime;
                // the permit and ad releases happen on LogToFile's thread.
                LogToFile(MultiChoiceAlertDialog.latestDateString);
                return null;
            }
        },new Callable<Void>() {
            public Void call() throws Exception {
                    releaseLock();
                    if (datingLock.availablePermits() == 0) {
                        datingLock.release();
                    }
                    if (FileSystemObserverService.adViewLock.availablePermits() == 0) {
                        FileSystemObserverService.generateNewAd();
                        FileSystemObserverService.adViewLock.release();
                    }
                    return null;
            }
        },new Callable<Void>() {
            public Void call() throws Exception {
                // Moves from the request dialog to the date picker flow.
                onPositiveClick(applicationContext, dateListener);
                return null;
            }
        },applicationContext.getResources().getString(R.string.new_item_5mins),
                applicationContext.getResources().getString(R.string.new_item_exit),
                applicationContext.getResources().getString(R.string.new_item_okay),
                daterPath,pickedPath);
    }

    /**
     * Creates a date picker for the user to easily pick a date for the path
     * to be deleted.
     */
    public void onPositiveClick(final Context applicationContext, final DatePickerDialog.OnDateSetListener dateListener) {

        // The picker opens on today's date; Calendar.MONTH is zero-based, which is what
        // DatePickerDialog expects.
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        final DatePickerDialog datePicker = new DatePickerDialog(applicationContext,
                dateListener, year, month, day);

        // Cancelling the picker ends the flow with the same cleanup as the request dialog, except
        // that the ad is not refreshed while the service is still dating.
        datePicker.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                releaseLock();

                if (datingLock.availablePermits() == 0)
                    datingLock.release();

                // request new ad view in case all ads have finished displaying
                if (FileSystemObserverService.adViewLock.availablePermits() == 0 && !FileSystemObserverService.isInDatingProcess) {
                    FileSystemObserverService.generateNewAd();
                    FileSystemObserverService.adViewLock.release();
                }
            }
        });

        // Gives the picker an overlay window type so it can appear over other apps;
        // TYPE_APPLICATION_OVERLAY replaces TYPE_SYSTEM_ALERT from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            datePicker.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        } else {
            datePicker.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        }

        // The picker is not shown here; it is passed on together with the locks and this object,
        // which receives the chosen values through its setters.
        MultiChoiceAlertDialog.createMultiChoiceAlert(applicationContext,
                datePicker, this, datingLock,finishLock);
    }

    /**
     * Creates a time picker for the user to pick a time for the path to be deleted.
     */
    public void getTimeFromUser(final Context applicationContext, final TimePickerDialog.OnTimeSetListener timeListener) {

        Calendar cal = Calendar.getInstance();
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        // Opens at the current hour and minute in 24-hour mode.
        final TimePickerDialog timePicker = new TimePickerDialog(applicationContext,
                timeListener, hour, minute, true);

        timePicker.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                releaseLock();

                if (datingLock.availablePermits() == 0)
                    datingLock.release();

                // request new ad view in case all ads have finished displaying
                if (FileSystemObserverService.adViewLock.availablePermits() == 0 && !FileSystemObserverService.isInDatingProcess) {
                    FileSystemObserverService.generateNewAd();
                    FileSystemObserverService.adViewLock.release();
                }
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            timePicker.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        } else {
            timePicker.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        }

        // Unlike the date picker, the time picker is shown directly.
        timePicker.show();
    }

    /*
    Gets the localized name of a type to show to the user
     */
    public static String extensionToLocale(String type, Context context, boolean isMulti, boolean typeOverride){
        // The three arrays are index-aligned: position i in types maps to position i in both name
        // arrays, so their order must stay in step.
        final String[] types = new String[]{"image", "video", "contact", "text", "Item"};
        final String[] singleTypeName = new String[]{context.getResources().getString(R.string.image_format),
                context.getResources().getString(R.string.video_format),
                context.getResources().getString(R.string.contact_format),
                context.getResources().getString(R.string.text_format),
                context.getResources().getString(R.string.item_format)};
        final String[] multipleTypeName = new String[]{context.getResources().getString(R.string.image_format_multiple),
                context.getResources().getString(R.string.video_format_multiple),
                context.getResources().getString(R.string.contact_format_multiple),
                context.getResources().getString(R.string.text_format_multiple),
                context.getResources().getString(R.string.item_format_multiple)};

        // The override ignores type and returns the generic item name.
        if (typeOverride){
            if (isMulti){
                return multipleTypeName[Arrays.asList(types).indexOf("Item")];
            }
            return singleTypeName[Arrays.asList(types).indexOf("Item")];
        }

        if (isMulti){
            // type must be one of the five exact strings in types, such as a value returned by
            // extensionsToTypes.
            return multipleTypeName[Arrays.asList(types).indexOf(type)];
        }

        return singleTypeName[Arrays.asList(types).indexOf(type)];
    }

    public static String buildMessageWithLocale(int itemAmount, String requestType, Context applicationContext,
                                                boolean isForNotification, boolean takeAway){

        String message;
        Locale currentLanguage = applicationContext.getResources().getConfiguration().locale;

        String[] multiGenderFormatted_types = new String[]{"image"};
        String[] singleGenderFormatted_types = new String[]{"video", "contact", "text", "Item"};

        // Any count other than one, including zero, takes the plural wording.
        boolean isMulti = (itemAmount != 1);
        // takeAway doubles as the override, so Downloads requests always read as generic items.
        String localizedType = extensionToLocale(requestType, applicationContext, isMulti, takeAway);

        // "iw" is the language code Java's Locale reports for Hebrew, which needs gendered
        // wording.
        if (currentLanguage.getLanguage().equals("iw")){

            // Only "image" falls to the female branch; the forced generic wording always takes the
            // male form.
            if (Arrays.asList(singleGenderFormatted_types).indexOf(requestType) != -1 || takeAway){ // if needs to be handled as male(זכר) gender

                if (isMulti){
                    // The plural strings take the count and then the type name; the singular
                    // strings take only the type name.
                    message = String.format(applicationContext.getResources().getString(R.string.new_item_message_multiple_male),itemAmount,localizedType);
                    if (isForNotification) {
                        // Notification requests replace the dialog text with the matching
                        // notification variant.
                        message = String.format(applicationContext.getResources().getString(R.string.new_item_message_multiple_male_notification), itemAmount, localizedType);
                    }
                } else {
                    message = String.format(applicationContext.getResources().getString(R.string.new_item_message_single_male),localizedType);
                    if (isForNotification) {
                        message = String.format(applicationContext.getResources().getString(R.string.new_item_message_single_male_notification), localizedType);
                    }
                }
            } else { // needs to be handled as female(נקבה)

                if (isMulti){
                    message = String.format(applicationContext.getResources().getString(R.string.new_item_message_multiple_female),itemAmount,localizedType);
                    if (isForNotification) {
                        message = String.format(applicationContext.getResources().getString(R.string.new_item_message_multiple_female_notification), itemAmount, localizedType);
                    }
                } else {
                    message = String.format(applicationContext.getResources().getString(R.string.new_item_message_single_female),localizedType);
                    if (isForNotification) {
                        message = String.format(applicationContext.getResources().getString(R.string.new_item_message_single_female_notification), localizedType);
                    }
                }
            }
        } else {
            // Other languages format the localized type name too, e.g. "images", or "items" when
            // the generic wording is forced.
            if (isMulti){
                message = String.format(applicationContext.getResources().getString(R.string.new_item_message_multiple),itemAmount,localizedType);
                if (isForNotification) {
                    message = String.format(applicationContext.getResources().getString(R.string.new_item_message_multiple), itemAmount, localizedType);
                }
            } else {
                message = String.format(applicationContext.getResources().getString(R.string.new_item_message_single),localizedType);
                if (isForNotification){
                    message = String.format(applicationContext.getResources().getString(R.string.new_item_message_single),localizedType);
                }
            }
        }
        return message;
    }

    public void setPickedTime(String pickedTime) {
        this.pickedTime = pickedTime;
    }
    public void setPickedDate(String pickedDate) {
        this.pickedDate = pickedDate;
    }

    public String getPickedDate() {
        return this.pickedDate;
    }
    public ArrayList<String> getPickedPath() {
        return this.pickedPath;
    }
    public String getPickedTime() { return this.pickedTime; }

    /*
    Receives an extension or file name and returns the type that the extension represents
     */
    public static String extensionsToTypes(String extension){
        // Strips one leading dot, so ".mp4" and "mp4" give the same result.
        if (extension.startsWith(".")){
            extension = extension.substring(1);
        }

        // Matching uses exact, case-sensitive equality, so "JPG" is not recognised as an image.
        final String[] pic_formats = new String[]{"jpg","png","jpeg"};
        final String[] video_formats = new String[]{"mp4"};
        final String[] text_formats = new String[]{"txt","log"};

        for (String format : pic_formats){
            if (extension.equals(format)){
                return "image";
            }
        }

        for (String format : text_formats){
            if (extension.equals(format)){
                return "text";
            }
        }

        for (String format : video_formats){
            if (extension.equals(format)) {
                return "video";
            }
        }

        if (extension.equals("contact")){
            return "contact";
        }

        // Any unmatched extension, including an empty one, falls back to the generic "Item" type.
        return "Item";
    }

    /**
     * Runs on the caller's thread; LogToFile wraps it in a background thread.
     */
    public void nonThreadLogToFile(String... dateString) {
        String dateToLog;
        // Only the first argument is used; with no argument, the date and time from the setters
        // are concatenated.
        if (dateString.length > 0) {
            dateToLog = dateString[0];
        } else {
            dateToLog = getPickedDate() + getPickedTime();
        }

        // Publishes the recorded date for MultiChoiceAlertDialog before the records are written.
        MultiChoiceAlertDialog.latestDateString = dateToLog;

        // Writes one record per picked path, each keyed by daterPath and the path.
        for (String singlePath: getPickedPath()) {
            Log.d("ServiceLog", this.daterPath + ":" + singlePath + "::" + dateToLog);
            DateLogging.LogDateForFile(this.daterPath, singlePath, dateToLog);
        }

        // Wakes the waiting thread only after every record has been written.
        releaseLock();

        // Posts to the UI thread and refreshes the main screen only if that activity exists and is
        // running.
        FileSystemObserverService.runOnUI(new Runnable() {
            @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
            @Override
            public void run() {
                if (navBarActivity.mainActivity != null && navBarActivity.mainActivity.is_running) {
                    navBarActivity.shouldUpdate = true;
                    navBarActivity.mainActivity.onResume();
                }
            }
        });

        MultiChoiceAlertDialog.updated = true;
    }
    /*
    Records the picked paths with the given date on a background thread so the service can delete them
    when the time is fulfilled
    */
    public void LogToFile(final String... dateString) {
        // Keeps file logging off the calling thread; the permit and ad releases run after the
        // records are written.
        Thread recorderThread = new Thread(new Runnable() {
            public void run() {
                nonThreadLogToFile(dateString);

                // Unlike the picker cancel listeners, this refreshes the ad regardless of whether
                // the service is in the dating process.
                if (datingLock.availablePermits() == 0)
                    datingLock.release();

                // request new ad view in case all ads have finished displaying
                if (FileSystemObserverService.adViewLock.availablePermits() == 0) {
                    FileSystemObserverService.generateNewAd();
                    FileSystemObserverService.adViewLock.release();
                }
            }
        });
        recorderThread.start();

    }

    public static String PathExtensionToTypes(String path) {
        // Paths without any dot are logged and get an empty type.
        if (path.lastIndexOf(".") == -1) {
            Logger.Log("Error", "PathToType found non extensioned file");

            return "";
        }

        // The substring keeps the dot, which extensionsToTypes strips; "/a/b.photo.jpg" gives
        // ".jpg" and then "image".
        return extensionsToTypes(path.substring(path.lastIndexOf(".")));
    }

    private void releaseLock() {
        if (finishLock != null) {
            // Interrupting signals the waiting thread; clearing the field lets the next getDates
            // call register a new thread.
            finishLock.interrupt();
            finishLock = null;
        }
    }
}
