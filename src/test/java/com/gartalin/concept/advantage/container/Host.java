package com.gartalin.concept.advantage.container;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.container.ui.WebViewState;
import app.webview.WebViewController;

import com.gartalin.concept.advantage.container.activity.MainActivity;
import com.gartalin.concept.advantage.container.model.ConfigSettings;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import server.StandInServer;

/**
 * Starts MainActivity and drives it as Android and Cordova do; the app's network calls go to the
 * stand-in server on this machine.
 */
public class Host {
    /**
     * The stub.host system property changes the address that both the server binds to and the app
     * calls; the default is the loopback address.
     */
    public static final String SERVER = System.getProperty("stub.host", "127.0.0.1");
    public static final String TENANT = "demo";
    public static final String START_PAGE = "file:///android_asset/www/en-GB/index.html";
    public static final String LOGIN_PAGE = "file:///android_asset/www/en-GB/login/index.html";
    public static final String BASE_URL = "http://" + SERVER + "/" + TENANT + "/";

    public static StandInServer server;

    public static void startServer() throws IOException {
        // Binds port 80 on SERVER with the single account alice/secret and only the demo tenant.
        server = StandInServer.start(new InetSocketAddress(SERVER, 80), "2.5.0",
                Collections.singletonMap("alice", "secret"), TENANT);
    }

    public static void stopServer() {
        // startServer must have run first, or server is null.
        server.stop();
    }

    /** Points the settings at the stand-in server, as the configuration page does. */
    public static void configure() {
        ConfigSettings settings = ConfigSettings.getInstance();
        settings.setServerDomain(SERVER);
        settings.setURLProtocol("http");
        settings.setTenant(TENANT);
        settings.setConfigured(true);
    }

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final WebView webView;

    public Host() {
        // Dropped so the new activity does not take over web view state from an earlier test.
        WebViewState.instance = null;
        // the support library's LocalBroadcastManager is static: drop earlier tests' receivers
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // the app's AsyncTasks run at once; their results arrive through the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // setup drives the activity through create, start and resume to a visible window.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.getWebView();
        // Runs the tasks posted during setup so that tests begin from the settled state.
        idle();
    }

    public static void idle() {
        // Runs only the tasks already due; delayed tasks wait for idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(long millis) {
        // Advances the fake clock by millis, running delayed tasks as they fall due, so timeouts
        // are tested without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public static Dialog dialog() {
        // The last dialog shown, which may since have been dismissed.
        return ShadowDialog.getLatestDialog();
    }

    /** The views of a type under root (a dialog's decor view, a layout), in order. */
    public static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        // Depth first, each parent before its children. For example, a layout holding two
        // EditTexts yields them in child order.
        if (type.isInstance(root)) found.add(type.cast(root));
        // A root that is not a ViewGroup has no children, so the loop ends at once.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            found.addAll(views(((ViewGroup) root).getChildAt(i), type));
        }
        return found;
    }

    public WebViewController webViewController() {
        return activity.getController();
    }

    public String url() {
        // The last URL passed to loadUrl; navigate and load change it only when the app loads a
        // URL in response.
        return shadowOf(webView).getLastLoadedUrl();
    }

    public Fragment fragment(String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    public WebViewClient client() {
        return shadowOf(webView).getWebViewClient();
    }

    /** A navigation as the web view hands it to its client; true when the app handles it. */
    public boolean navigate(String url) {
        // Idles so the app's posted reactions finish before the caller asserts.
        boolean handled = client().shouldOverrideUrlLoading(webView, request(url, "GET"));
        idle();
        return handled;
    }

    /** A whole page load: started, progress 100, finished. */
    public void load(String url) {
        // The order of a real load: started with no favicon, progress 100 to the chrome client,
        // then finished.
        client().onPageStarted(webView, url, null);
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        client().onPageFinished(webView, url);
        idle();
    }

    public static WebResourceRequest request(String url, String method) {
        // A GET-style main-frame request with a user gesture, no redirect and no headers.
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return true;
            }

            public String getMethod() {
                return method;
            }

            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }
}
