/*
 * Fills a preference screen from the settings_pref XML resource, which by default stores values in
 * the default shared preferences.
 */
package com.dravatra.eraser;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

public class SettingsFragment extends PreferenceFragmentCompat {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.settings_pref);
    }
}
