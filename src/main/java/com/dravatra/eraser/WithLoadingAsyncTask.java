/*
 * Runs a given Callable on a background thread while the main activity's loading panel is shown,
 * then hides the panel. Each view change happens only if the main activity is running at that
 * moment.
 */
package com.dravatra.eraser;

import android.os.AsyncTask;
import android.view.View;

import java.util.concurrent.Callable;

public class WithLoadingAsyncTask extends AsyncTask<String, String, String> {

    Callable<Void> backGround;
    WithLoadingAsyncTask(Callable<Void> background){
        backGround = background;
    }
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (navBarActivity.mainActivity != null && navBarActivity.mainActivity.is_running)
            navBarActivity.mainActivity.findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);
    }

    @Override
    protected String doInBackground(String... strings) {
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        try {
            // Any exception is printed and swallowed, so the panel is still hidden afterwards.
            backGround.call();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    @Override
    protected void onPostExecute(final String message) {
        super.onPostExecute(message);
        // Checked again because the activity may have stopped during the background work.
        if (navBarActivity.mainActivity != null && navBarActivity.mainActivity.is_running)
            FileSystemObserverService.runOnUI(new Runnable() {
                @Override
                public void run() {
                    navBarActivity.mainActivity.findViewById(R.id.loadingPanel).setVisibility(View.GONE);
                }
            });
    }
}
