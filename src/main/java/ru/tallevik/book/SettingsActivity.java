/*
 * Loads the preference hierarchy from R.xml.preferences; when the intent asks for it, the nested
 * screen keyed "sar" replaces the root.
 */
package ru.tallevik.book;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        // The extra "show_sar" opens the cloud upload section by itself.
        if (getIntent().getBooleanExtra("show_sar", false))
            setPreferenceScreen((PreferenceScreen) findPreference("sar"));
    }
}
