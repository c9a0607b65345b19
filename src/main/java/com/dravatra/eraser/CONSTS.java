/*
 * Holds the app's shared values: counts and delays, notification, request and result ids, log file
 * names, and the directories it watches. The path fields are computed once, when the class is
 * first loaded, from Environment's external storage and public directories. The fields not marked
 * final can be reassigned at run time by any class: the three log file names, folderPath,
 * externalCameraListenerPath and NOTIFICATION_IDS_START_INDEX.
 */
package com.dravatra.eraser;

import android.os.Environment;
import android.provider.ContactsContract;

import java.io.File;

public class CONSTS {
    public static final int SILENT_MODE_THRESHOLD = 4;
    public static final int RESET_SILENT_COUNTER_DELAY = 2 * 60 * 1000; // 2 minutes in millis
    public static final int SILENT_MODE_RECIEVER_ID = 8;
    public static final int SILENT_MODE_ENTRACE_NOTIFICAITON_ID = 6;
    public static final int SILENT_MODE_EXIT_NOTIFICAITON_ID = 7;
    public static final int SILENT_EXIT_INTENT_ID = 9;
    public static final int RESUME_NORMAL_MODE_COUNTER_START = 60;
    public static final int RESUME_NORMAL_MODE_COUNTER_SHORT_NOTIFICATION = 15;
    public static final int PERMISSIONS_REQUEST_CODE = 0;
    public static final int FILE_ADD_MANUALLY = 1;
    public static final int SERVICE_NOTIFICATION_ID = 2;
    public static final int CHANGE_SETTINGS_ACTIVITY_NOTIFICATION_ID = 5;
    public static final String CHANGE_SETTINGS_NOTIFICATION_STRING_ID = "serviceNotificationChannelId";
    /**
     * DatedRecord shows names up to this many characters whole and cuts longer ones.
     */
    public static final int ALLOWED_VISUAL_NAME_LENGTH = 30;
    public static final String COMPLETED_ONBOARDING_PREF_NAME = "onboarding_pref";
    public static final int MENU_ICON_ANIMATION_DURATION = 250; // in milliseconds
    public static final int ABOUT_LAYOUT_ANIMATION_DURATION = 250;
    public static final int SERVICE_RESTART_TRIES_THRESHOLD = 2;
    public static final String GMAIL_USERNAME = "YOUR_GMAIL_USERNAME";
    public static final String GMAIL_PASSWORD = "YOUR_GMAIL_PASSWORD";
    public static final String GMAIL_DESTINATION = "crash-reports@mail.example";
    /**
     * 60,000 milliseconds, one minute.
     */
    public static final int DELETER_INTERVAL_TIME = 1000 * 60; 

    public static String errorLogging = "eraserErrorLogs.log";
    public static String historyFileName = "eraserHistory.log";
    public static String loggingFileName = "eraserDates.log";
    /**
     * The same eraserlogs folder that DateLogging builds its own paths to; DateLogging does not
     * read this field.
     */
    public static String folderPath = Environment.getExternalStorageDirectory() + File.separator + "eraserlogs";

    public static final String downloadlistenerPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString();
    /**
     * Only the path part of the contacts content URI, not a directory on storage.
     */
    public static final String contactsListenerPath = ContactsContract.Contacts.CONTENT_URI.getPath();
    /**
     * Starts as an empty string; unlike the other listener paths it is not final.
     */
    public static String externalCameraListenerPath = "";
    /**
     * The Camera folder inside the public DCIM directory.
     */
    public static final String internalCameraListenerPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath() + "/Camera";

    /**
     * These media folders are built under the root of external storage rather than a public
     * directory.
     */
    public static final String whatsAppImagesListenerPath = Environment.getExternalStorageDirectory().getPath() + "/WhatsApp/Media/WhatsApp Images";
    public static final String whatsAppVideosListenerPath = Environment.getExternalStorageDirectory().getPath() + "/WhatsApp/Media/WhatsApp Video";
    public static final String whatsAppGifsListenerPath = Environment.getExternalStorageDirectory().getPath() + "/WhatsApp/Media/WhatsApp Animated Gifs";
    public static final String whatsAppDocumentsListenerPath = Environment.getExternalStorageDirectory().getPath() + "/WhatsApp/Media/WhatsApp Documents";
    public static final String screenshotsListenerPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath() + "/Screenshots";
    // notification ids start at 10
    public static int NOTIFICATION_IDS_START_INDEX = 10;

    public static final int ONBOARDING_ACTIVITY_RESULT_ID = 6;

    public static final int ALARM_REQUEST_CODE = 110011;

    public static final int NOTIFICATION_ONCLICK_REDUCED_DELAY = 0;
}
