/*
 * Builds and shows the custom request dialog as an AsyncTask. onPreExecute installs the layout,
 * doInBackground fills in the title, message and button callbacks and prepares the content (an
 * image preview, a listing of paths, or a contact line) plus an ad view, and onPostExecute
 * attaches them, sets the overlay window type and text direction, and shows the dialog. The four
 * Callables run from the three buttons and from cancellation. The content view must be set before
 * doInBackground looks up any view, so the AsyncTask step order matters.
 */
package com.dravatra.eraser;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.RequiresApi;

import java.util.ArrayList;
import java.util.concurrent.Callable;

public class DialogAsyncTask extends AsyncTask<String,String,String> {
    String title,message,negativeAnswer, positiveAnswer, neutralAnswer, basePath;
    Context applicationContext;
    /**
     * Each button click dismisses the dialog and then calls its callable; Cancel runs only when
     * the dialog is cancelled.
     */
    final Callable<Void> Positive,Negative,Cancel,neutral;
    ArrayList<String> paths = new ArrayList<>();
    View addContent = null;
    Dialog dialog = null;
    View adLayout = null;
    boolean isDeleteRequest;

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP_MR1)
    DialogAsyncTask(Context applicationContext, String title,
                    String message, Callable<Void> Positive, Callable<Void> Negative,
                    Callable<Void> Cancel, Callable<Void> neutral, String negativeAnswer,
                    String positiveAnswer, String neutralAnswer, String base_path, ArrayList<String> paths, boolean isDelete) {

        this.applicationContext = applicationContext;
        this.title = title;
        this.message = message;
        this.Positive = Positive;
        this.Negative = Negative;
        this.Cancel = Cancel;
        this.neutral = neutral;
        this.negativeAnswer = negativeAnswer;
        this.positiveAnswer = positiveAnswer;
        this.neutralAnswer = neutralAnswer;
        this.basePath = base_path;
        this.paths.addAll(paths);
        this.isDeleteRequest = isDelete;

        // The dialog is created in the constructor so onPreExecute can configure it before the
        // background step looks up its views.
        dialog = new Dialog(applicationContext,android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
    }

    @Override
    protected void onPreExecute(){
        super.onPreExecute();
        // Window features must be requested before setContentView, so this call has to come first.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.custom_alert_dialog);
    }

    @Override
    protected String doInBackground(String... params) {
        // Buttons and texts are set before the empty check, so even an empty request shows a
        // usable dialog, but with no extra content or ad.
        setDialogProperties();
        if (paths.size() == 0){
            Logger.Log("Error","Received paths of size 0 to requestDialog");

            return "";
        }
        // Paths under Download get an image preview only for delete requests; otherwise they fall
        // through to the path listing.
        if (requestDialog.shouldDisplayView(paths.get(0)) && (!basePath.contains("Download") || this.isDeleteRequest)) { // if is image and does not need to display in list mode
            if (paths.size() == 1){
                // One path gets a single image view; several get a pager that pages through them.
                addContent = requestDialog.initializeSingleImageView(applicationContext, paths.get(0), basePath);
            }
            else {
                addContent = requestDialog.initializeViewPager(applicationContext, paths, basePath);
            }
        } else if (requestDialog.shouldListFiles(paths.get(0)) || basePath.contains("Download")) { // if files should be listed by path
            String dialogMessage = message;

            if (paths.size() == 1){
                dialogMessage += applicationContext.getResources().getString(R.string.files_listing_single) + paths.get(0);
            } else {
                dialogMessage += applicationContext.getResources().getString(R.string.files_listing_multi);

                // Each path is appended on its own line after the listing header.
                for(String text: paths){
                    dialogMessage += "\n" + text;
                }
            }

            ((TextView)dialog.findViewById(R.id.message)).setText(dialogMessage);
        } else if (basePath.equals("/contacts")) { // if is a contact
            // Keeps everything before the last ';', so "A;B;C" shows as "A;B".
            String phoneNumber = paths.get(0).substring(0,paths.get(0).lastIndexOf(';')); // keep the text before the last ';'

            //compose message
            String dialogMessage = message + applicationContext.getResources().getString(R.string.contact_listing_single) + " " + phoneNumber;

            ((TextView)dialog.findViewById(R.id.message)).setText(dialogMessage);
        }
        // Stored for onPostExecute, which inserts it into the layout and then drops the reference.
        adLayout = FileSystemObserverService.getAdView();

        return "";
    }

    private void setDialogProperties() {
        /* set title */
        ((TextView)dialog.findViewById(R.id.alertTitle)).setText(title);

        /* set message */
        ((TextView)dialog.findViewById(R.id.message)).setText(message);

        /* set neutral button */
        Button btn = dialog.findViewById(R.id.button1);
        btn.setText(neutralAnswer);
        btn.setTextColor(Color.BLACK);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is dismissed before the callable runs; dismiss does not fire the
                // cancel listener, so Cancel is not called on button clicks.
                dialog.dismiss();
                try { neutral.call(); }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        /* set positive button */
        Button btn2 = dialog.findViewById(R.id.button2);
        btn2.setText(positiveAnswer);
        btn2.setTextColor(Color.BLACK);
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                try { Positive.call(); }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        /* set negative button */
        Button btn3 = dialog.findViewById(R.id.button3);
        btn3.setText(negativeAnswer);
        btn3.setTextColor(Color.BLACK);
        btn3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                try { Negative.call(); }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        /* set cancel callback */
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // Because touches outside are disabled in onPostExecute, this runs only when the
                // dialog is cancelled in another way, such as with the back button.
                try { Cancel.call(); }
                catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        // Copies the current window attributes and changes only the orientation, leaving the other
        // attributes as they were.
        lp.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        dialog.getWindow().setAttributes(lp);

        if(addContent != null) {

            FrameLayout customPanelContent = dialog.findViewById(R.id.customPanelContent);

            // Replaces the layout's placeholder children with the prepared preview.
            customPanelContent.removeAllViews();
            customPanelContent.addView(addContent);
        }
        
        // Index 0 places the ad above every other child of the panel.
        if (adLayout != null) {
            ((LinearLayout)dialog.findViewById(R.id.parentPanel)).addView(adLayout, 0);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        } else {
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        }

        setMessageDirection(applicationContext, dialog);

        // Touches outside the dialog no longer cancel it.
        dialog.setCanceledOnTouchOutside(false);

        dialog.show();

        // Runs after show so that the button and borders are attached and can be measured.
        setBordersHeight();
        // Drops the context and ad view references once the dialog owns its views.
        applicationContext = null;
        adLayout = null;
    }

    private void setBordersHeight() {
        final Button b1 = dialog.findViewById(R.id.button1);
        final View border = dialog.findViewById(R.id.firstBorder);
        final View borderSecond = dialog.findViewById(R.id.secondBorder);
        final ViewGroup.LayoutParams layoutParams = border.getLayoutParams();

        //Make sure the button is measured. Otherwise b1.getMeasuredHeight will return 0.
        b1.post(new Runnable() {
            @Override
            public void run() {
                //Now that the button is measured, set the borders' height relative to the button's height.
                layoutParams.height = (int) (b1.getMeasuredHeight() / 2.5);
                border.setLayoutParams(layoutParams);
                borderSecond.setLayoutParams(layoutParams);
            }
        });
    }

    /**
     * Checks current language and flips views based if the language is right-to-left.
     * @param currentContext the current object's context.
     * @param dialog the dialog box to modify.
     */
    private static void setMessageDirection(Context currentContext, Dialog dialog) {
        TextView messageTextView = dialog.findViewById(R.id.message);

        // "he" and "iw" are both codes for Hebrew; either one turns the message right-to-left.
        if (navBarActivity.getLanguagePreference(currentContext).equals("he") ||
        navBarActivity.getLanguagePreference(currentContext).equals("iw")) {
            messageTextView.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        } else {
            messageTextView.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        }
    }

}
