/*
 * Rebuilds the main screen's record list from the current logging file off the UI thread, with the
 * loading panel shown meanwhile. onPreExecute arms the run only when the main activity is running
 * and takes the adapter's live list. doInBackground turns logged dates into records, filters them,
 * merges them into that list in place and sorts it, and onPostExecute tells the recycler view to
 * redraw. The adapter's listLock guards the list during the rewrite and during the redraw notice.
 */
package com.dravatra.eraser;

import android.os.AsyncTask;
import android.os.Build;
import android.view.View;

import androidx.annotation.RequiresApi;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class ResumeAsyncTask extends AsyncTask<String, String, String> {

    /**
     * Stays false when the activity was not running at start, and then the later steps do nothing:
     * no lock is taken and no view is touched.
     */
    private boolean shouldRun = false;
    private ArrayList <DatedRecord> currentRecords;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (!(navBarActivity.mainActivity != null && navBarActivity.mainActivity.is_running))
            return;
        navBarActivity.mainActivity.findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);
        // Holds the adapter's own list object, so the merge and sort below change what the adapter
        // shows.
        currentRecords = navBarActivity.customAdapter.currentRecords;
        shouldRun = true;
    }

    @Override
    protected String doInBackground(String... strings) {
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        if(!shouldRun)
            return "";
        navBarActivity.customAdapter.listLock.lock();
        String[] loggedDates = DateLogging.GetLoggedDates(navBarActivity.getCurrentLoggingFile());
        navBarActivity.currentRecords.clear();
        ArrayList <DatedRecord> records = new ArrayList<>();
        // An empty entry ends the scan, so dates after it are ignored. A record is kept only when
        // removeRecordIfDoesntExist returns false and it is not temporary, and then only if no
        // filter is set or its filter equals the current one.
        for (String logged_date: loggedDates) {
            if (logged_date.equals(""))
                break;
            DatedRecord record = new DatedRecord(logged_date);
            if (!navBarActivity.removeRecordIfDoesntExist(record) && !record.is_temp){
                if (navBarActivity.currentFilter.equals("")){
                    records.add(record);
                } else if (navBarActivity.currentFilter.equals(record.filter)){
                    records.add(record);
                }
            }
        }
        updateRecylcerView(records);
        // In history the list keeps merge order and is not sorted, and the lock is still released
        // on this path.
        if (navBarActivity.is_in_history) {
            navBarActivity.customAdapter.listLock.unlock();
            return null;
        }
        // Sorts numerically by the first 12 digits (yyyyMMddHHmm), as deleterAlarm reads them, so a
        // quick choice's 14 digits sort with a picked date's 12. A date that is not a plain number
        // makes parseLong throw.
        Collections.sort(currentRecords, new Comparator<DatedRecord>() {
            @Override
            @RequiresApi(api = Build.VERSION_CODES.KITKAT)
            public int compare(DatedRecord first, DatedRecord second) {
                long f_num = Long.parseLong(first.date.substring(0, 12));
                long s_num = Long.parseLong(second.date.substring(0, 12));
                if (f_num < s_num) {
                    return -1;
                } else if (f_num == s_num) {
                    return 0;
                } else {
                    return 1;
                }
            }
        });
        navBarActivity.customAdapter.listLock.unlock();
        return null;
    }

    /**
     * Makes currentRecords match newRecords by path while keeping the existing objects. It first
     * appends unseen paths, then removes current entries whose path is gone. For current [A,B] and
     * new [B,C] it gives [A,B,C] and then [B,C], so B keeps its place and object. Both passes are
     * nested scans, so the cost grows with the product of the two sizes.
     */
    public void updateRecylcerView(ArrayList <DatedRecord> newRecords){
        for (DatedRecord newRecord:newRecords) {
            boolean found = false;
            for (DatedRecord currentRecord:currentRecords) {
                if (currentRecord.path.equals(newRecord.path)) {
                    found = true;
                    break;
                }
            }
            if (!found)
                currentRecords.add(newRecord);
        }
        Iterator<DatedRecord> recordIterator = currentRecords.iterator();
        while (recordIterator.hasNext()) {
            DatedRecord currentRecord = recordIterator.next();
            boolean found = false;
            for (DatedRecord newRecord:newRecords) {
                if (newRecord.path.equals(currentRecord.path)) {
                    found = true;
                    break;
                }
            }
            if (!found)
                recordIterator.remove();
        }
    }

    @Override
    protected void onPostExecute(final String message) {
        super.onPostExecute(message);
        if(!shouldRun)
            return;
        // Checked again because the activity may have stopped while the background step ran.
        if (!(navBarActivity.mainActivity != null && navBarActivity.mainActivity.is_running))
            return;
        // This is the lock the background rewrite holds, so the notice waits for any rebuild that
        // is still working on the list.
        navBarActivity.customAdapter.listLock.lock();
        final RecyclerView recycler_view = navBarActivity.mainActivity.findViewById(R.id.navrecyclerView);
        if (recycler_view.getAdapter() != null)
            recycler_view.getAdapter().notifyDataSetChanged();
        navBarActivity.setEmptyTextVisibilityAccordingly();
        navBarActivity.mainActivity.findViewById(R.id.loadingPanel).setVisibility(View.GONE);
        navBarActivity.customAdapter.listLock.unlock();
    }
}
