/*
 * Runs the first-launch tutorial as four image steps on a TutorialActivity. When the language
 * preference is Hebrew ("iw" or "he"), it uses the right-to-left image set, inserts each step at
 * the front and opens the pager on the last step so paging runs right to left. Otherwise it uses
 * the left-to-right set in its natural order. Destroying the activity records in shared
 * preferences that onboarding was completed.
 */
package com.dravatra.eraser;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;

import androidx.preference.PreferenceManager;

import com.hololo.tutorial.library.Step;
import com.hololo.tutorial.library.TutorialActivity;

import java.util.ArrayList;
import java.util.Locale;

public class OnBoarding extends TutorialActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The device's default language is applied before the preference is read. Java reports
        // Hebrew as "iw", so both codes are checked.
        navBarActivity.setLanguage(this, Locale.getDefault().getLanguage());
        if (navBarActivity.getLanguagePreference(OnBoarding.this).equals("iw")
                || navBarActivity.getLanguagePreference(OnBoarding.this).equals("he"))
        {
            // isRTL is settled before super.onCreate, ahead of the library's own setup.
            isRTL = true;
        }
        else
        {
            isRTL = false;
        }

        super.onCreate(savedInstanceState);

        ArrayList<Integer> drawables = new ArrayList<>();
        if (isRTL)
        {
            drawables.add(R.drawable.guide1);
            drawables.add(R.drawable.guide3);
            drawables.add(R.drawable.guide5);
            drawables.add(R.drawable.guide7);
        }
        else
        {
            drawables.add(R.drawable.guide2);
            drawables.add(R.drawable.guide4);
            drawables.add(R.drawable.guide6);
            drawables.add(R.drawable.guide8);
        }

        setPrevText(getResources().getString(R.string.tutorial_back));
        setNextText(getResources().getString(R.string.tutorial_next));
        setFinishText(getResources().getString(R.string.tutorial_finish));
        setCancelText(getResources().getString(R.string.tutorial_cancel));

        for (int drawable : drawables)
        {
            Step step = new Step.Builder().setBackgroundColor(Color.parseColor("#808080"))
                    .setDrawable(drawable).setView(R.layout.onboarding_layout).build();
            if (isRTL)
            {
                // Inserting at index 0 reverses the order: guide1, 3, 5, 7 become 7, 5, 3, 1, so
                // the last position holds guide1.
                this.addFragment(step,0);
            }
            else
            {
                this.addFragment(step);
            }

        }

        if (isRTL) {
            // Opening on the last index shows guide1 first, and the user pages backwards toward
            // guide7.
            this.pager.setCurrentItem(this.steps.size() - 1);
        }
        

    }

    @Override
    protected void onDestroy() {
        // onDestroy runs however the activity ends, including finish, cancel or destruction for a
        // configuration change, and every one of these marks onboarding as completed.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
        editor.putBoolean(CONSTS.COMPLETED_ONBOARDING_PREF_NAME, true);
        editor.apply();
        super.onDestroy();
    }

    @Override
    public void currentFragmentPosition(int position) {



    }
}
