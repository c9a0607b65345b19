/*
 * Shows a list dialog as a system overlay that lets the user choose a deletion time: five minutes,
 * one day or one week from now, or another date through the supplied date picker. A fixed choice
 * is formatted as a 14-digit yyyyMMddHHmmss string and stored in the static latestDateString, with
 * updated set to true. The same string is passed to dateGetter.LogToFile, and a permit goes back
 * on datingLock so a thread waiting on it can continue. Cancelling interrupts the optional finish
 * thread, releases datingLock the same way and may start a new ad through
 * FileSystemObserverService.
 */
package com.dravatra.eraser;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.WindowManager;
import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Semaphore;

public class MultiChoiceAlertDialog {

    /**
     * Set to true whenever a fixed choice is made; nothing in this class resets it.
     */
    public static boolean updated = false;
    public static String latestDateString;

    public static void createMultiChoiceAlert(final Context context,final DatePickerDialog datePicker, final DeleteDateGetter dateGetter, final Semaphore datingLock, final Thread... finishLock)
    {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getResources().getString(R.string.multichoice_title));
        // The order of these four items fixes the which index that the switch cases 0 to 3 rely
        // on.
        final CharSequence[] chars = {context.getResources().getString(R.string.mins5_choice),context.getResources().getString(R.string.hour24_choice),
        context.getResources().getString(R.string.week_choice),context.getResources().getString(R.string.other_date)};
        builder.setItems(chars, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The current time is shifted in place with the lenient Date setters, so overflow
                // rolls forward: day 28 plus 7 in a 31-day month gives day 4 of the next month.
                Date pickedDate = Calendar.getInstance().getTime();
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
                SimpleDateFormat timeFormat = new SimpleDateFormat("HHmmss", Locale.getDefault());
                switch (which)
                {
                    case 0:
                        pickedDate.setMinutes(pickedDate.getMinutes() + 5);
                        break;

                    case 1:
                        pickedDate.setDate(pickedDate.getDate() + 1);
                        break;

                    case 2:
                        pickedDate.setDate(pickedDate.getDate() + 7);
                        break;

                    // The custom choice only opens the picker; no string is stored and no lock is
                    // released here.
                    case 3:
                        datePicker.show();
                        break;
                }

                if (which != 3)
                {
                    latestDateString =  dateFormat.format(pickedDate) + timeFormat.format(pickedDate);
                    updated = true;
                    dateGetter.LogToFile(dateFormat.format(pickedDate) + timeFormat.format(pickedDate));
                    // Releasing only when no permit is free means repeated choices never raise the
                    // permit count above one through this path.
                    if (datingLock.availablePermits() == 0)
                    {
                        datingLock.release();
                    }
                }


            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // finishLock is varargs and may be empty or hold null; only its first element is
                // ever used.
                if(finishLock.length != 0 && finishLock[0] != null) {

                    finishLock[0].interrupt();
                    dateGetter.finishLock = null;
                }
                if (datingLock.availablePermits() == 0) {
                    datingLock.release();
                }

                // A new ad is generated only when the ad lock is held and no dating process is
                // running, and the lock is then released.
                if (FileSystemObserverService.adViewLock.availablePermits() == 0
                        && !FileSystemObserverService.isInDatingProcess)
                {
                    FileSystemObserverService.generateNewAd();
                    FileSystemObserverService.adViewLock.release();
                }
            }
        });

        AlertDialog dialog = builder.create();
        final ListView list = dialog.getListView();
        list.setDivider(new ColorDrawable(Color.DKGRAY)); // set color
        list.setDividerHeight(2); // set height
        // From API 26 an overlay window must use TYPE_APPLICATION_OVERLAY, while older releases
        // use TYPE_SYSTEM_ALERT; either way the dialog can appear from a non-activity context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        }
        else
        {
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        }
        // Touches outside the dialog do not dismiss it, but the back key still cancels it and runs
        // the cancel listener above.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();


    }

}
