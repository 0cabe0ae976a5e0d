/*
 * Decides how the app's WebView reacts to requested URLs and loaded pages. shouldOverrideUrl tests
 * each URL against a fixed sequence of rules, where the first match wins: server-address start
 * page, kiosk login page, credential submit, fsi.* commands, mailto/tel, error pages, login
 * redirects, logoff and password change. Matched URLs are routed through WebViewController or
 * MainActivity and return true; all other URLs are recorded in WebViewState and return false so
 * the WebView loads them. onPageLoaded acts only on the bundled start page, where it clears
 * cookies, wipes credentials on rooted devices, then auto-logs in or resets state. The callback
 * must be a WebViewController, and the static settings field must be assigned by a constructor
 * before any method reads it.
 */
package app.webview;

import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebView;

import app.container.ui.DialogController;
import app.container.ui.WebViewState;
import app.dialog.MessageDialog;
import app.security.RootChecker;

import com.gartalin.concept.advantage.container.R;
import com.gartalin.concept.advantage.container.activity.MainActivity;
import com.gartalin.concept.advantage.container.model.ConfigSettings;
import com.gartalin.concept.advantage.container.model.User;
import com.gartalin.concept.advantage.container.utils.NavUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.regex.Pattern;

public class WebViewHandler {

    /**
     * Shared by all instances and assigned only in the constructor, so the static getBaseUrl needs
     * a handler to have been built first.
     */
    public static ConfigSettings settings;

    /**
     * Each use casts this to WebViewController, so any other implementation fails with
     * ClassCastException on the first event.
     */
    public NavigationCallback callback;

    public WebViewHandler(NavigationCallback callback) {

        this.callback = callback;
         settings = ConfigSettings.getInstance();
    }

    /**
     * Case-sensitive prefix test, so "TEL:123" is not treated as a phone link.
     */
    public static boolean isTelUrl(String url) {
        return url.startsWith("tel:");
    }

    public void onPageLoaded(WebView view, String url, String html) {

        String containerType = view.getContext().getString(R.string.ContainerType);
        url = url.toLowerCase();
        boolean isKioskAppContainer = containerType.toLowerCase().equals("kiosk");
        // A non-kiosk container treats every bundled www URL ending in index.html as the start
        // page, including login/index.html, which the kiosk rule below excludes. For example,
        // ".../www/login/index.html" counts in a custom container but not in a kiosk.
        boolean isCustomAppContainer = !isKioskAppContainer && url.startsWith("file:///android_asset/www") && url.endsWith("index.html");

         boolean onStartPage =   ((isKioskAppContainer
                && url.startsWith("file:///android_asset/www")
                && url.endsWith("index.html")
                && !url.endsWith("login/index.html")))
                ||
                (isCustomAppContainer);

        if(onStartPage) {

            WebViewController controller = (WebViewController) callback;
            controller.currentUrl = WebViewController.homeUrl;
            WebViewState.getInstance().setUrl(WebViewController.homeUrl, "GET");
            User user = User.getInstance();
            // Passing null means no callback, so cookie removal is not awaited before the login
            // below is submitted.
            CookieManager.getInstance().removeAllCookies(null);

            // Rooted devices lose their stored credentials and get an error dialog
            if (!User.isEmulator() && new RootChecker(controller.activity).isRooted()) {
                // Emulators skip the root check. On a rooted device the user data and both alias
                // keys are deleted and the dialog is shown, but the method does not return, so the
                // auto-login decision below still runs.
                try {
                    User.getInstance().deleteUserData();
                    User.deleteKey("USER_ALIAS");
                    User.deleteKey("USER_ALIAS1");
                    DialogController dialogs = controller.getPresenter();
                    dialogs.showFragment(dialogs.createErrorFragment(
                            R.string.alert_loadingError_title_credentials,
                            R.string.alert_rootedDeviceError_message,
                            MessageDialog.DIALOG_ERROR), null);
                } catch (ActivityUnavailableException e) {
                    e.printStackTrace();
                }
            }

            if (user.isAutoLogin() && !ConfigSettings.getInstance().getKioskAutoLogOut() && controller.allowAutoLogin) {
                WebViewState state = WebViewState.getInstance();
                state.loggingIn = true;
                state.loggedIn = false;
                state.isPageLoaded = false;
                // When offline, no login is sent; the no-network view is shown and a check is
                // scheduled immediately instead.
                if (controller.activity.isOffline) {
                    try {
                        controller.getPresenter().showNoNetwork();
                    } catch (ActivityUnavailableException ignored) {
                    }
                    controller.scheduleCheck(0);
                } else if (ConfigSettings.getInstance().getKioskAutoLogin()) {
                    controller.submitLogin(user.getDefaultKioskUsername(), user.getDefaultKioskPassword());
                } else {
                    controller.submitLogin(user.getUsername(), user.getPassword());
                }
            } else {
                WebViewState.getInstance().clear();
                if (controller.activity.isOffline) {
                    try {
                        controller.getPresenter().showSnackbar();
                    } catch (ActivityUnavailableException ignored) {
                    }
                }
                // Runs whether or not the device is offline; the offline case only adds the
                // snackbar.
                controller.scheduleCheck(0);
            }

            controller.activity.refreshToolbar();
            try {
                if (controller.activity.getString(R.string.ContainerType).equals("custom")) {
                    controller.activity.setupCustomContainer();
                } else if (controller.activity.getString(R.string.ContainerType).equals("kiosk")) {
                    controller.activity.setupKioskContainer();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            ConfigSettings.getInstance().setKioskAutoLogOut(false);
            controller.allowAutoLogin = true;
        }
    }

    /**
     * Hook for inspecting page content after the WebView has loaded.
     * A page showing the login form sends the user back to the home page.
     */
    public void handlePageContent(WebView view, String url, String content) {

        // Case-sensitive and requires all three texts, so a page is treated as the login form only
        // when it contains "User name", "password" and "User Login".
        boolean hasAccountRevokedError = (
                content.contains("User name")
                        && content.contains("password")
                        && content.contains("User Login")
        );

        // Content is lowercased. The "error 404: page not found" text only counts when the URL
        // itself contains neither "404" nor "500".
        boolean has404Error = (
                content.toLowerCase().contains("http 404") ||
                content.toLowerCase().contains("<h2>404") ||
                (
                        content.toLowerCase().contains("error 404: page not found") &&
                        !url.toLowerCase().contains("404") && !url.toLowerCase().contains("500")
                )
        );

        // Only the login-form case acts, by reloading the home URL; the 404 and server-error
        // branches deliberately do nothing.
        if (hasAccountRevokedError) {

            WebViewController controller = (WebViewController) callback;
            controller.activity.loadUrlWithHeaders(WebViewController.homeUrl);
        } else if (has404Error) {

            // HTTP 404 pages need no further handling
        } else {

            boolean hasServerError = (
                    content.contains("Server Error in") ||
                    content.contains("Parser Error")
            );

            if (hasServerError) {

                // Server error pages need no further handling
            }
        }
    }

    /**
     * Rules are tested top to bottom and the first match wins, so moving a block changes which
     * handler sees a URL. The method returns false only in the final fallback branch.
     */
    public boolean shouldOverrideUrl(String requestUrl, String method) throws ActivityUnavailableException {

        // This check sits outside the try, so a null URL raises ActivityUnavailableException
        // directly instead of a WrappedException.
        if(requestUrl == null) {
            throw new ActivityUnavailableException("null url aren't allowed");
        }

        try {

            // Matched case-insensitively; the whole URL, including server_address, is passed to
            // startServerCheck.
            if(requestUrl.toLowerCase().startsWith("file:///android_asset/www/")
                    && requestUrl.toLowerCase().contains("/index.html?server_address=")) {

                ((WebViewController) callback).startServerCheck(requestUrl);
                return true;
            }

            // This test is case-sensitive, unlike the one above. Without SSO the request is
            // swallowed and the start page is loaded only if kiosk auto-login is on; with SSO the
            // WebView is redirected to the tenant root.
            if(ConfigSettings.getInstance().isKioskApp() && requestUrl.startsWith("file:///android_asset/www") && requestUrl.endsWith("login/index.html")) {

                if(!settings.getSSO()) {
                    WebViewController controller = (WebViewController) callback;
                    if (ConfigSettings.getInstance().getKioskAutoLogin()) {
                        controller.loadStartPage();
                    }
                    return true;
                }

                String url = String.format("%s://%s/%s/", settings.getURLProtocol(), settings.getServerDomain(), settings.getTenant());
                WebViewController controller = (WebViewController) callback;
                WebViewState.getInstance().setUrl(url, method);
                WebViewState.getInstance().markLoaded();
                // Stops the intercepted load before starting the replacement, so the two loads do
                // not overlap.
                controller.webView.stopLoading();
                controller.webView.loadUrl(url);
                return true;
            }

            if (isSubmitPage(requestUrl)) {
                // Both values are taken raw from the query string and are not URL-decoded.
                String username = getQueryParam(requestUrl, "username");
                String password = getQueryParam(requestUrl, "password");

                ((WebViewController) callback).navigateWithCredentials(username, password, requestUrl);
                return true;

            }
            if (requestUrl.toLowerCase().contains("fsi.app.setting")) {

                WebViewController controller = (WebViewController) callback;
                controller.webView.stopLoading();
                // The flag is set before either settings screen opens; a kiosk app opens its own
                // settings, any other app opens the settings activity.
                ConfigSettings.getInstance().setKioskAutoLoggedInSettings(true);
                if (ConfigSettings.getInstance().isKioskApp()) {
                    controller.activity.openKioskSettings();
                    return true;
                }
                NavUtils.goToSettingsActivity(controller.activity);
                return true;
            }
            if (requestUrl.toLowerCase().contains("fsi.register.new.user")) {

                        String url = String.format("%sDashboard/Create", getBaseUrl());

                        WebViewController controller = (WebViewController) callback;
                        controller.webView.stopLoading();
                        MainActivity activity = controller.activity;
                        // When offline the target is only recorded as a GET, so it can be loaded
                        // later; markLoaded runs on both paths.
                        if (activity.isOffline) {
                            try {
                                controller.getPresenter().showNoNetwork();
                                WebViewState.getInstance().setUrl(url, "GET");
                            } catch (ActivityUnavailableException ignored) {
                            }
                        } else {
                            activity.loadUrlWithHeaders(url);
                        }
                        WebViewState.getInstance().markLoaded();
                return true;
            }

            if (MailTo.isMailTo(requestUrl)) {

                WebViewController controller = (WebViewController) callback;
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(requestUrl));
                // Shows a chooser for ACTION_SENDTO and then stops the WebView from loading the
                // mailto URL itself.
                controller.activity.startActivity(Intent.createChooser(intent, "Send email..."));
                controller.webView.stopLoading();
                return true;
            }

            if (isTelUrl(requestUrl)) {

                WebViewController controller = (WebViewController) callback;
                // ACTION_VIEW with a tel: URI lets the system hand the number to a dialer.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(requestUrl));
                controller.activity.startActivity(intent);
                controller.webView.stopLoading();
                return true;
            }

            if (requestUrl.toLowerCase().contains("fsi.forgot.password")) {
                        // Follows the same offline and online pattern as the register branch,
                        // targeting Dashboard/ResetPassword.
                        String url = String.format("%sDashboard/ResetPassword",getBaseUrl());

                        WebViewController controller = (WebViewController) callback;
                        controller.webView.stopLoading();
                        MainActivity activity = controller.activity;
                        if (activity.isOffline) {
                            try {
                                controller.getPresenter().showNoNetwork();
                                WebViewState.getInstance().setUrl(url, "GET");
                            } catch (ActivityUnavailableException ignored) {
                            }
                        } else {
                            activity.loadUrlWithHeaders(url);
                        }
                        WebViewState.getInstance().markLoaded();

                        return true;
            }

            if (requestUrl.toLowerCase().contains("/error/pagenotfound")) {

                return true;
            }

            if (requestUrl.toLowerCase().contains("/error/servererror")) {

                return true;
            }

            // Already covers the two more specific error checks above it; every error URL is
            // swallowed and never loaded.
            if (requestUrl.toLowerCase().contains("/error")) {

                return true;
            }

            // isLoginPage excludes the bundled login/index.html. getQueryParam lowercases
            // parameter names, so "ReturnUrl=" also matches here.
            if (isLoginPage(requestUrl) && requestUrl.toLowerCase().contains("returnurl")) {

                String returnUrl = getQueryParam(requestUrl, "returnurl");
                // Null when the parameter has no value, for example "returnurl=" with nothing
                // after the equals sign.
                if (returnUrl != null) {
                    // In kiosk mode, kiosk auto-login is switched off before the start page is
                    // loaded.
                    if (settings.isKioskApp()) {
                        boolean autoLogin = settings.getKioskAutoLogin();
                        if (autoLogin) {
                            settings.setKioskAutoLogin(false);
                        }
                    }
                    String decodedReturnUrl = URLDecoder.decode(returnUrl, "UTF-8");
                    WebViewController controller = (WebViewController) callback;
                    controller.webView.stopLoading();
                    // The decoded return URL travels to the start page as an intent extra, not as
                    // part of the URL.
                    controller.activity.getIntent().putExtra("RETURN_URL_STRING", decodedReturnUrl);
                    controller.loadStartPage();
                } else {

                    ((WebViewController) callback).resetToStart();
                }

                return true;

            } else if (isLoginPage(requestUrl) && requestUrl.toLowerCase().contains("username")) {

                String username = getQueryParam(requestUrl, "username");
                if (username != null) {

                    WebViewController controller = (WebViewController) callback;
                    // For example, "?username=bob" yields homeUrl + "?username=bob"; the value
                    // keeps whatever encoding it had in the request.
                    String url = String.format("%s?username=%s", WebViewController.homeUrl, username);
                    WebViewState.getInstance().setUrl(url, "GET");
                    WebViewState.getInstance().clear();
                    controller.activity.loadUrlWithHeaders(url);
                } else {

                    ((WebViewController) callback).resetToStart();
                }

                return true;
            } else if(isLoginPage(requestUrl) && !settings.getSSO()) {

                ((WebViewController) callback).resetToStart();
                // Any other login page without SSO resets to the start page. With SSO, login pages
                // fall through to the checks below and normally reach the fallback branch.
                return true;
            }

            if (isLogoffUrl(requestUrl)) {
                        // Appends the URL-encoded push token. isLogoffUrl rejects URLs already
                        // containing "?pushtoken", so the rewritten URL is not intercepted again.
                        String url = String.format("%s?PushToken=%s", requestUrl,
                                URLEncoder.encode(
                                        User.getInstance().getPushToken(),
                                        "UTF-8"
                                )
                        );

                        ((WebViewController) callback).logoutAndNavigate(url);
            } else if (requestUrl.endsWith("/Dashboard/ChangePasswordSuccess")) {

                // Log user out after successful password change
                User user = User.getInstance();
                // The match is exact-case and by suffix. Returning true keeps the success page
                // from loading after the user data is wiped.
                user.deleteUserData();
                settings.setKioskAutoLogin(false);

                return true;

            } else {

                WebViewController controller = (WebViewController) callback;
                // Records the URL and method before the WebView loads it. When offline, the load
                // is stopped, yet false is still returned.
                WebViewState.getInstance().setUrl(requestUrl, method);
                WebViewState.getInstance().markLoaded();
                if (controller.activity.isOffline) {
                    try {
                        controller.webView.stopLoading();
                        controller.getPresenter().showNoNetwork();
                    } catch (ActivityUnavailableException ignored) {
                    }
                }

                return false;
            }
            // Reached only from the logoff branch.
            return true;
        } catch (Exception ex) {
            // Wraps every exception raised inside the try, including ActivityUnavailableException
            // from callees and encoding errors.
            throw new WrappedException(ex);
        }
    }

    public final boolean isSubmitPage(String url) {
        // Case-insensitive; for example, ".../www/index.html?submit=1&username=a" matches.
        return url.toLowerCase().contains("index.html") && url.toLowerCase().contains("submit");
    }

    /** Builds the token login URL for an SSO token. */
    public String buildTokenLoginUrl(String token, String returnUrl)
            throws UnsupportedEncodingException {
        // When no return URL is given, it falls back to "webApp/route". If both parts are empty
        // the result "/" becomes "", so the returnUrl parameter is left blank.
        if (returnUrl == null || returnUrl.length() == 0) {
            returnUrl = String.format("%s/%s", settings.getWebApp(), settings.getRoute());
            if (returnUrl.equals("/")) {
                returnUrl = "";
            }
        }
        // Both the token and the return URL are URL-encoded. For example, token "a b" with route
        // fallback "app/home" gives "...TokenLogin?token=a+b&returnUrl=app%2Fhome".
        return String.format(
                "%s://%s/%s/Account/TokenLogin?token=%s&returnUrl=%s",
                settings.getURLProtocol(),
                settings.getServerDomain(),
                settings.getTenant(),
                URLEncoder.encode(token, "UTF-8"),
                URLEncoder.encode(returnUrl, "UTF-8")
        );
    }

    public static String getBaseUrl() {
        // Always ends with a slash, so callers append paths such as "Dashboard/Create" without a
        // leading slash.
        return String.format("%s://%s/%s/", settings.getURLProtocol(), settings.getServerDomain(), settings.getTenant());
    }

    public final boolean isLoginPage(String requestUrl) {

        // ".../Account/Login?ReturnUrl=x" and ".../login" match, but the bundled
        // ".../www/login/index.html" does not.
        return !requestUrl.toLowerCase().endsWith("/login/index.html") &&
                (requestUrl.toLowerCase().endsWith("/login") || requestUrl.toLowerCase().contains("account/login"));
    }

    public final boolean isLogoffUrl(String requestUrl) {

        // Matches Dashboard/Logoff case-insensitively, unless the URL already carries the appended
        // push token.
        return requestUrl.toLowerCase().contains("/dashboard/logoff") &&
                        !requestUrl.toLowerCase().contains("?pushtoken");
    }

    public final String getQueryParam(String url, String name) {
        String results = null;

        // The URL must contain '?'; otherwise uriArray[1] throws ArrayIndexOutOfBoundsException.
        // Only the text between the first and second '?' is searched.
        String[] uriArray = url.split(Pattern.quote("?"));
        String params = uriArray[1];
        String[] queries = params.split(Pattern.quote("&"));

        for (String query: queries) {
            String queryName = query.split(Pattern.quote("="))[0];
            // Names are lowercased before comparing, so callers must pass a lowercase name. A
            // later duplicate overwrites an earlier match.
            if (queryName.toLowerCase().equals(name)) {
                String[] entries = query.split(Pattern.quote("="));
                // Keeps only the text between the first and second '='. For example, "t=a=b"
                // yields "a", and "t" alone yields null; values are not decoded.
                results = entries.length > 1 ? entries[1] : null;
            }
        }

        return results;
    }
}
