/*
 * Runs the kiosk inactivity timer and applies the full-screen system UI mode. resetTimeout reposts
 * this Runnable on timeoutHandler after a delay chosen from the current page. run then shows an
 * inactivity alert and schedules a check 20 seconds later. That check logs the user out if the
 * alert is still open or the page is the bundled login page. Answering the alert restarts the
 * timer, and outside kiosk mode both resetTimeout and run return early.
 */
package app.container.ui;

import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import app.webview.WebViewController;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.gartalin.concept.advantage.container.R;
import com.gartalin.concept.advantage.container.activity.MainActivity;
import com.gartalin.concept.advantage.container.model.ConfigSettings;
import com.gartalin.concept.advantage.container.model.User;
import com.gartalin.concept.advantage.container.utils.FullScreenUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class KioskTimeoutHandler implements Runnable {
    public MainActivity activity;
    public SharedPreferences preferences;
    public Handler mainHandler;
    public Handler timeoutHandler;
    /**
     * Read by the delayed logout check. resetTimeout sets it to true on every call, and the check
     * sets it back to true after each run.
     */
    public boolean timeoutArmed = true;


    public KioskTimeoutHandler(MainActivity activity) {
        this.activity = activity;
        preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        mainHandler = new Handler();
        timeoutHandler = new Handler();
    }

    public void applyFullScreen() {

        ConfigSettings settings = ConfigSettings.getInstance();

        // Kiosk mode always hides the status bar. Otherwise the preference decides, defaulting to
        // false, with immersive mode where supported and lean mode elsewhere.
        boolean hideStatusBarOption = settings.isKioskApp() || preferences.getBoolean("pref_key_hide_status_bar", false);
        FullScreenUtils fullScreenUtils = new FullScreenUtils(activity);

        if (hideStatusBarOption) {
            if (fullScreenUtils.isImmersiveModeSupported()) {
                fullScreenUtils.immersiveMode();
            } else {
                fullScreenUtils.leanMode();
            }
        } else {
            fullScreenUtils.showSystemUI();
        }
    }

    public void resetTimeout() {
        ConfigSettings settings = ConfigSettings.getInstance();

        // This is set before the kiosk check, so it also happens outside kiosk mode.
        timeoutArmed = true;

        if (!settings.isKioskApp()) {
            return;
        }

        final WebView webView = this.activity.getWebView();
        // getUrl is null before the first load: the timer starts once a page is there.
        if (webView == null || webView.getUrl() == null) {
            return;
        }

        String url = webView.getUrl();

        final long timeout;

        if (url.startsWith("file:///android_asset") && url.endsWith("login/index.html"))
            timeout = 60 * 1000;// a minute
        else
            timeout = settings.getKioskTimeout();// in milliseconds

        // Pending callbacks are removed first so that only one timer waits, and each reset
        // restarts the countdown.
        timeoutHandler.removeCallbacksAndMessages(null);
        timeoutHandler.postDelayed(this, timeout);
    }

    @Override
    public void run() {

        ConfigSettings settings = ConfigSettings.getInstance();

        if (!settings.isKioskApp())
            return;

        final ConfigSettings config = ConfigSettings.getInstance();
        final WebView webView = this.activity.getWebView();

        // resetTimeout posts this only for a web view with a URL.
        final String url = webView.getUrl();

        // Pages ending in "/index.html" other than the login page end the run without an alert and
        // without rescheduling. Example: ".../home/index.html" returns here and
        // ".../login/index.html" continues.
        if (!url.endsWith("login/index.html") && url.endsWith("/index.html")) {
            return;
        }


        SweetAlertDialog alert = new SweetAlertDialog(this.activity, SweetAlertDialog.CUSTOM_IMAGE_TYPE)
                .setTitleText(this.activity.getString(R.string.kiosk_inactive_user))
                .setContentText(this.activity.getString(R.string.kiosk_inactive_logout))
                .setConfirmClickListener(sDialog -> {
                    timeoutArmed = false;
                    resetTimeout();
                    sDialog.dismissWithAnimation();
                })
                .setCancelClickListener((dialog) -> {
                    timeoutArmed = false;
                    resetTimeout();
                    dialog.dismissWithAnimation();
                })
                .setCustomImage(R.drawable.info_icon)
                .setConfirmText(this.activity.getString(R.string.dialog_ok));

        alert.setCanceledOnTouchOutside(true);

        alert.setCancelable(true);

        // On the login page the alert is never shown and the timer is restarted instead. The
        // delayed check below still logs out when that page is the bundled asset.
        if (!url.endsWith("login/index.html")){
            alert.setCancelable(true);

            alert.setOnCancelListener(dialogInterface -> {
                timeoutArmed = false;
                resetTimeout();
            });
            alert.show();
        } else {
            // the dialog is not shown, so we arm it again
            timeoutArmed = true;
            resetTimeout();
        }


        // This check is scheduled on both paths, whether or not the alert was shown.
        new Handler().postDelayed(new Runnable() {
                                                 @Override
                                                 public void run() {
                                                     // If the session is still active after 20 seconds logout is automaticaly
                                                     if (timeoutArmed && (alert.isShowing() ||
                                                             (url.startsWith("file:///android_asset") && url.endsWith("login/index.html")))) {
                                                         resetTimeout();

                                                         if (alert.isShowing())
                                                             alert.cancel();

                                                         try {
                                                             // Exceptions from deleting user data are discarded,
                                                             // so the logoff request is still sent.
                                                             User.getInstance().deleteUserData();
                                                         } catch (Exception ex) {
                                                             ex.getLocalizedMessage();
                                                         }

                                                         String logOffUrl = config.getURLProtocol() + "://" + config.getServerDomain() + "/" + config.getTenant()  + "/Dashboard/LogOff";
                                                         String finalUrl = logOffUrl;
                                                         try {
                                                             finalUrl = String.format("%s?PushToken=%s", logOffUrl, URLEncoder.encode(User.getInstance().getPushToken(), "UTF-8"));
                                                         } catch (UnsupportedEncodingException e) {
                                                             e.printStackTrace();
                                                         }
                                                         config.setKioskAutoLogOut(true);
                                                         // With SSO, cookies are cleared before the logoff
                                                         // load, and the home URL is loaded right after it.
                                                         if (config.getSSO()) {
                                                             WebViewController.clearCookies(webView.getContext());
                                                         }
                                                         webView.loadUrl(finalUrl);
                                                         if (config.getSSO()) {
                                                             webView.loadUrl(WebViewController.homeUrl);
                                                         }
                                                     }
                                                     timeoutArmed = true;
                                                 }
                                             },
                // Timeout countdown
                20000);
    }
}
