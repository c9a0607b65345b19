/*
 * Shows the settings screen and applies each preference change as it happens. onCreate applies the
 * saved language before inflating the layout, then registers the activity as a listener on the
 * default shared preferences, and onDestroy unregisters it. Watcher toggles are copied into the
 * static preferences array and passed to the observer service, which turns the matching folder
 * observers on or off. A language change rebuilds this screen, and silent mode only sets a static
 * flag on the service.
 */
package com.dravatra.eraser;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;

public class SettingsActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Indexed 0 downloads, 1 contacts, 2 camera, 3 whatsapp, as in onSharedPreferenceChanged.
     * Every entry starts true, the same default the getBoolean calls use.
     */
    public static boolean []preferences = {true, true, true, true};

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    public void onCreate(Bundle save){
        super.onCreate(save);
        //obtain current language pref
        String currentLanguage = navBarActivity.getLanguagePreference(this);
        //set language before displaying elements
        navBarActivity.setLanguage(SettingsActivity.this, currentLanguage);
        setContentView(R.layout.settings_layout);
        // Replaces the default handler for every thread of the process, not only for this screen.
        Thread.setDefaultUncaughtExceptionHandler(new CustomizedExceptionHandler(Environment.getExternalStorageDirectory().getPath()));

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);
        setTitle(getResources().getString(R.string.settings_title));
        navBarActivity.setLayoutDirectionAccordingToLocale(findViewById(R.id.rootView), currentLanguage);
        setupSharedPreferences();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home)
            NavUtils.navigateUpFromSameTask(SettingsActivity.this);
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Navigates up to the parent first, and then the default back handling also runs.
        NavUtils.navigateUpFromSameTask(SettingsActivity.this);
        super.onBackPressed();
    }

    private void setupSharedPreferences() {
        // Get the default shared preferences
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        // Register the listener
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * A finished screen, such as the one a language change replaces, stops receiving changes.
     */
    @Override
    protected void onDestroy() {
        PreferenceManager.getDefaultSharedPreferences(getBaseContext()).unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    /**
     * Each handled key re-reads its value from the preferences passed in. Keys not listed here are
     * ignored.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Apply the changed preference
        if (key.equals("whatsapp")) {
            preferences[3] = sharedPreferences.getBoolean("whatsapp", true);
            FileSystemObserverService.getReference(getBaseContext()).updateObserverStates(preferences[3], "WhatsApp");
        } else if (key.equals("downloads")){
            preferences[0] = sharedPreferences.getBoolean("downloads", true);
            FileSystemObserverService.getReference(getBaseContext()).updateObserverStates(preferences[0], "Download");
        } else if (key.equals("contacts")){
            preferences[1] = sharedPreferences.getBoolean("contacts", true);
            FileSystemObserverService.getReference(getBaseContext()).updateObserverStates(preferences[1], "contacts");
        } else if (key.equals("camera")){
            preferences[2] = sharedPreferences.getBoolean("camera", true);
            FileSystemObserverService.getReference(getBaseContext()).updateObserverStates(preferences[2], "Camera");
            // One camera toggle controls two observers, Camera and Screenshots.
            FileSystemObserverService.getReference(getBaseContext()).updateObserverStates(preferences[2], "Screenshots");
        } else if (key.equals("language")){
            // The screen is rebuilt by starting a fresh instance and finishing this one, because
            // onCreate applies the language only before the layout is inflated. shouldRestart is
            // left set on navBarActivity.
            navBarActivity.setLanguage(SettingsActivity.this, sharedPreferences.getString("language", navBarActivity.defLocale));
            navBarActivity.shouldRestart = true;
            startActivity(new Intent(SettingsActivity.this, SettingsActivity.class));
            finish();
            return;
        } else if (key.equals("silentmode")){
            // bulkDating reads this flag and logs new files to history instead of prompting.
            FileSystemObserverService.is_in_silent_mode = sharedPreferences.getBoolean("silentmode", false);
            return;
        }
    }
}
