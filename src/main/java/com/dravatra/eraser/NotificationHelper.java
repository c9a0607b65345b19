/*
 * Builds and posts the app's notifications through a single channel. These are silence-mode entry
 * and exit messages, daily silence summaries, and a per-dater notification for newly found files.
 * The constructor must run before any posting method, because it creates the channel and sets the
 * static notificationManagerCompat that all of them use. newStartDatingNotification merges new
 * paths into the dater's currentNotificationPaths while its notification is still showing. It then
 * fills custom layouts with a thumbnail and a localized message and attaches a broadcast to
 * NotificationReceiver carrying the dater index, notification ID and paths. The silence methods
 * choose singular or plural text from counts kept on FileSystemObserverService.
 */
package com.dravatra.eraser;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class NotificationHelper{

    /**
     * Every builder in this class posts to this one channel ID.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "1" ;
    public static NotificationManagerCompat notificationManagerCompat; // a Compat for notifications version matching

    /**
     * Static, so all instances share it. Each daily notification takes the next ID, so they stack
     * instead of replacing each other.
     */
    private static int currentNotificationID = CONSTS.NOTIFICATION_IDS_START_INDEX;  // a variable we will increase


    NotificationHelper(Context context)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // creating the notification channel for devices with api level >=26
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Eraser", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setLightColor(Color.BLUE);
            // VISIBILITY_PRIVATE hides the notification's content on a secure lock screen.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

            NotificationManager manager = context.getSystemService(NotificationManager.class);
            manager.createNotificationChannel(notificationChannel);
        }
        // Below API 26 there is no channel to create, but notifications are still posted through it.
        notificationManagerCompat = NotificationManagerCompat.from(context);
    }

    /**
     * The fixed ID means a new entry notification replaces any earlier one still showing.
     */
    public void startSilenceEntranceNotification(Context context)
    {
        Intent intent = new Intent(context, navBarActivity.class); // this open the mainactivity class when notification pressed

        // Request code 0 with this same intent is also used in sendSilenceDailyNotification, so
        // both share one PendingIntent, updated in place by FLAG_UPDATE_CURRENT.
        PendingIntent pendingIntent = PendingIntent.getActivity
                (context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT); // pending intent to let the activity run even after exiting the app

        Notification notification = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_eraser_designed_launcher_1)
                .setContentTitle("Eraser")
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setContentText(context.getResources().getString(R.string.silence_mode_notification_message))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(context.getResources().getString(R.string.silence_mode_notification_message)))
                .setContentIntent(pendingIntent).setAutoCancel(true).build();

        notificationManagerCompat.notify(CONSTS.SILENT_MODE_ENTRACE_NOTIFICAITON_ID, notification);


    }

    /**
     * getActiveNotifications needs API 23, hence the annotation. The scan compares IDs only, not
     * tags, and stops at the first match.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private boolean checkNotificationWithIDExists(Context context,int notification_id) {
        boolean found = false;
        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        StatusBarNotification[] statusBarNotifications = manager.getActiveNotifications();
        for (StatusBarNotification statusBarNotification : statusBarNotifications) {
            if (statusBarNotification.getId() == notification_id)
            {
                found = true;
                break;
            }
        }

        return found;
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    public void newStartDatingNotification(Context context,String extension, int daterIndex, String... paths) {

        // The language is applied before any resource lookup so the strings and layout come out in
        // the user's language. Only "en" gets the left-to-right layout; every other language gets
        // the right-to-left one.
        String currentLang = navBarActivity.getLanguagePreference(context);
        navBarActivity.setLanguage(context,currentLang);

        RemoteViews contentView;
        if(currentLang.equals("en")) {
            contentView = new RemoteViews(context.getPackageName(), R.layout.custom_notification_layout_ltr);
        }
        else {
            contentView = new RemoteViews(context.getPackageName(), R.layout.custom_notification_layout_rtl);
        }
        RemoteViews expanded_notif_view = new RemoteViews(context.getPackageName(),R.layout.custom_expanded_notification);

        ArrayList<String> recordPaths = new ArrayList<>();

        bulkDating currentDater = null;
        currentDater = FileSystemObserverService.getReference(context).daters.get(daterIndex);

        // the newly received paths
        recordPaths.addAll(Arrays.asList(paths));

        boolean addOnly = false;
        // While the dater's notification is still showing, new paths are appended to what it
        // already lists, so 2 shown plus 3 new gives 5. Otherwise the list restarts with only the
        // new paths. Duplicates are not removed in either case.
        if (checkNotificationWithIDExists(context,currentDater.myNotificationID))
        {
            addOnly = true;
            currentDater.currentNotificationPaths.addAll(recordPaths);
        }

        if (!addOnly)
        {
            currentDater.currentNotificationPaths.clear();
            currentDater.currentNotificationPaths.addAll(recordPaths);
        }

        // The list is empty only when no paths were passed and no previous notification kept any.
        if(currentDater.currentNotificationPaths.size() == 0)
        {
            Logger.Log("debug","received paths in notifications was 0");
            return;  // no notification if no paths passed
        }

        boolean isDownloads = false;
        // A daterPath containing "Download" changes the message wording and forces the generic
        // icon below.
        if(currentDater.fileDateGetter.daterPath.contains("Download")){isDownloads = true;}

        String formatted_message = DeleteDateGetter.buildMessageWithLocale(currentDater.currentNotificationPaths.size(),
                DeleteDateGetter.extensionsToTypes(extension),FileSystemObserverService.self,true,isDownloads);

        Intent intent = new Intent(context,NotificationReceiver.class);  // this intent calls the receiver
        intent.putExtra("DaterIndex",daterIndex);  // extras for the receiver
        intent.putExtra("NotificationID",currentDater.myNotificationID);
        // The receiver gets the whole merged list, not just the paths from this call.
        intent.putStringArrayListExtra("ItemPath",currentDater.currentNotificationPaths);

        // Using the notification ID as request code keeps each dater's PendingIntent separate.
        // FLAG_UPDATE_CURRENT replaces its extras, so a tap always delivers the latest list.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                currentDater.myNotificationID,intent,PendingIntent.FLAG_UPDATE_CURRENT); // pending intent in case activity is dead

        Bitmap my_thumnail = null;

        // setting the thumnail image according to the file

        boolean is_bitmap_retrieved = true;

        // The thumbnail comes from the first listed path, resolved relative to the dater's folder.
        File firstFile = new File(new File(currentDater.fileDateGetter.daterPath),
                currentDater.currentNotificationPaths.get(0));
        // The type is taken from the text after the last dot: "a.b.jpg" gives ".jpg", which
        // extensionsToTypes maps.
        if(DeleteDateGetter.extensionsToTypes(currentDater.currentNotificationPaths.get(0).substring(currentDater.currentNotificationPaths.get(0).lastIndexOf(".")))
                .equals("image") && !currentDater.fileDateGetter.daterPath.contains("Download") )
        {
            // in case we are dealing with an image then we should load it
            my_thumnail = BitmapFactory.decodeFile(firstFile.getAbsolutePath());
        }

        else if (DeleteDateGetter.extensionsToTypes(currentDater.currentNotificationPaths.get(0).substring(currentDater.currentNotificationPaths.get(0).lastIndexOf(".")))
                .equals("video") && !currentDater.fileDateGetter.daterPath.contains("Download") )
        {
            // in case we are dealing with an video then we would like to get a thumnail from there and load it
            my_thumnail = ImagesAdapter.createVideoThumbNail(firstFile.getAbsolutePath());
        }
        else {
            // any other type, or the download folder
            my_thumnail = BitmapFactory.decodeResource(context.getResources(),R.mipmap.ic_some_file_icon);
            // The fallback icon is marked as not retrieved, so it is never put into the image
            // view.
            is_bitmap_retrieved = false;
        }

        // decodeFile returns null for an unreadable file, so the null check leaves the image view
        // unset in that case as well.
        if (is_bitmap_retrieved && my_thumnail != null)
        {
            setNotificationImage(firstFile, my_thumnail, contentView, expanded_notif_view);
             /* the setNotificationImage sets both contentView and expanded contentview and one is shown
                according to the phone's capabilities
            */
        }

        contentView.setTextViewText(R.id.notif_message,formatted_message);
        expanded_notif_view.setTextViewText(R.id.notif_message,formatted_message);
        /* setting the text of both views and showing the right one shown
           according to the phone's capabilities
        */


        Notification notification = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_eraser_designed_launcher_1)

                .setPriority(NotificationCompat.PRIORITY_MAX).setCategory(NotificationCompat.CATEGORY_MESSAGE) // set priority which says that this is a message
                .setContentIntent(pendingIntent)
                .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                .setCustomContentView(contentView).setCustomBigContentView(expanded_notif_view)
                .setAutoCancel(true).build();

        // Posting under the dater's fixed ID replaces that dater's previous notification in place.
        notificationManagerCompat.notify(currentDater.myNotificationID, notification);

    }


    /**
     * Rotates the thumbnail to match the file's EXIF orientation and puts it into both the
     * collapsed and expanded views. If the EXIF data cannot be read, the method returns before
     * setting any image.
     */
    private void setNotificationImage(File expectedImage,Bitmap thumnail,RemoteViews contentView, RemoteViews expandedView)
    {
        ExifInterface exif = null;
        try {
            exif = new ExifInterface(expectedImage.getAbsolutePath());
        } catch (IOException e) {
            e.printStackTrace();
            Logger.Log("Error","Excpetion thrown in exif in notificationhelper");
        }

        if (exif == null)
        {
            Logger.Log("error","Exif was null");
            return;
        }

        // A missing orientation tag reads as ORIENTATION_NORMAL, which leaves the matrix as
        // identity, so the bitmap is copied unrotated.
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

        Log.d("EXIF", "Exif: " + orientation);

        Matrix matrix = new Matrix();

        if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {

            matrix.postRotate(90);

        }

        else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {

            matrix.postRotate(180);

        }

        else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {

            matrix.postRotate(270);

        }

        //rotate image using createBitmap() method
        thumnail = Bitmap.createBitmap(thumnail, 0, 0, thumnail.getWidth(), thumnail.getHeight(), matrix, true);

        contentView.setImageViewBitmap(R.id.notif_img,thumnail);
        expandedView.setImageViewBitmap(R.id.notif_img,thumnail);
    }


    @RequiresApi(api = Build.VERSION_CODES.M)
    public void exitSilenceNotification(Context context)
    {
        Intent intent = new Intent(context, navBarActivity.class); // this open the mainactivity class when notification pressed
        PendingIntent pendingIntent = PendingIntent.getActivity
                (context, CONSTS.SILENT_EXIT_INTENT_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT); // pending intent to let the activity run even after exiting the app

        String message;
        // If the previous exit notification is still showing, its count is added in so the new
        // message gives the combined total: 3 still shown plus 2 new reads 5.
        if (checkNotificationWithIDExists(context,CONSTS.SILENT_MODE_EXIT_NOTIFICAITON_ID)) {
            FileSystemObserverService.newRecordsCount += FileSystemObserverService.lastRecordsCount;
        }
        // lastRecordsCount keeps the total just shown, so a later exit can add to it while this
        // notification stays visible.
        FileSystemObserverService.lastRecordsCount = FileSystemObserverService.newRecordsCount;
        switch (FileSystemObserverService.newRecordsCount)
        {
            case 0: // no new records
                message = context.getResources().getString(R.string.silence_mode_exit_notification_message_no_entries);
                break;

            case 1: // 1 record
                message = context.getResources().getString(R.string.silence_mode_exit_notification_message_single);
                break;

            default: // more than 1
                message = String.format(context.getResources().getString(R.string.silence_mode_exit_notification_message),FileSystemObserverService.newRecordsCount);
                break;

        }

        Notification notification = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_eraser_designed_launcher_1)
                .setContentTitle("Eraser")
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentIntent(pendingIntent).setAutoCancel(true).build();

        notificationManagerCompat.notify(CONSTS.SILENT_MODE_EXIT_NOTIFICAITON_ID, notification);
        // The counter is reset only after posting, so the next silence period counts from zero.
        FileSystemObserverService.newRecordsCount = 0;

    }

    public void sendSilenceDailyNotification(Context context,int newRecordsCount)
    {
        Intent intent = new Intent(context, navBarActivity.class); // this open the mainactivity class when notification pressed
        PendingIntent pendingIntent = PendingIntent.getActivity
                (context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT); // pending intent to let the activity run even after exiting the app

        // A zero count posts nothing. The PendingIntent above is still created or updated first.
        if (newRecordsCount == 0) {return;}
        String message;
        switch (newRecordsCount)
        {

            case 1: // 1 record
                message = context.getResources().getString(R.string.silence_mode_daily_notification_message_single);
                break;

            default: // more than 1
                message = String.format(context.getResources().getString(R.string.silence_mode_daily_notification_message), newRecordsCount);
                break;

        }
        Notification notification = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_eraser_designed_launcher_1)
                .setContentTitle("Eraser")
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentIntent(pendingIntent).setAutoCancel(true).build();

        // Each daily summary gets a fresh ID.
        notificationManagerCompat.notify(currentNotificationID, notification);
        currentNotificationID++;

    }
}
