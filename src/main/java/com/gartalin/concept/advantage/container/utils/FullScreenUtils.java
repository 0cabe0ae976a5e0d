/*
 * Sets the activity's decor view system UI visibility from one of three fixed flag sets. setFlags
 * replaces the whole visibility value, so each mode call clears whatever an earlier one set rather
 * than adding to it.
 */
package com.gartalin.concept.advantage.container.utils;

import android.app.Activity;
import android.os.Build;
import android.view.View;

/**
 * Hides or shows the status and navigation bars through the system UI flags.
 */
public class FullScreenUtils {

    public Activity activity;

    public FullScreenUtils(Activity activity) {
        this.activity = activity;
    }

    public boolean isImmersiveModeSupported() {
        // immersiveMode relies on the sticky immersive flag, which needs API 19 (KitKat) or later.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public void immersiveMode() {
        // In sticky immersive mode a swipe shows the bars only briefly. The layout flags let
        // content lay out under the bars with stable insets.
        setFlags(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    public void leanMode() {
        // Without an immersive flag, the first touch brings the navigation bar back and clears
        // these flags.
        setFlags(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    public void showSystemUI() {
        // SYSTEM_UI_FLAG_VISIBLE is 0, so every hiding flag is cleared.
        setFlags(View.SYSTEM_UI_FLAG_VISIBLE);
    }

    public void setFlags(int flags) {
        activity.getWindow().getDecorView().setSystemUiVisibility(flags);
    }
}
