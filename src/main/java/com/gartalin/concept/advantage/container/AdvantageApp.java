/*
 * Sets up process-wide state when the app starts: the configuration and user singletons, an
 * activity counter, and notification channels. The counter goes up on each activity start and down
 * on each stop, so other code can ask through getCurrentActivityState whether any screen is
 * visible. The remaining lifecycle callbacks do nothing.
 */
package com.gartalin.concept.advantage.container;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import app.notify.channel.NotificationChannelHelper;

import com.gartalin.concept.advantage.container.model.ConfigSettings;
import com.gartalin.concept.advantage.container.model.NotificationModel;
import com.gartalin.concept.advantage.container.model.User;

public class AdvantageApp extends Application implements Application.ActivityLifecycleCallbacks {

    /**
     * Whether any of the app's activities is started.
     */
    public static class ActivityState {
        /**
         * Counts activities that are started but not yet stopped. When switching from A to B, B
         * starts before A stops, so the count goes 1, 2, 1 and never reads zero during the switch.
         */
        public int startedActivities;

        public boolean isBackground() {
            return startedActivities == 0;
        }
    }

    public ActivityState activityState = new ActivityState();

    @Override
    public void onCreate() {
        super.onCreate();
        // Both singletons are built here, before any activity runs, because their getInstance
        // methods return whatever init stored.
        ConfigSettings.init(this);
        User.init(this);
        registerActivityLifecycleCallbacks(this);
        // Notification channels exist only from API 26. Two are created here through the helper
        // with different arguments.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            new NotificationChannelHelper(this).createChannel(notificationManager, true);
            new NotificationChannelHelper(this, new NotificationModel(true)).createChannel(notificationManager, false);
        }
    }

    public ActivityState getCurrentActivityState() {
        return activityState;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        activityState.startedActivities++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        activityState.startedActivities--;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
