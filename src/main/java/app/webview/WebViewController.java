/*
 * Drives the app's WebView: it sets the view up, keeps the home and current URLs, and reacts to
 * navigation events, login results and server checks by loading pages through MainActivity and
 * showing dialogs through the activity's DialogController. Every user message goes through
 * getPresenter, which throws ActivityUnavailableException when there is no controller or the app
 * is in the background; callers catch it and skip the message. The static homeUrl is first
 * computed from ConfigSettings at class load, then replaced by applyConfigFromUrl and by a
 * successful server check. LoginTask and VersionCheckTask report back through the overridden
 * callbacks. PDF downloads are matched by pdfDownloadId in downloadReceiver and opened in
 * PDFViewer.
 */
package app.webview;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.support.design.widget.BaseTransientBottomBar;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import app.auth.network.LoginTask;
import app.auth.network.VersionCheckTask;
import app.container.ui.DialogController;
import app.container.ui.WebViewState;
import app.dialog.MessageDialog;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.gartalin.concept.advantage.container.AdvantageApp;
import com.gartalin.concept.advantage.container.R;
import com.gartalin.concept.advantage.container.activity.MainActivity;
import com.gartalin.concept.advantage.container.activity.PDFViewer;
import com.gartalin.concept.advantage.container.model.ConfigSettings;
import com.gartalin.concept.advantage.container.model.User;
import com.gartalin.concept.advantage.container.utils.Utils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class WebViewController implements ViewListener, NavigationCallback, LoginTask.LoginCallback, VersionCheckTask.VersionCallback {
    /**
     * Shared by every instance; loaded on reset, on SSO logout and after failures, and restored
     * into currentUrl whenever a login attempt fails.
     */
    public static String homeUrl;
    public MainActivity activity;
    /**
     * Last URL handled by navigateWithCredentials, which ignores repeat calls for this same URL;
     * failure paths reset it to homeUrl so the same target can be tried again.
     */
    public String currentUrl;
    /**
     * Created on first use by scheduleReload or scheduleCheck and bound to the calling thread's
     * Looper, so the first of those calls must come from a Looper thread. Both methods post to
     * this same handler, so scheduleCheck's cancel-all also drops a pending scheduleReload post.
     */
    public Handler handler;
    /**
     * Set to true once, in the constructor, when ConfigSettings does not report a kiosk app;
     * otherwise it stays false.
     */
    public boolean genericMode;
    public boolean allowAutoLogin = true;
    public WebView webView;
    public WebViewHandler webViewHandler;
    /**
     * Id of the most recently enqueued PDF download; downloadReceiver ignores completions carrying
     * any other id.
     */
    public long pdfDownloadId;

    public WebViewController(final MainActivity activity, final WebView webView) {
        // The static initializer has already run by this point, so currentUrl starts as the
        // computed start page.
        this.currentUrl = WebViewController.homeUrl;
        this.activity = activity;
        this.webView = webView;
        // Lets pages in the view read file: and content: URLs.
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAllowContentAccess(true);
        if (!ConfigSettings.getInstance().isKioskApp()) {
            this.genericMode = true;
        }
        this.webViewHandler = new WebViewHandler(this);
        // The protocol can be configured as http or https, so pages may mix secure and plain
        // resources; this setting allows both.
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        // Every download the WebView starts goes to onDownloadRequested, which hands it to the
        // system DownloadManager.
        webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> onDownloadRequested(url, userAgent, contentDisposition, mimetype, contentLength));
    }

    public final void applyConfigFromUrl(final URL url) {
        try {
            final Map<String, String> queryParams = parseQueryParams(url);
            final ConfigSettings settings = ConfigSettings.getInstance();
            settings.setServerDomain(queryParams.get("server_address"));
            settings.setTenant(queryParams.get("tenant"));
            settings.setWebApp(queryParams.get("web_app"));
            settings.setRoute(queryParams.get("route"));
            // The protocol defaults to https and changes to http only when checkbox_http contains
            // "on" anywhere in its value.
            settings.setURLProtocol("https");
            final String withHttpStr = queryParams.get("checkbox_http");
            if (withHttpStr != null && withHttpStr.contains("on")) {
                settings.setURLProtocol("http");
            }
            // SSO is reset to false first, so an earlier true setting does not carry over when
            // checkbox_sso is missing. It becomes true for values containing "on" or "true".
            settings.setSSO(false);
            final String ssoStr = queryParams.get("checkbox_sso");
            if (ssoStr != null && (ssoStr.contains("on") || ssoStr.contains("true"))) {
                settings.setSSO(true);
            }
            settings.setConfigured(true);
            settings.setIndexPage(queryParams.get("login_page"));
            // homeUrl changes only when login_page is present; otherwise the previous start page
            // stays.
            if (settings.getIndexPage() != null) {
                if (!settings.getSSO()) {
                    WebViewController.homeUrl = "file:///android_asset/www/en-GB/login/" + "/index.html";
                    // The return skips the SSO branch below, so non-SSO setups always start on the
                    // bundled login page.
                    return;
                }
                WebViewController.homeUrl = String.format("%s://%s/%s/", settings.getURLProtocol(), settings.getServerDomain(), settings.getTenant());
            }
        } catch (UnsupportedEncodingException exception) {
            // A decoding failure is only printed. Settings written before the failure stay in
            // place, and homeUrl is left unchanged.
            exception.printStackTrace();
        }
    }

    /**
     * Repeated calls with the same URL do nothing until currentUrl is reset. With both credentials
     * present, it logs in while online, and the result arrives through onSuccess or a failure
     * callback. If either credential is missing, it shows a credentials error instead.
     */
    public void navigateWithCredentials(final String user, final String pass, final String url) {

        if (!url.equals(this.currentUrl)) {
            this.currentUrl = url;
            // The URL is recorded as a GET in WebViewState before any login is tried, so the state
            // reflects the new target even when offline.
            WebViewState.getInstance().setUrl(url, "GET");

            webView.stopLoading();
            if (user != null && pass != null) {
                try {
                    if (activity.isOffline) {
                        getPresenter().showNoNetwork();
                    } else {
                        this.submitLogin(user, pass);
                    }
                } catch (ActivityUnavailableException exception) {
                    // Unknown, no information to be shown to the user
                }
            } else {
                try {
                    final DialogController dialogHandler = getPresenter();
                    dialogHandler.showFragment(dialogHandler.createErrorFragment(R.string.alert_loadingError_title_credentials,
                            R.string.alert_loadingError_login_message_credentials, MessageDialog.DIALOG_INFO), null);
                    // Resetting currentUrl to homeUrl lets a later call for this same URL go ahead
                    // instead of being ignored.
                    this.currentUrl = WebViewController.homeUrl;
                } catch (ActivityUnavailableException exception) {
                    // Unknown, no information to be shown to the user
                }
            }
        }
    }

    /**
     * Saves the setup URL's settings, then checks the server only when both tenant and server
     * domain are non-empty. A malformed URL is only printed, and the check then runs on the
     * settings stored earlier.
     */
    public void startServerCheck(final String url) {

        webView.stopLoading();
        try {
            applyConfigFromUrl(new URL(url));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        final VersionCheckTask serverCheck = new VersionCheckTask(this);
        final ConfigSettings settings = ConfigSettings.getInstance();

        // checks whether the configuration fields have been saved with some values
        if (settings.getTenant().length() != 0 && settings.getServerDomain().length() != 0) {
            try {

                final DialogController presenter = getPresenter();
                // The progress dialog is kept on the presenter so that onResult can cancel it when
                // the version check answers.
                presenter.checkingDialog = new SweetAlertDialog(presenter.activity, SweetAlertDialog.PROGRESS_TYPE);
                presenter.checkingDialog.setTitleText(presenter.activity.getString(R.string.checking));
                presenter.checkingDialog.setCancelable(true);
                presenter.checkingDialog.show();
            } catch (ActivityUnavailableException exception) {
                exception.printStackTrace();
            }
            // The task runs even when the progress dialog could not be shown because the activity
            // was unavailable.
            serverCheck.execute();
            return;
        }
        try {
            // No task is started here; the user only sees the empty-fields error.
            getPresenter().showEmptyFieldsError();
        } catch (ActivityUnavailableException exception) {
            exception.printStackTrace();
        }


    }

    /**
     * Clears RETURN_URL_STRING so a later token login in onSuccess does not return to the page
     * being left. Offline, it only shows the no-network dialog and records the URL; nothing is
     * loaded and user data is kept.
     */
    public void logoutAndNavigate(final String url) {

        activity.getIntent().putExtra("RETURN_URL_STRING", "");
        if (activity.isOffline) {
            try {
                getPresenter().showNoNetwork();
                WebViewState.getInstance().setUrl(url, "GET");
            } catch (ActivityUnavailableException exception) {
                // Unknown, no information to be shown to the user
            }
            return;
        }
        // Online logout sets the kiosk auto-logout flag. With SSO it also clears cookies and loads
        // homeUrl instead of the given URL. The stored user data is deleted after the load call.
        ConfigSettings.getInstance().setKioskAutoLogOut(true);
        if (ConfigSettings.getInstance().getSSO()) {
            clearCookies(webView.getContext());
        }
        if (ConfigSettings.getInstance().getSSO()) {
            activity.loadUrlWithHeaders(WebViewController.homeUrl);
        } else {
            activity.loadUrlWithHeaders(url);
        }
        User.getInstance().deleteUserData();
    }

    /**
     * Stops the current load and drops any return URL before choosing the start page, so a later
     * login lands on the default page.
     */
    public void resetToStart() {

        webView.stopLoading();
        activity.getIntent().putExtra("RETURN_URL_STRING", "");
        loadStartPage();
    }

    /**
     * When the stored user has auto-login and kiosk auto-login is off, this logs in again with the
     * stored credentials instead of loading a page. Otherwise it records homeUrl as a GET, calls
     * markFailed (the counterpart of markLoaded in onSuccess), and loads homeUrl.
     */
    public final void loadStartPage() {

        if (User.getInstance().isAutoLogin() && !ConfigSettings.getInstance().getKioskAutoLogin()) {
            webView.stopLoading();
            submitLogin(User.getInstance().getUsername(), User.getInstance().getPassword());
        } else {
            WebViewState.getInstance().setUrl(homeUrl, "GET");
            WebViewState.getInstance().markFailed();
            activity.loadUrlWithHeaders(WebViewController.homeUrl);
        }
    }


    /**
     * Despite reloading nothing, this stops the current load and shows either the no-network or
     * the connection-error dialog, depending on activity.isOffline. onReceivedError uses it for
     * every load error.
     */
    public void refreshPage() {

        webView.stopLoading();
        try {
            if (activity.isOffline) {
                getPresenter().showNoNetwork();
            } else {
                getPresenter().showConnectionError();
            }
        } catch (ActivityUnavailableException exception) {
            // Unknown, no information to be shown to the user
        }
    }

    /**
     * Splits the query on '&', then each part on its first '=' only, decoding both sides as UTF-8
     * ('+' becomes a space). A part with no '=' maps to "", and a repeated key keeps its last
     * value in its first position. Example: "a=1&b&a=x%3Dy" gives {a="x=y", b=""}.
     */
    public Map<String, String> parseQueryParams(final URL url) throws UnsupportedEncodingException {
        final String query = url.getQuery();
        final Map<String, String> result = new LinkedHashMap<>();
        for (String param : query.split("&")) {
            String[] pair = param.split("=", 2);
            String key = URLDecoder.decode(pair[0], "UTF-8");
            String value = URLDecoder.decode(pair.length > 1 ? pair[1] : "", "UTF-8");
            result.put(key, value);
        }
        return result;
    }

    /**
     * Callers treat the exception as "skip the message". It is thrown when the activity has no
     * DialogController yet, or when the app's current activity state is background.
     */
    public final DialogController getPresenter() throws ActivityUnavailableException {
        if (activity.dialogController == null) {
            throw new ActivityUnavailableException("");
        }
        if (((AdvantageApp) activity.getApplication()).getCurrentActivityState().isBackground()) {
            throw new ActivityUnavailableException("Activity in background, user message won't be showing");
        }
        return activity.dialogController;
    }

    @Override
    public void onUnauthorized() {

        currentUrl = homeUrl;
        User.getInstance().deleteUserData();
        try {

            // An exception from this first getPresenter call skips the navigation as well as the
            // dialogs.
            getPresenter().updateLoading(true);
            if (!ConfigSettings.getInstance().isKioskApp() && !ConfigSettings.getInstance().isUniversalApp()
                    && !webView.getUrl().equals(homeUrl)) {
                activity.loadUrlWithHeaders(WebViewController.homeUrl);
            }
            final DialogController presenter = getPresenter();
            presenter.showFragment(presenter.createErrorFragment(R.string.alert_loadingError_title_credentials, R.string.alert_loadingError_login_message_credentials, MessageDialog.DIALOG_INFO), null);

            getPresenter().dismissLogging();
        } catch (ActivityUnavailableException exception) {
            // Unknown, no information to be shown to the user
        }
    }

    @Override
    public void onServerError() {

        currentUrl = homeUrl;
        try {

            getPresenter().updateLoading(true);
            getPresenter().dismissLogging();
            if (activity.isOffline) {
                getPresenter().showNoNetwork();
            } else {
                getPresenter().showConnectionError();
            }
        } catch (ActivityUnavailableException exception) {
            // Unknown, no information to be shown to the user
        }
    }

    /**
     * Session cookies are always removed. Persistent cookies are removed only outside kiosk apps,
     * so a kiosk keeps them across logouts. API levels below 22 use CookieSyncManager and call
     * sync at the end so the removal is written out.
     */
    public static void clearCookies(final Context context) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            CookieManager.getInstance().removeSessionCookies(null);
            if (!ConfigSettings.getInstance().isKioskApp()) {
                CookieManager.getInstance().removeAllCookies(null);
            }
        } else {
            final CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(context);
            cookieSyncMngr.startSync();
            final CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeSessionCookie();
            if (!ConfigSettings.getInstance().isKioskApp()) {
                cookieManager.removeAllCookie();
            }
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
    }

    @Override
    public void onResult(String result) {
        if (result != null) {
            try {
                getPresenter().checkingDialog.cancel();
                final DialogController presenter = getPresenter();
                presenter.successDialog = new SweetAlertDialog(presenter.activity, SweetAlertDialog.SUCCESS_TYPE);
                presenter.successDialog.setTitleText(presenter.activity.getString(R.string.success));
                presenter.successDialog.setCancelable(true);
                presenter.successDialog.show();
                homeUrl = this.activity.getStartUrl(true);
                this.activity.loadUrlWithHeaders(homeUrl);
            } catch (ActivityUnavailableException exception) {
                exception.printStackTrace();
            }
        } else {
            try {
                // clearPreferences runs before getPresenter, so the configuration is cleared even
                // when no error can be shown.
                ConfigSettings.getInstance().clearPreferences();
                getPresenter().checkingDialog.cancel();
                getPresenter().showSettingsError();
            } catch (ActivityUnavailableException exception) {
                exception.printStackTrace();
            }
        }
    }

    @Override
    public void onStart() {

        if (!WebViewState.getInstance().isPageLoaded) {
            try {
                if (!getPresenter().isLoadingShown()) {
                    final Fragment noNetworkFragment = getPresenter().noNetworkHandler.findNoNetworkFragment();
                    if (!(noNetworkFragment != null && noNetworkFragment.isAdded())) {
                        final Fragment connectionErrorFragment = getPresenter().connectionErrorHandler.findErrorFragment();
                        if (!(connectionErrorFragment != null && connectionErrorFragment.isAdded())) {
                            getPresenter().dismissAll();
                        }
                    }
                }
                getPresenter().showLogging();
            } catch (ActivityUnavailableException exception) {
                // Unknown, no information to be shown to the user
            }
        }
    }

    /**
     * Posts a dismissal of the logging dialog after delay seconds (3 gives 3000 ms) and cancels
     * nothing already pending. scheduleCheck, by contrast, counts in 500 ms steps and clears
     * earlier posts.
     */
    public final void scheduleReload(final int delay) {

        if (handler == null) {
            handler = new Handler();
        }
        handler.postDelayed(() -> {
            try {
                getPresenter().dismissLogging();
            } catch (ActivityUnavailableException exception) {
                // Unknown, no information to be shown to the user
            }
        } , delay * 1000);
    }

    @Override
    public void onSuccess(final String username, final String password, final String token) {

        User.getInstance().setUsername(username);
        User.getInstance().setPassword(password);
        try {

            getPresenter().updateLoading(false);
        } catch (ActivityUnavailableException exception) {
            // Unknown, no information to be shown to the user
        }
        try {
            final String urlToLoad = webViewHandler.buildTokenLoginUrl(token,
                    activity.getIntent().getStringExtra("RETURN_URL_STRING"));
            WebViewState.getInstance().setUrl(urlToLoad,  "GET");
            WebViewState.getInstance().markLoaded();
            activity.loadUrlWithHeaders(urlToLoad);
        } catch (UnsupportedEncodingException encodingException) {
            onError(encodingException.getLocalizedMessage());
        }

        // Runs even when building the URL failed. The WebView's parent must be a RelativeLayout
        // for this cast to succeed.
        RelativeLayout layout = (RelativeLayout) activity.getWebView().getParent();

        layout.removeView(layout.findViewById(R.id.button_tenant_id));
        activity.removeCustomButton();
    }

    @Override
    public void onError(final String errorMessage) {

        currentUrl = homeUrl;
        try {

            getPresenter().updateLoading(true);
            getPresenter().dismissLogging();
            if (activity.isOffline) {
                getPresenter().showNoNetwork();
            } else {
                getPresenter().showConnectionError();
            }
        } catch (ActivityUnavailableException exception) {
            // Unknown, no information to be shown to the user
        }
    }

    /**
     * Registered once for each PDF download in onDownloadRequested. A completion for a different
     * id returns before the finally block, so the receiver stays registered until its own PDF
     * finishes.
     */
    public BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The app's other downloads complete too: only the requested PDF is opened
            if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0) != pdfDownloadId) {
                return;
            }
            try {
                if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                    long downloadId = intent.getLongExtra(
                            DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                    openCompletedDownload(WebViewController.this, context, downloadId);
                }
            } finally {
                // Unregisters even if opening the file throws, so each registration handles
                // exactly one matching completion.
                activity.unregisterReceiver(downloadReceiver);
            }

        }
    };

    /**
     * Looks up the download by id and opens PDFViewer only for a successful download whose local
     * URI uses the file: scheme. The viewer receives the plain path as "fileUrl" and is started
     * with SINGLE_TOP.
     */
    public static void openCompletedDownload(WebViewController webViewController, final Context context, final long downloadId) {

        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor cursor = downloadManager.query(query);
        if (cursor.moveToFirst()) {
            int status = cursor.getInt(cursor
                    .getColumnIndex(DownloadManager.COLUMN_STATUS));
            String location = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));

            String mime = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));

            // A failed or pending download, or one without a local URI, ends here with nothing
            // opened.
            if (status == DownloadManager.STATUS_SUCCESSFUL && location != null) {
                Uri path = Uri.parse(location);
                if (path != null) {
                    String stringPath = path.getPath();
                    File file = null;
                    // A content: or other non-file URI leaves file null, so no viewer is started.
                    if ("file".equals(path.getScheme())) {
                        file = new File(path.getPath());
                        Uri fileContentUri = FileProvider.getUriForFile(webViewController.activity,
                                "com.gartalin.concept.advantage.container.advantage" + ".provider", file);
                    }
                    if(file != null) {
                        Intent intent;

                        try {
                            intent = new Intent(webViewController.activity, PDFViewer.class);
                            intent.putExtra("fileUrl", stringPath);
                            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            webViewController.activity.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            // When no activity can handle the intent, the error is swallowed and
                            // nothing is shown.
                            e.getMessage();
                        }
                    }
                }
            }
        }
        // The cursor is closed whether or not a row was found.
        cursor.close();
    }

    /**
     * Offline, it only shows the no-network dialog. Online, it hands the URL to DownloadManager
     * with the WebView's cookies for that URL and its user agent, so the request carries the
     * page's session. The file name comes from URLUtil.guessFileName.
     */
    public final void onDownloadRequested(final String url, final String userAgent, final String contentDisposition, final String mimeType, final long contentLength) {
        if (activity.isOffline) {
            try {
                getPresenter().showNoNetwork();
            } catch (ActivityUnavailableException exception) {
                // Unknown, no information to be shown to the user
            }
        } else {
            String filename = URLUtil.guessFileName(url, contentDisposition, mimeType);

            DownloadManager.Request downloadRequest = new DownloadManager.Request(Uri.parse(url));
            downloadRequest.setMimeType(mimeType);

            String cookies = CookieManager.getInstance().getCookie(url);
            downloadRequest.addRequestHeader("cookie", cookies);
            downloadRequest.addRequestHeader("User-Agent", userAgent);
            downloadRequest.allowScanningByMediaScanner();
            downloadRequest.setTitle(filename);
            downloadRequest.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

            // A MIME type containing "application/pdf" is saved in the app's own external
            // Downloads folder and gets the completion receiver; every other type goes to the
            // public Downloads folder.
            if(mimeType.contains("application/pdf")) {
                downloadRequest.setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS, filename);
                // The receiver is registered before the request is enqueued.
                activity.registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            }else {
                downloadRequest.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
            }
            final DownloadManager downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            if (downloadManager != null) {
                long downloadId = downloadManager.enqueue(downloadRequest);
                if (mimeType.contains("application/pdf")) {
                    // The id is kept only for PDFs, so downloadReceiver can pick out that
                    // download's completion.
                    pdfDownloadId = downloadId;
                }
                try {
                    // Show a snackBar
                    if(mimeType.contains("application/pdf")) {
                        // PDFs are opened automatically when they finish, so their message says
                        // the file is being opened rather than downloaded.
                        Utils.buildSnackBarTop(getPresenter().activity.getRootLayout(), R.string.opening_file, BaseTransientBottomBar.LENGTH_LONG).show();
                    }else {
                        Utils.buildSnackBarTop(getPresenter().activity.getRootLayout(), R.string.downloading_file, BaseTransientBottomBar.LENGTH_LONG).show();
                    }
                } catch (ActivityUnavailableException exception) {
                    // Unknown, no information to be shown to the user
                }
            } else {
                try {
                    Utils.buildSnackBarTop(getPresenter().activity.getRootLayout(), R.string.error_downloading_file, BaseTransientBottomBar.LENGTH_LONG).show();
                } catch (ActivityUnavailableException exception) {
                    // Unknown, no information to be shown to the user
                }
            }
        }
    }

    @Override
    public void onPageStarted(final String url) {
        try {
            getPresenter().showImage();
        } catch (ActivityUnavailableException exception) {
            // Unknown, no information to be shown to the user
        }
    }

    @Override
    public void onPageFinished(final String url) {
        webViewHandler.onPageLoaded(webView, url, null);
        webView.evaluateJavascript("document.documentElement.outerHTML", html -> webViewHandler.handlePageContent(webView, url, html));
    }

    @Override
    public void onPageLoading(final String url, final int progress) {
        // the kiosk's bundled login page is no start page: nothing else dismisses the screens over it
        if (progress == 100 && url != null && (!url.startsWith("file:///android_asset/www")
                || ConfigSettings.getInstance().isKioskApp() && url.endsWith("login/index.html"))) {
            scheduleCheck(0);
        }
    }

    @Override
    public void onReceivedError(final JSONObject error) {
        // The error details are not read; every received error leads to the same dialog choice as
        // refreshPage.
        refreshPage();
    }

    @Override
    public boolean onOverrideUrlLoading(final String url, final String method) throws ActivityUnavailableException {
        // Whether the WebView loads the URL itself is decided entirely by WebViewHandler.
        return webViewHandler.shouldOverrideUrl(url, method);
    }

    @Override
    public void onDeepLinkNavigation(final String url) throws ActivityUnavailableException {
        // Deep links are always treated as GET, and they are loaded here only when WebViewHandler
        // does not take them over.
        if (!webViewHandler.shouldOverrideUrl(url, "GET")) {
            activity.loadUrlWithHeaders(url);
        }
    }

    @Override
    public String getBaseUrl() {
        return WebViewHandler.getBaseUrl();
    }

    /**
     * Runs the login asynchronously with the user's push token and a fixed version string. Its
     * outcome arrives on onSuccess, onUnauthorized, onServerError or onError.
     */
    public final void submitLogin(final String user, final String pass) {

        new LoginTask(this).execute(user, pass, User.getInstance().getPushToken(), "1.9.6");
    }

    /**
     * Cancels pending callbacks and, after the delay, dismisses the loading and the other dialogs.
     *
     * @param delay The time to wait, in steps of 500 milliseconds.
     */
    public final void scheduleCheck(final int delay) {

        if (handler == null) {
            handler = new Handler();
        }
        // Removing every callback and message means only the most recent scheduleCheck runs. It
        // also cancels any pending scheduleReload dismissal, since both use this handler.
        handler.removeCallbacksAndMessages(null);
        // The delay is counted in 500 ms steps, so 4 waits 2000 ms, and 0 runs on the next turn of
        // the handler's Looper.
        handler.postDelayed(() -> {
            try {
                if (!activity.isOffline) {
                    // The settings-open flag is cleared only while online, so an offline device
                    // keeps its settings state.
                    activity.isSettingsOpen = false;
                }
                getPresenter().dismissLogging();
                getPresenter().dismissAll();
            } catch (ActivityUnavailableException exception) {
                // Unknown, no information to be shown to the user
            }
        }, delay * 500);
    }

    static {
        // Runs once, when the class loads and before any constructor. The server URL is used only
        // for generic apps with SSO. Otherwise the start page is the bundled en-GB page:
        // login/index.html for a custom app with a non-empty tenant, and index.html in every other
        // case.
        final ConfigSettings instance = ConfigSettings.getInstance();
        WebViewController.homeUrl = (instance.getSSO() && instance.isGenericApp()) ?
                String.format("%s://%s/%s/", instance.getURLProtocol(), instance.getServerDomain(), instance.getTenant()) :
                "file:///android_asset/www/en-GB/" + ((ConfigSettings.getInstance().isCustomApp() && ConfigSettings.getInstance().getTenant().length() > 0) ? "login/" : "") + "index.html";
    }
}
