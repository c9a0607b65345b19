/*
 * Builder sets fields on one Step and build returns that same object. createPage stacks the
 * drawable, which takes the spare height, above the inflated layout on the background colour.
 */
package com.hololo.tutorial.library;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * Small working replacement for the tutorial library's step, which no registry here serves: one
 * page of the tutorial, showing its view over its colour with its drawable.
 */
public class Step {
    private int backgroundColor;
    private int drawable;
    private int view;

    LinearLayout createPage(Context context) {
        LinearLayout page = new LinearLayout(context);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(backgroundColor);
        ImageView image = new ImageView(context);
        image.setImageResource(drawable);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        page.addView(image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        page.addView(LayoutInflater.from(context).inflate(view, page, false));
        return page;
    }

    public static class Builder {
        private final Step step = new Step();

        public Builder setBackgroundColor(int color) {
            step.backgroundColor = color;
            return this;
        }

        public Builder setDrawable(int drawable) {
            step.drawable = drawable;
            return this;
        }

        public Builder setView(int layout) {
            step.view = layout;
            return this;
        }

        public Step build() {
            return step;
        }
    }
}
