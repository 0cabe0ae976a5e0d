/*
 * Cordova plugin that connects the web app to the hosting `MainActivity` and to a `ViewListener`
 * backed by `WebViewController`. JavaScript calls arrive through `execute`, WebView lifecycle
 * messages through `onMessage`, and URL decisions through `onOverrideUrlLoading` and the allow
 * hooks; all of these hand work to `mUrlListener` or the activity. `mUrlListener` is created in
 * `pluginInitialize`, and the other callbacks that dereference it assume that has already
 * happened. Page-progress broadcasts reach the listener only while the receiver is registered,
 * between `onStart` and `onStop`.
 */
package com.gartalin.concept.advantage.container.plugin;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import app.webview.ViewListener;
import app.webview.WebViewController;

import com.gartalin.concept.advantage.container.activity.MainActivity;
import com.gartalin.concept.advantage.container.model.ConfigSettings;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FSIConceptAdvantage extends CordovaPlugin {
    public static final String TAG = "FSIConceptAdvantage";

    public ViewListener mUrlListener;

    /**
     * Progress defaults to 0 when the broadcast carries no "progress" extra; the URL may be null
     * if the sender omitted it.
     */
    public BroadcastReceiver onPageLoadingReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
            String url = intent.getStringExtra("url");
            int progress = intent.getIntExtra("progress", 0);
            mUrlListener.onPageLoading(url, progress);
        }
    };

    /**
     * The cast throws ClassCastException if the plugin is hosted by any activity other than
     * `MainActivity`.
     */
    private MainActivity getActivity() {
        return (MainActivity) cordova.getActivity();
    }

    private WebView getWebView() {
        return (WebView) webView.getView();
    }

    @Override
    public void pluginInitialize() {
        super.pluginInitialize();
        // The receiver is registered here before `mUrlListener` exists; `onStart` later
        // unregisters and registers it again.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(onPageLoadingReceiver,
                new IntentFilter("ON_PAGE_PROGRESS"));

        mUrlListener = new WebViewController(this.getActivity(), this.getWebView());
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
          // Action names are compared exactly, so the JavaScript caller must send them spelled as
          // they appear here, including "backButonClicked".
          if (action.equals("changeLanguage")) {
              // `getString(0)` throws JSONException when no argument is passed, and that exception
              // propagates out of `execute`.
              final String language = args.getString(0);
              getActivity().setLanguage(language);
              callbackContext.success();
          }
          else if (action.equals("backButonClicked")) {
              // send the app to the background by showing the home screen
              Activity activity = getActivity();
              // Starting the HOME activity with NEW_TASK moves the app to the background without
              // finishing `MainActivity`.
              Intent intent = new Intent(Intent.ACTION_MAIN);
              intent.addCategory(Intent.CATEGORY_HOME);
              intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
              activity.startActivity(intent);
              callbackContext.success();
          }
          else if (action.equals("getLocationTypeAndId")) {

              final ConfigSettings configSettings = ConfigSettings.getInstance();
              final JSONObject result = new JSONObject();
              
              result.put("locationType", configSettings.getKioskLocationType());

              // A numeric sequence number is sent as a JSON number, otherwise as text; for example
              // "007" becomes 7, while "K12" fails parsing and is stored as "K12".
              try {
                  result.put("locationId", Integer.parseInt(configSettings.getKioskSequenceNo()));
              } catch (Exception e) {
                  result.put("locationId", configSettings.getKioskSequenceNo());
              }

              // The object is sent as a string, so the JavaScript side receives text it must
              // parse.
              callbackContext.success(result.toString());
          }
          else {
              // Returning false tells Cordova the action is unknown to this plugin.
              return false;
          }
        return true;
    }

     @Override
    public Object onMessage(String id, Object data) {
        // Offline state is read again on every message, so it reflects the activity's current
        // value.
        boolean networkAvailable = !getActivity().isOffline;

         // Only page starts are suppressed while offline; finish, error and back-button messages
         // are handled regardless.
         if ("onPageStarted".equals(id) && networkAvailable) {
            final String url = (String) data;
            
            mUrlListener.onPageStarted(url);
        }

        // On page finished
        if ("onPageFinished".equals(id)) {
            final String url = (String) data;
            mUrlListener.onPageFinished(url);

            // remove the WebView cookie store file
            Context context = this.getWebView().getContext();
            String packageName = context.getPackageName();
            // The cookie store path is built from the package name and deleted after every
            // finished page, so cookies do not remain on disk between pages.
            String cachePath = "/data/data/" + packageName + "/app_webview/Cookies";
            File file = new File(cachePath);
            if(file.getName().contains("Cookies")) {
                if(file.exists()){
                    file.delete();
                }
            }
        }
        else if ("onReceivedError".equals(id)) {
            final JSONObject result = (JSONObject) data;
            
            mUrlListener.onReceivedError(result);
        }

        else if ("onBackButton".equals(id)) {
            final String url = getWebView().getUrl();
            if (url != null && url.startsWith("file:///android_asset/www") && url.endsWith("index.html")) {
                if (!url.endsWith("login/index.html")) {
                    // send the app to the background by showing the home screen
                    Activity activity = getActivity();
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_HOME);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                } else {
                    getWebView().loadUrl(WebViewController.homeUrl);
                }
            }
            else {
                // let the web page handle the back button
                getWebView().getSettings().setJavaScriptEnabled(true);
                getWebView().loadUrl("javascript: var eventBack = new Event('devicebackbuttonclicked');");
                getWebView().loadUrl("javascript: document.dispatchEvent(eventBack);");

            }
        }
        // The superclass result is returned for every id, including those handled above.
        return super.onMessage(id, data);
    }

    /**
     * A null request yields a null method for the listener.
     */
    public boolean onOverrideUrlLoading(String url, WebResourceRequest request) {
        String method = null;
        if (request != null) {
            method = request.getMethod();
        }

        try {
            return mUrlListener.onOverrideUrlLoading(url, method);
        }
        catch (Exception e) {
            e.printStackTrace();
            // On any listener failure the method reports the URL as handled, so the WebView does
            // not load it itself.
            return true;
        }
    }

@Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // File and content access are re-enabled on each new intent whenever the WebView exists.
        if (this.getWebView() != null) {
             this.getWebView().getSettings().setAllowFileAccess(true);
             this.getWebView().getSettings().setAllowContentAccess(true);
        }

        // Another app can send these extras: only the app's own pages are loaded
        if (intent.hasExtra("DEEP_LINK") && isAppUrl(intent.getStringExtra("DEEP_LINK"))) {
            try {
                mUrlListener.onDeepLinkNavigation(intent.getStringExtra("DEEP_LINK"));
            }
            catch(Exception e) {
                this.getWebView().loadUrl(WebViewController.homeUrl);
            }
        }

        if (intent.hasExtra("RETURN_URL_STRING")) {
            String baseUrl = mUrlListener.getBaseUrl();
            try {
                String returnUrl = new URI(baseUrl).resolve(new URI(intent.getStringExtra("RETURN_URL_STRING"))).normalize().toString();
                if (returnUrl.startsWith(baseUrl)) { // a page inside the base URL
                    this.getWebView().loadUrl(returnUrl);
                }
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onPause(boolean multitasking) {
        super.onPause(multitasking);
    }

    @Override
    public void onStart(){
        super.onStart();
        // pluginInitialize registered it already at the first start
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(onPageLoadingReceiver);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(onPageLoadingReceiver,
                new IntentFilter("ON_PAGE_PROGRESS"));
    }

    @Override
    public void onStop() {
        super.onStop();
       // This balances the registration made in `onStart`, so no progress broadcasts reach the
       // listener while the activity is stopped.
       LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(onPageLoadingReceiver);
    }

    @Override
    public Boolean shouldAllowRequest(String url) {
        // Returning null instead of false gives no opinion, leaving the decision to other plugins
        // or Cordova's default policy.
        if (isAppUrl(url)) {
            return true;
        }
        return null;
    }

    @Override
    public Boolean shouldAllowBridgeAccess(String url) {
        if (isAppUrl(url)) {
            return true;
        }
        return null;
    }

    /**
     * A URL counts as the app's own when it is a bundled asset or shares an origin with the
     * listener's base URL or `homeUrl`. `String.valueOf` turns a null reference into "null", which
     * has no scheme, so the comparison is false.
     */
    private boolean isAppUrl(String url) {
        if (url == null) {
            return false;
        }
        if (url.startsWith("file:///android_asset/")) {
            return true;
        }
        if (mUrlListener != null && sameOrigin(url, String.valueOf(mUrlListener.getBaseUrl()))) {
            return true;
        }
        return sameOrigin(url, String.valueOf(WebViewController.homeUrl));
    }

    private static boolean sameOrigin(String url, String reference) {
        Uri target = Uri.parse(url);
        Uri base = Uri.parse(reference);
        if (target.getScheme() == null || target.getHost() == null
                || base.getScheme() == null || base.getHost() == null) {
            return false;
        }
        return target.getScheme().equalsIgnoreCase(base.getScheme())
                && target.getHost().equalsIgnoreCase(base.getHost())
                && target.getPort() == base.getPort();
    }
}
