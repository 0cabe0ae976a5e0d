/*
 * Hosts the kiosk settings fragment as the activity's whole content.
 */
package com.gartalin.concept.advantage.container.activity;

import android.app.Activity;
import android.os.Bundle;

import app.kiosk.settings.KioskSettingsFragment;

/**
 * Shows the settings screen.
 */
public class SettingsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new KioskSettingsFragment())
                    .commit();
        }
    }
}
