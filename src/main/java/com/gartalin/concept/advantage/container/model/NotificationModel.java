/*
 * Holds one flag for whether notifications vibrate, set in the constructor and read back through
 * the getter.
 */
package com.gartalin.concept.advantage.container.model;

public class NotificationModel {

    public boolean enableVibration;

    public NotificationModel(boolean enableVibration) {
        this.enableVibration = enableVibration;
    }

    public boolean isEnableVibration() {
        return enableVibration;
    }
}
