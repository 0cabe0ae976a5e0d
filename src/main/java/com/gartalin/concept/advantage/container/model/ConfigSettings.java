/*
 * Holds the container's configuration as a process-wide singleton over a private SharedPreferences
 * file. It also reads fixed values from resources: the environment list, tenant names and codes,
 * and the build's container type. Each getter reads its key with a fixed default, and each setter
 * writes one key with apply, so the next read sees the new value at once while the disk write
 * happens later. init must run before getInstance or KioskEnvironments is used.
 */
package com.gartalin.concept.advantage.container.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.gartalin.concept.advantage.container.R;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The stored configuration of the container: server, tenant, kiosk values and the build's
 * container type.
 */
public class ConfigSettings {

    /**
     * Null until init runs. Calling init again replaces it with a fresh object over the same
     * preferences file.
     */
    public static ConfigSettings instance;

    public Context context;
    public SharedPreferences preferences;

    public ConfigSettings(Context context) {
        this.context = context;
        this.preferences = context.getSharedPreferences("ConfigSettings", Context.MODE_PRIVATE);
    }

    public static void init(Context context) {
        instance = new ConfigSettings(context);
    }

    public static ConfigSettings getInstance() {
        return instance;
    }

    public static String[] KioskEnvironments() {
        // Static, but it reads through the singleton's context, so init must run first.
        return instance.context.getResources().getStringArray(R.array.kiosk_environments);
    }

    public Map<String, String> getTenantMap() {
        String[] names = context.getResources().getStringArray(R.array.tenant_names);
        String[] codes = context.getResources().getStringArray(R.array.tenant_codes);
        Map<String, String> tenants = new LinkedHashMap<>();
        // Names and codes pair by index, so the codes array must be at least as long as the names
        // array. The LinkedHashMap keeps the resource order, and a repeated name keeps its first
        // position but takes the later code.
        for (int i = 0; i < names.length; i++) {
            tenants.put(names[i], codes[i]);
        }
        return tenants;
    }

    public String getContainerType() {
        // Fixed for each build by a string resource rather than stored in preferences, so
        // clearPreferences does not change it.
        return context.getString(R.string.ContainerType);
    }

    public boolean isKioskApp() {
        // These are exact, case-sensitive matches; any other value makes all four checks false.
        return "kiosk".equals(getContainerType());
    }

    public boolean isCustomApp() {
        return "custom".equals(getContainerType());
    }

    public boolean isGenericApp() {
        return "generic".equals(getContainerType());
    }

    public boolean isUniversalApp() {
        return "universal".equals(getContainerType());
    }

    public void clearPreferences() {
        // Removes every key, so each getter then returns its default, including false for
        // configured.
        preferences.edit().clear().apply();
    }

    public String getServerDomain() {
        return preferences.getString("serverDomain", "");
    }

    public void setServerDomain(String serverDomain) {
        preferences.edit().putString("serverDomain", serverDomain).apply();
    }

    public String getTenant() {
        return preferences.getString("tenant", "");
    }

    public void setTenant(String tenant) {
        preferences.edit().putString("tenant", tenant).apply();
    }

    public String getWebApp() {
        return preferences.getString("webApp", "");
    }

    public void setWebApp(String webApp) {
        preferences.edit().putString("webApp", webApp).apply();
    }

    public String getRoute() {
        return preferences.getString("route", "");
    }

    public void setRoute(String route) {
        preferences.edit().putString("route", route).apply();
    }

    public String getURLProtocol() {
        // Defaults to https when no protocol has been stored.
        return preferences.getString("urlProtocol", "https");
    }

    public void setURLProtocol(String urlProtocol) {
        preferences.edit().putString("urlProtocol", urlProtocol).apply();
    }

    public boolean getSSO() {
        return preferences.getBoolean("sso", false);
    }

    public void setSSO(boolean sso) {
        preferences.edit().putBoolean("sso", sso).apply();
    }

    public String getIndexPage() {
        // Unlike most string getters here, this one and the two kiosk location getters default to
        // null rather than an empty string.
        return preferences.getString("indexPage", null);
    }

    public void setIndexPage(String indexPage) {
        preferences.edit().putString("indexPage", indexPage).apply();
    }

    public boolean getConfigured() {
        return preferences.getBoolean("configured", false);
    }

    public void setConfigured(boolean configured) {
        preferences.edit().putBoolean("configured", configured).apply();
    }

    /**
     * The kiosk inactivity timeout in milliseconds.
     */
    public long getKioskTimeout() {
        // The default is 5 * 60 * 1000 = 300000 ms, which is five minutes.
        return preferences.getLong("kioskTimeout", 5 * 60 * 1000);
    }

    public void setKioskTimeout(long timeout) {
        preferences.edit().putLong("kioskTimeout", timeout).apply();
    }

    public String getKioskLocationType() {
        return preferences.getString("kioskLocationType", null);
    }

    public void setKioskLocationType(String locationType) {
        preferences.edit().putString("kioskLocationType", locationType).apply();
    }

    public String getKioskSequenceNo() {
        return preferences.getString("kioskSequenceNo", null);
    }

    public void setKioskSequenceNo(String sequenceNo) {
        preferences.edit().putString("kioskSequenceNo", sequenceNo).apply();
    }

    public boolean getKioskAutoLogin() {
        return preferences.getBoolean("kioskAutoLogin", false);
    }

    public void setKioskAutoLogin(boolean autoLogin) {
        preferences.edit().putBoolean("kioskAutoLogin", autoLogin).apply();
    }

    public boolean getKioskAutoLogOut() {
        return preferences.getBoolean("kioskAutoLogOut", false);
    }

    public void setKioskAutoLogOut(boolean autoLogOut) {
        preferences.edit().putBoolean("kioskAutoLogOut", autoLogOut).apply();
    }

    public boolean getKioskAutoLoggedInSettings() {
        return preferences.getBoolean("kioskAutoLoggedInSettings", false);
    }

    public void setKioskAutoLoggedInSettings(boolean autoLoggedInSettings) {
        preferences.edit().putBoolean("kioskAutoLoggedInSettings", autoLoggedInSettings).apply();
    }

    public String getKioskSettingPin() {
        // Empty by default, which openKioskSettings in MainActivity treats as having no PIN.
        return preferences.getString("kioskSettingPin", "");
    }

    public void setKioskSettingPin(String pin) {
        preferences.edit().putString("kioskSettingPin", pin).apply();
    }

    public String getTempServerDomain() {
        // Kept under separate keys from serverDomain and tenant, so setting these leaves the live
        // values unchanged.
        return preferences.getString("tempServerDomain", "");
    }

    public void setTempServerDomain(String serverDomain) {
        preferences.edit().putString("tempServerDomain", serverDomain).apply();
    }

    public String getTempTenant() {
        return preferences.getString("tempTenant", "");
    }

    public void setTempTenant(String tenant) {
        preferences.edit().putString("tempTenant", tenant).apply();
    }
}
