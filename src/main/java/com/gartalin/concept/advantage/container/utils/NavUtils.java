/*
 * Starts SettingsActivity from the given activity with an explicit intent, leaving that activity
 * running.
 */
package com.gartalin.concept.advantage.container.utils;

import android.app.Activity;
import android.content.Intent;

import com.gartalin.concept.advantage.container.activity.SettingsActivity;

public class NavUtils {

    public static void goToSettingsActivity(Activity activity) {
        activity.startActivity(new Intent(activity, SettingsActivity.class));
    }
}
