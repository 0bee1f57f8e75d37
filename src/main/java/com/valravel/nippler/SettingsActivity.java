/*
 * Preference screen built from the preferences XML. The tests expect exactly three check boxes on
 * it, each with a set default.
 */
package com.valravel.nippler;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Shows xml/preferences. ImageActivity reads the values in onResume.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
