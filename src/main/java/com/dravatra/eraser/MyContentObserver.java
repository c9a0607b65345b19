/*
 * Watches a content URI and calls contactsHelper.onNewContact when a change that came from
 * elsewhere arrives, the contacts read permission is granted, and more than three seconds have
 * passed since the last handled change. The two-argument constructor also replaces the static
 * contactDater with a bulkDating for "/contacts".
 */
package com.dravatra.eraser;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import androidx.core.app.ActivityCompat;

public class MyContentObserver extends ContentObserver {

    private long lastTimeofCall = 0;
    private long lastTimeofUpdate = 0;

    private Context context;
    private long threshold_time = 3000;
    public static bulkDating contactDater;

    /**
     * Creates a content observer.
     *
     * @param handler The handler to run {@link #onChange} on, or null if none.
     */
    public MyContentObserver(Handler handler) {
        super(handler);
    }

    public MyContentObserver(Handler handler,Context mContext) {
        super(handler);
        context = mContext;
        contactDater = new bulkDating("/contacts",mContext,0);
    }



    @Override
    public void onChange(boolean selfChange, Uri uri) {
        super.onChange(selfChange, uri);
        lastTimeofCall = System.currentTimeMillis();
        // Throttle: lastTimeofUpdate starts at 0, so the first change passes. After a change
        // handled at time T, changes at T+1000 and T+3000 are ignored, and one at T+3500 ms is
        // handled.
        if (lastTimeofCall-lastTimeofUpdate > threshold_time) {

            if (!selfChange && ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED)
            {
                contactsHelper.onNewContact(context);
            }
            // The window restarts even when selfChange or a missing permission skipped the call.
            lastTimeofUpdate = System.currentTimeMillis();
        }
    }




}
