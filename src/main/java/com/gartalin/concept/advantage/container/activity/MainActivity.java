/*
 * Runs the container's main screen: a Cordova web view filling a RelativeLayout, loaded with a
 * start page chosen from the stored configuration. Lifecycle, intent, result and back events are
 * forwarded to Cordova. Kiosk builds that are not yet configured leave at once for the setup
 * wizard, which leaves appView null, and the lifecycle methods check for that. Two receivers keep
 * state in step: a system one tracks connectivity in isOffline, and a local one reacts to
 * cache-clear, logout and tenant-change broadcasts. URL decisions go to the app plug-in, page
 * progress is re-broadcast locally, and the kiosk timeout is reset on every user interaction.
 */
package com.gartalin.concept.advantage.container.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import app.auth.network.WakeupTask;
import app.container.ui.DialogController;
import app.container.ui.KioskTimeoutHandler;
import app.dialog.TenantDialog;
import app.dialog.WelcomeDialog;
import app.kiosk.settings.MainCallbackHandler;
import app.webview.WebViewController;
import app.webview.WebViewHandler;

import com.gartalin.concept.advantage.container.R;
import com.gartalin.concept.advantage.container.model.ConfigSettings;
import com.gartalin.concept.advantage.container.model.User;
import com.gartalin.concept.advantage.container.plugin.FSIConceptAdvantage;
import com.gartalin.concept.advantage.container.utils.NavUtils;
import com.gartalin.concept.advantage.container.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.engine.SystemWebChromeClient;
import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;

/**
 * The launcher: hosts the Cordova web view and the app's dialogs.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Set from the active network in onCreate, then updated by the connectivity receiver.
     */
    public boolean isOffline;
    /**
     * Set by showSettings; nothing in this class clears it.
     */
    public boolean isSettingsOpen;
    public DialogController dialogController;
    public KioskTimeoutHandler timeoutHandler;
    public RelativeLayout rootLayout;
    public Button tenantButton;
    public CordovaWebView appView;
    public CordovaInterfaceImpl cordovaInterface;

    public BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra counts as connected, so only an explicit no-connectivity broadcast
            // marks the activity offline.
            isOffline = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
        }
    };

    public BroadcastReceiver localReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter registered in onCreate lets only three actions through, so the final
            // branch handles the tenant-change action.
            if ("pref_key_clear_web_cache".equals(intent.getAction())) {
                getWebView().clearCache(true);
            } else if ("pref_key_kiosk_logout".equals(intent.getAction())) {
                try {
                    // The push token is URL-encoded before it goes into the LogOff query string
                    // built on the web view's base URL. UTF-8 is always supported, so the catch
                    // only logs.
                    getController().logoutAndNavigate(String.format("%sDashboard/LogOff?PushToken=%s",
                            WebViewHandler.getBaseUrl(), URLEncoder.encode(User.getInstance().getPushToken(), "UTF-8")));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            } else {
                // A tenant change recomputes the home URL as if the app were unconfigured, then
                // reloads it with the container headers.
                WebViewController.homeUrl = getStartUrl(false);
                loadUrlWithHeaders(WebViewController.homeUrl);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ConfigSettings settings = ConfigSettings.getInstance();
        // Returns before any view, receiver or web view exists, so appView stays null and later
        // lifecycle methods skip the Cordova work.
        if (settings.isKioskApp() && !settings.getConfigured()) {
            startActivity(new Intent(this, KioskSetupActivity.class));
            finish();
            return;
        }
        rootLayout = new RelativeLayout(this);
        setContentView(rootLayout);
        dialogController = new DialogController(this);
        timeoutHandler = new KioskTimeoutHandler(this);
        NetworkInfo network = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // Having no active network, or one that is not connected, counts as offline.
        isOffline = network == null || !network.isConnected();
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        IntentFilter localFilter = new IntentFilter("pref_key_clear_web_cache");
        localFilter.addAction("pref_key_kiosk_logout");
        localFilter.addAction(TenantDialog.tenantChangeAction);
        LocalBroadcastManager.getInstance(this).registerReceiver(localReceiver, localFilter);

        // Cordova: the plug-ins of res/xml/config.xml, FSIConceptAdvantage among them
        cordovaInterface = new CordovaInterfaceImpl(this);
        // The parsed config.xml supplies both the engine preferences and the plug-in list, so
        // parsing must happen before the engine is created and appView is initialised.
        // onCordovaInit then gives the interface the plug-in manager.
        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(this);
        appView = new CordovaWebViewImpl(CordovaWebViewImpl.createEngine(this, parser.getPreferences()));
        appView.init(cordovaInterface, parser.getPluginEntries(), parser.getPreferences());
        cordovaInterface.onCordovaInit(appView.getPluginManager());
        rootLayout.addView(appView.getView(), new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
        SystemWebViewEngine engine = (SystemWebViewEngine) appView.getEngine();
        // Every URL the page navigates to goes to the plug-in first. If the plug-in returns true,
        // the web view does not load that URL.
        getWebView().setWebViewClient(new SystemWebViewClient(engine) {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return getPlugin().onOverrideUrlLoading(request.getUrl().toString(), request);
            }
        });
        getWebView().setWebChromeClient(new SystemWebChromeClient(engine) {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);
                // Each progress change, from 0 to 100, is sent as a local ON_PAGE_PROGRESS
                // broadcast that carries the page URL.
                LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(new Intent("ON_PAGE_PROGRESS")
                        .putExtra("url", view.getUrl()).putExtra("progress", progress));
            }
        });

        // The welcome dialog is shown and the wakeup request started before the first page load
        // begins.
        dialogController.loggingFragment = new WelcomeDialog();
        dialogController.showFragment(dialogController.loggingFragment, null);
        new WakeupTask(new MainCallbackHandler(this)).execute();
        // Passing false makes the start page depend only on the SSO flag and the build type, not
        // on a finished configuration.
        WebViewController.homeUrl = getStartUrl(false);
        loadUrlWithHeaders(WebViewController.homeUrl);
    }

    public FSIConceptAdvantage getPlugin() {
        // Looked up by the plug-in's TAG among the entries Cordova loaded from config.xml.
        return (FSIConceptAdvantage) appView.getPluginManager().getPlugin(FSIConceptAdvantage.TAG);
    }

    public WebViewController getController() {
        // The controller is the plug-in's URL listener, cast to WebViewController.
        return (WebViewController) getPlugin().mUrlListener;
    }

    public WebView getWebView() {
        // Null while appView is null, as happens after the early return for unconfigured kiosks.
        return appView == null ? null : (WebView) appView.getView();
    }

    public RelativeLayout getRootLayout() {
        return rootLayout;
    }

    /**
     * The headers the app's own requests send, so the server knows it is in the container.
     */
    public void loadUrlWithHeaders(String url) {
        // The headers go with this one load request only; links the page follows later do not
        // carry them.
        Map<String, String> headers = new HashMap<>();
        headers.put("IS_APP_IN_A_WRAP", "true");
        headers.put("container-locale", User.getInstance().getLanguage());
        getWebView().loadUrl(url, headers);
    }

    /**
     * The start page: the server with SSO, the login page once a tenant is set, else the
     * configuration page.
     */
    public String getStartUrl(boolean configured) {
        ConfigSettings settings = ConfigSettings.getInstance();
        if (settings.getSSO() && (configured || settings.isGenericApp())) {
            return String.format("%s://%s/%s/", settings.getURLProtocol(), settings.getServerDomain(), settings.getTenant());
        }
        // Otherwise the bundled login page is chosen only when a tenant is stored and either
        // configured is true or the build is custom. A custom build with tenant T and configured
        // false gets login/index.html, while an empty tenant gets the plain index.html.
        boolean loginPage = (configured || settings.isCustomApp()) && settings.getTenant().length() > 0;
        return "file:///android_asset/www/en-GB/" + (loginPage ? "login/" : "") + "index.html";
    }

    public void setLanguage(String language) {
        User.getInstance().setLanguage(language);
    }

    public void refreshToolbar() {
        timeoutHandler.applyFullScreen();
    }

    public void setupCustomContainer() {
        // Adds the button at most once, and only when the build's tenant resource lists at least
        // one tenant.
        if (tenantButton != null || ConfigSettings.getInstance().getTenantMap().isEmpty()) {
            return;
        }
        tenantButton = new Button(this);
        tenantButton.setId(R.id.button_tenant_id);
        tenantButton.setText(R.string.tenant);
        // The button opens the tenant dialog. Because it is added after the web view, it sits over
        // the web view in the top end corner.
        tenantButton.setOnClickListener(v -> dialogController.showTenantDialog(true));
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.ALIGN_PARENT_END);
        rootLayout.addView(tenantButton, params);
    }

    public void removeCustomButton() {
        rootLayout.removeView(tenantButton);
        // Clearing the field lets setupCustomContainer add a new button later.
        tenantButton = null;
    }

    public void setupKioskContainer() {
        timeoutHandler.resetTimeout();
    }

    /**
     * Opens the settings screen, behind the kiosk PIN when one is set.
     */
    public void openKioskSettings() {
        String pin = ConfigSettings.getInstance().getKioskSettingPin();
        // An empty stored PIN, which is the default, opens settings with no prompt.
        if (pin.length() == 0) {
            showSettings();
            return;
        }
        final EditText pinEditText = new EditText(this);
        pinEditText.setHint(R.string.kiosk_set_pin_code);
        pinEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        new AlertDialog.Builder(this)
                .setTitle(R.string.kiosk_enter_pin_code)
                .setView(pinEditText)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    // The typed PIN must match the stored string exactly. A mismatch only shows a
                    // message, and Cancel does nothing.
                    if (pin.equals(pinEditText.getText().toString())) {
                        showSettings();
                    } else {
                        Utils.showDialog(this, getString(R.string.kiosk_pin_incorrect));
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    public void showSettings() {
        isSettingsOpen = true;
        NavUtils.goToSettingsActivity(this);
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // The handler is null when onCreate returned early for the setup wizard.
        if (timeoutHandler != null) {
            timeoutHandler.resetTimeout();
        }
    }

    @Override
    public void onBackPressed() {
        // The activity never handles Back itself; Cordova's plug-ins receive an onBackButton
        // message instead.
        appView.getPluginManager().postMessage("onBackButton", null);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        appView.onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        cordovaInterface.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (appView != null) {
            appView.handleStart();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (appView != null) {
            appView.handleResume(true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (appView != null) {
            appView.handlePause(true);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (appView != null) {
            appView.handleStop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receivers were registered only on the path that creates appView, so they are
        // unregistered only in that case.
        if (appView != null) {
            unregisterReceiver(connectivityReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(localReceiver);
            appView.handleDestroy();
        }
    }
}
