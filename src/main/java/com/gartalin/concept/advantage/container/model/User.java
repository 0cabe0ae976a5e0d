/*
 * Keeps the login credentials, the default kiosk credentials, the language and the push token in
 * the private "User" SharedPreferences file. One shared instance is made by init; getInstance and
 * deleteKey read that static field, so init must run first or they meet null. Every getter falls
 * back to a default when nothing is stored: an empty string, or "en-GB" for the language. Every
 * setter writes with apply.
 */
package com.gartalin.concept.advantage.container.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

/**
 * The stored user: the login credentials, the default kiosk user, the language and the push token.
 */
public class User {

    /**
     * Null until init runs; each later init call replaces it with a new wrapper over the same
     * preferences file.
     */
    public static User instance;

    public SharedPreferences preferences;

    public User(Context context) {
        this.preferences = context.getSharedPreferences("User", Context.MODE_PRIVATE);
    }

    public static void init(Context context) {
        instance = new User(context);
    }

    public static User getInstance() {
        return instance;
    }

    /**
     * Removes a stored entry.
     */
    public static void deleteKey(String key) {
        instance.preferences.edit().remove(key).apply();
    }

    /**
     * Any one marker in the build fingerprint, model or product string is enough to report an
     * emulator.
     */
    public static boolean isEmulator() {
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator")
                || Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for")
                || Build.PRODUCT.contains("sdk");
    }

    /**
     * Whether credentials are stored to log in with: the user's own or the default kiosk user.
     */
    public boolean isAutoLogin() {
        // && binds tighter than ||, so this is true when both own credentials are non-empty or
        // both kiosk ones are. Example: username "alice" with an empty password, plus a stored
        // kiosk pair, gives true through the second pair only.
        return getUsername().length() > 0 && getPassword().length() > 0
                || getDefaultKioskUsername().length() > 0 && getDefaultKioskPassword().length() > 0;
    }

    public void deleteUserData() {
        // Only the user's own pair goes; the default kiosk pair stays, so isAutoLogin can still be
        // true afterwards.
        preferences.edit().remove("username").remove("password").apply();
    }

    public String getUsername() {
        return preferences.getString("username", "");
    }

    public void setUsername(String username) {
        // apply updates the in-memory map at once and writes to disk in the background, so a
        // following get already sees the new value.
        preferences.edit().putString("username", username).apply();
    }

    public String getPassword() {
        return preferences.getString("password", "");
    }

    public void setPassword(String password) {
        preferences.edit().putString("password", password).apply();
    }

    public String getDefaultKioskUsername() {
        return preferences.getString("defaultKioskUsername", "");
    }

    public void setDefaultKioskUsername(String username) {
        preferences.edit().putString("defaultKioskUsername", username).apply();
    }

    public String getDefaultKioskPassword() {
        return preferences.getString("defaultKioskPassword", "");
    }

    public void setDefaultKioskPassword(String password) {
        preferences.edit().putString("defaultKioskPassword", password).apply();
    }

    public String getLanguage() {
        // With no stored value this reads "en-GB".
        return preferences.getString("language", "en-GB");
    }

    public void setLanguage(String language) {
        preferences.edit().putString("language", language).apply();
    }

    /**
     * No push service runs in this app, so the token stays empty.
     */
    public String getPushToken() {
        return preferences.getString("pushToken", "");
    }
}
