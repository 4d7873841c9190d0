package com.pelvitia.controls.fragment;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.pelvitia.zleep.R;

/**
 * The switches of the settings screen, stored in the app's default preferences.
 */
public class FragmentSettings extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each preference in R.xml.settings saves under its own key in the default preferences.
        addPreferencesFromResource(R.xml.settings);
    }
}
