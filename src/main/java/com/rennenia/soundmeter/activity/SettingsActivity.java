/*
 * Hosts the app preferences in a fragment and applies the keep-screen-on setting to the window.
 * onCreate first rewrites an app_theme value stored as an int into a string, then replaces the
 * content view with SettingsFragment. The fragment inflates app_preferences and wires
 * keep_screen_on so the window flag changes at once. It also shows or hides the alarm and chart
 * preferences based on premium state and on the overlevel_type value.
 */
package com.rennenia.soundmeter.activity;

import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import com.rennenia.soundmeter.R;

import common.AppPrefsUtil;

public class SettingsActivity extends AppCompatActivity {

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionBar();
        SharedPreferences prefs = AppPrefsUtil.getPreferences(this);
        try {
            // getInt throws ClassCastException when the value is already a string, so the catch
            // means no conversion is needed; a missing key reads as 0 and is stored as "0".
            int themeId = prefs.getInt("app_theme", 0);
            // commit writes at once, so the string form is stored before the fragment below is
            // created.
            prefs.edit().remove("app_theme").putString("app_theme", "" + themeId).commit();
        } catch (ClassCastException cce) {
            // no need to update        
        }
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
        
        getSupportActionBar().setTitle(getString(R.string.text_settings_title));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on each resume, so the window matches the stored setting even after another
        // screen changed it.
        if (AppPrefsUtil.getPreferences(this).getBoolean("keep_screen_on", false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class SettingsFragment extends PreferenceFragmentCompat {

        private SharedPreferences prefs;
        private PreferenceScreen prefScreen;
        private PreferenceCategory alarmCategory;
        private PreferenceCategory chartCategory;
        private Preference overlevelNotifType;
        private Preference overlevelTriggerValue;
        private Preference overlevelAvgDuration;
        private Preference chartLength;

        /**
         * Left empty because the preferences are added in onCreate instead.
         */
        @Override
        public void onCreatePreferences(Bundle bundle, String s) {

        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.app_preferences);
            this.setHasOptionsMenu(true);
            this.prefs = AppPrefsUtil.getPreferences(this.getContext());
            this.findPreference("keep_screen_on").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The new value is applied to the window right away, and returning true lets
                    // the preference store it.
                    boolean on = (Boolean)newValue;
                    setKeepScreenOn(on);
                    return true;
                }
            });
            // These references are kept so that preferences removed from a category can be added
            // back later by updateOverlevelVisibility.
            this.prefScreen = this.findPreference("prefsScreen");
            this.alarmCategory = this.findPreference("alarm_cathegory");
            this.chartCategory = this.findPreference("chart_cathegory");
            this.overlevelNotifType = this.findPreference("overlevel_notif_type");
            this.overlevelTriggerValue = this.findPreference("overlevel_trigger_value");
            this.overlevelAvgDuration = this.findPreference("overlevel_avg_duration");
            this.chartLength = this.findPreference("chart_length");
            this.findPreference("overlevel_type").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    updateOverlevelVisibility((String)newValue);
                    return true;
                }
            });
            // Sets the first visibility from the stored value, which defaults to "0" and shows no
            // overlevel options.
            this.updateOverlevelVisibility(this.prefs.getString("overlevel_type", "0"));
        }

        /**
         * With premium, all three overlevel preferences are removed and then added back by value:
         * "0" none, "1" the type and trigger, "2" those plus the averaging duration, and any other
         * value none. Without premium, the chart and alarm categories are removed from the screen.
         */
        private void updateOverlevelVisibility(String value) {
            if(hasPremium()){
                alarmCategory.removePreference(overlevelNotifType);
                alarmCategory.removePreference(overlevelTriggerValue);
                alarmCategory.removePreference(overlevelAvgDuration);
                switch(value) {
                    case "0":
                        break;
                    case "1":
                        alarmCategory.addPreference(overlevelNotifType);
                        alarmCategory.addPreference(overlevelTriggerValue);
                        break;
                    case "2":
                        alarmCategory.addPreference(overlevelNotifType);
                        alarmCategory.addPreference(overlevelTriggerValue);
                        alarmCategory.addPreference(overlevelAvgDuration);
                        break;
                }
            }else{
                prefScreen.removePreference(chartCategory);
                prefScreen.removePreference(alarmCategory);
            }
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            if (item.getItemId() == android.R.id.home) {
                // The action bar up arrow behaves like the back button.
                getActivity().onBackPressed();
                return true;
            }
            return super.onOptionsItemSelected(item);
        }

        private void setKeepScreenOn(boolean on) {
            if (on) {
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }

        boolean hasPremium() {
            // Reads premium state on each call, so every visibility update uses the current value.
            return AppPrefsUtil.isPremium(getContext());
        }
    }

}
