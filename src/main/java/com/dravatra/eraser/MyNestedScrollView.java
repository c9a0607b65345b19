package com.dravatra.eraser;

import android.content.Context;
import android.os.Looper;
import android.util.AttributeSet;

import androidx.core.widget.NestedScrollView;

/**
 * The main list's scroll view. Its scrolls may be asked for from worker threads (ImagesAdapter
 * scrolls back to the top when an edit action ends), so they are carried out on the UI thread.
 */
public class MyNestedScrollView extends NestedScrollView {
    public MyNestedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void scrollTo(final int x, final int y) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            super.scrollTo(x, y);
            return;
        }
        FileSystemObserverService.runOnUI(new Runnable() {
            @Override
            public void run() {
                MyNestedScrollView.super.scrollTo(x, y);
            }
        });
    }
}
