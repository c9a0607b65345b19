/*
 * onCreate builds the pager and the four buttons. addFragment and the set*Text methods reach those
 * buttons, so they must be called only after super.onCreate, and isRTL must be set before it
 * because the button row's direction is read there. Each added step rebuilds every page, because
 * getItemPosition returns POSITION_NONE.
 */
package com.hololo.tutorial.library;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * Small working replacement for the tutorial library's activity, which no registry here serves: a
 * pager of the added steps with previous, next, finish and cancel buttons. Right-to-left tutorials
 * run from the last page to the first.
 */
public abstract class TutorialActivity extends AppCompatActivity {
    protected boolean isRTL;
    protected ViewPager pager;
    protected List<Step> steps = new ArrayList<>();
    private Button prev, next, finish, cancel;

    private final PagerAdapter adapter = new PagerAdapter() {
        @Override
        public int getCount() {
            return steps.size();
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            View page = steps.get(position).createPage(TutorialActivity.this);
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // Steps may be inserted before the current page, so every page is rebuilt.
            return POSITION_NONE;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        pager = new ViewPager(this);
        pager.setId(View.generateViewId());
        pager.setAdapter(adapter);
        root.addView(pager, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout buttons = new LinearLayout(this);
        buttons.setLayoutDirection(isRTL ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        cancel = addButton(buttons, 0);
        prev = addButton(buttons, -1);
        next = addButton(buttons, 1);
        finish = addButton(buttons, 0);
        root.addView(buttons);
        setContentView(root);

        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateButtons();
                currentFragmentPosition(position);
            }
        });
        updateButtons();
    }

    /**
     * A button that moves the pager by step pages in reading order, or finishes the tutorial when
     * step is 0.
     */
    private Button addButton(LinearLayout row, final int step) {
        Button button = new Button(this);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (step == 0) {
                    finish();
                    return;
                }
                pager.setCurrentItem(pager.getCurrentItem() + (isRTL ? -step : step));
            }
        });
        row.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        return button;
    }

    private void updateButtons() {
        int last = steps.size() - 1;
        int position = pager.getCurrentItem();
        boolean atStart = position == (isRTL ? last : 0);
        boolean atEnd = position == (isRTL ? 0 : last);
        prev.setVisibility(atStart ? View.INVISIBLE : View.VISIBLE);
        next.setVisibility(atEnd ? View.GONE : View.VISIBLE);
        finish.setVisibility(atEnd ? View.VISIBLE : View.GONE);
        cancel.setVisibility(atEnd ? View.INVISIBLE : View.VISIBLE);
    }

    public void addFragment(Step step) {
        steps.add(step);
        adapter.notifyDataSetChanged();
        updateButtons();
    }

    public void addFragment(Step step, int position) {
        steps.add(position, step);
        adapter.notifyDataSetChanged();
        updateButtons();
    }

    public void setPrevText(String text) {
        prev.setText(text);
    }

    public void setNextText(String text) {
        next.setText(text);
    }

    public void setFinishText(String text) {
        finish.setText(text);
    }

    public void setCancelText(String text) {
        cancel.setText(text);
    }

    public abstract void currentFragmentPosition(int position);
}
