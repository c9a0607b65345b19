/*
 * Removes one record, matched by path, from the main screen's shared record list on a background
 * thread, then refreshes the RecyclerView on the UI thread. onPreExecute decides once whether any
 * work happens, depending on whether the main activity exists and is running. The adapter's
 * listLock guards the list both while it is changed and while the view is notified.
 */
package com.dravatra.eraser;

import android.os.AsyncTask;

import androidx.recyclerview.widget.RecyclerView;

public class RecordRemoveAsyncTask extends AsyncTask<String,String,String> {

    private DatedRecord record = null;
    /**
     * Stays -1 when no record matched; onPostExecute uses that to skip the refresh.
     */
    private int index = -1;
    private boolean should_run = false;

    RecordRemoveAsyncTask(DatedRecord record)
    {
        this.record = record;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Checked on the UI thread before the background step; if false, doInBackground returns at
        // once.
        if (navBarActivity.mainActivity != null && navBarActivity.mainActivity.is_running)
        {
            should_run = true;
        }
    }

    @Override
    protected String doInBackground(String... strings) {
        if (!should_run) {return null;}

        navBarActivity.customAdapter.listLock.lock();
        // Only the first record with an equal path is removed. Its position comes from indexOf on
        // the matched object.
        for (DatedRecord rec : navBarActivity.customAdapter.currentRecords)
        {
            if (rec.path.equals(record.path))
            {
                index = navBarActivity.customAdapter.currentRecords.indexOf(rec);
                break;
            }
        }

        if (index != -1)
        {
            navBarActivity.customAdapter.currentRecords.remove(index);
        }
        navBarActivity.customAdapter.listLock.unlock();

        return null;
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        if (index == -1) {return;}
        if (!should_run) {return;}
        // The activity is checked again because it may have stopped while the background step ran.
        if (navBarActivity.mainActivity != null && navBarActivity.mainActivity.is_running)
        {
            // Holding the lock while notifying keeps other tasks from changing the list during the
            // refresh.
            navBarActivity.customAdapter.listLock.lock();
            ((RecyclerView)navBarActivity.mainActivity.findViewById(R.id.navrecyclerView)).getAdapter().notifyDataSetChanged();
            navBarActivity.setEmptyTextVisibilityAccordingly();
            navBarActivity.customAdapter.listLock.unlock();
        }

    }
}
