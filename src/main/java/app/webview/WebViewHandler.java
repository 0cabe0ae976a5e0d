package app.webview;

import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebView;

import app.container.ui.DialogController;
import app.container.ui.WebViewState;
import app.security.RootChecker;

import cn.pedant.SweetAlert.R;

import com.gartalin.concept.advantage.container.activity.MainActivity;
import com.gartalin.concept.advantage.container.model.ConfigSettings;
import com.gartalin.concept.advantage.container.model.User;
import com.gartalin.concept.advantage.container.utils.NavUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.regex.Pattern;

public class WebViewHandler {

    public static ConfigSettings settings;

    public NavigationCallback callback;

    public WebViewHandler(NavigationCallback callback) {

        this.callback = callback;
         settings = ConfigSettings.getInstance();
    }

    public static boolean isTelUrl(String url) {
        return url.startsWith("tel:");
    }

    public void onPageLoaded(WebView view, String url, String html) {

        String containerType = view.getContext().getString(R.string.app_name);
        url = url.toLowerCase();
        boolean isKioskAppContainer = containerType.toLowerCase().equals("kiosk");
        boolean isCustomAppContainer = url.startsWith("file:///android_asset/www") && url.endsWith("index.html");

         boolean onStartPage =   ((isKioskAppContainer
                && url.startsWith("file:///android_asset/www")
                && url.endsWith("index.html")
                && !url.endsWith("login/index.html")))
                ||
                (isCustomAppContainer);

        if(onStartPage) {

            PageController controller = (PageController) callback;
            controller.currentUrl = PageController.homeUrl;
            WebViewState.getInstance().setRequest(PageController.homeUrl, "GET");
            User user = User.getInstance();
            CookieManager.getInstance().removeAllCookies(null);

            // Rooted devices lose their stored credentials and get an error dialog
            if (!User.isEmulator() && new RootChecker(controller.activity).isRooted()) {
                try {
                    User.getInstance().deleteUserData();
                    User.deleteKey("USER_ALIAS");
                    User.deleteKey("USER_ALIAS1");
                    DialogController dialogs = controller.getDialogController();
                    dialogs.show(dialogs.createAlert(
                            com.gartalin.concept.advantage.container.R.string.alert_loadingError_title_credentials,
                            com.gartalin.concept.advantage.container.R.string.alert_rootedDeviceError_message,
                            1014), null);
                } catch (ActivityUnavailableException e) {
                    e.printStackTrace();
                }
            }

            if (user.isAutoLogin() && !ConfigSettings.getInstance().getKioskAutoLogOut() && controller.allowAutoLogin) {
                WebViewState state = WebViewState.getInstance();
                state.loggingIn = true;
                state.loggedIn = false;
                state.pageLoaded = false;
                if (controller.activity.offline) {
                    try {
                        controller.getDialogController().showOfflineDialog();
                    } catch (ActivityUnavailableException ignored) {
                    }
                    controller.showStartPage(0);
                } else if (ConfigSettings.getInstance().getKioskAutoLogin()) {
                    controller.login(user.getDefaultKioskUsername(), user.getDefaultKioskPassword());
                } else {
                    controller.login(user.getUsername(), user.getPassword());
                }
            } else {
                WebViewState.getInstance().clear();
                if (controller.activity.offline) {
                    try {
                        controller.getDialogController().showOfflineStartDialog();
                    } catch (ActivityUnavailableException ignored) {
                    }
                }
                controller.showStartPage(0);
            }

            controller.activity.refreshToolbar();
            try {
                if (controller.activity.getString(com.gartalin.concept.advantage.container.R.string.ContainerType).equals("custom")) {
                    controller.activity.setupCustomContainer();
                } else if (controller.activity.getString(com.gartalin.concept.advantage.container.R.string.ContainerType).equals("kiosk")) {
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

        view.getContext().getString(R.string.app_name);
        boolean hasAccountRevokedError = (
                content.contains("User name")
                        && content.contains("password")
                        && content.contains("User Login")
        );

        boolean has404Error = (
                content.toLowerCase().contains("http 404") ||
                content.toLowerCase().contains("<h2>404") ||
                (
                        content.toLowerCase().contains("error 404: page not found") &&
                        !url.toLowerCase().contains("404") && !url.toLowerCase().contains("500")
                )
        );

        if (hasAccountRevokedError) {

            PageController controller = (PageController) callback;
            controller.activity.loadUrl(PageController.homeUrl);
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

    public boolean shouldOverrideUrl(String requestUrl, String method) throws ActivityUnavailableException {

        if(requestUrl == null) {
            throw new ActivityUnavailableException("null url aren't allowed");
        }

        try {

            if(requestUrl.toLowerCase().startsWith("file:///android_asset/www/")
                    && requestUrl.toLowerCase().contains("/index.html?server_address=")) {

                ((PageController) callback).startServerCheck(requestUrl);
                return true;
            }

            if(ConfigSettings.getInstance().isKioskApp() && requestUrl.startsWith("file:///android_asset/www") && requestUrl.endsWith("login/index.html")) {

                if(!settings.getSSO()) {
                    PageController controller = (PageController) callback;
                    if (ConfigSettings.getInstance().getKioskAutoLogin()) {
                        controller.showLoginPage();
                    }
                    return true;
                }

                String url = String.format("%s://%s/%s/", settings.getURLProtocol(), settings.getServerDomain(), settings.getTenant());
                PageController controller = (PageController) callback;
                WebViewState.getInstance().setRequest(url, method);
                WebViewState.getInstance().startLoading();
                controller.webView.stopLoading();
                controller.webView.loadUrl(url);
                return true;
            }

            if (isSubmitPage(requestUrl)) {
                String username = getQueryParam(requestUrl, "username");
                String password = getQueryParam(requestUrl, "password");

                ((PageController) callback).onResult(username, password, requestUrl);
                return true;

            }
            if (requestUrl.toLowerCase().contains("fsi.app.setting")) {

                PageController controller = (PageController) callback;
                controller.webView.stopLoading();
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

                        PageController controller = (PageController) callback;
                        controller.webView.stopLoading();
                        MainActivity activity = controller.activity;
                        if (activity.offline) {
                            try {
                                controller.getDialogController().showOfflineDialog();
                                WebViewState.getInstance().setRequest(url, "GET");
                            } catch (ActivityUnavailableException ignored) {
                            }
                        } else {
                            activity.loadUrl(url);
                        }
                        WebViewState.getInstance().startLoading();
                return true;
            }

            if (MailTo.isMailTo(requestUrl)) {

                PageController controller = (PageController) callback;
                Intent intent = new Intent("android.intent.action.SENDTO", Uri.parse(requestUrl));
                controller.activity.startActivity(Intent.createChooser(intent, "Send email..."));
                controller.webView.stopLoading();
                return true;
            }

            if (isTelUrl(requestUrl)) {

                PageController controller = (PageController) callback;
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(requestUrl));
                controller.activity.startActivity(intent);
                controller.webView.stopLoading();
                return true;
            }

            if (requestUrl.toLowerCase().contains("fsi.forgot.password")) {
                        String url = String.format("%sDashboard/ResetPassword",getBaseUrl());

                        PageController controller = (PageController) callback;
                        controller.webView.stopLoading();
                        MainActivity activity = controller.activity;
                        if (activity.offline) {
                            try {
                                controller.getDialogController().showOfflineDialog();
                                WebViewState.getInstance().setRequest(url, "GET");
                            } catch (ActivityUnavailableException ignored) {
                            }
                        } else {
                            activity.loadUrl(url);
                        }
                        WebViewState.getInstance().startLoading();

                        return true;
            }

            if (requestUrl.toLowerCase().contains("/error/pagenotfound")) {

                return true;
            }

            if (requestUrl.toLowerCase().contains("/error/servererror")) {

                return true;
            }

            if (requestUrl.toLowerCase().contains("/error")) {

                return true;
            }

            if (isLoginPage(requestUrl) && requestUrl.toLowerCase().contains("returnurl")) {

                String returnUrl = getQueryParam(requestUrl, "returnurl");
                if (returnUrl != null) {
                    if (settings.isKioskApp()) {
                        boolean autoLogin = settings.getKioskAutoLogin();
                        if (autoLogin) {
                            settings.setKioskAutoLogin(false);
                        }
                    }
                    String decodedReturnUrl = URLDecoder.decode(returnUrl, "UTF-8");
                    PageController controller = (PageController) callback;
                    controller.webView.stopLoading();
                    controller.activity.getIntent().putExtra("RETURN_URL_STRING", decodedReturnUrl);
                    controller.showLoginPage();
                } else {

                    ((PageController) callback).reloadLoginPage();
                }

                return true;

            } else if (isLoginPage(requestUrl) && requestUrl.toLowerCase().contains("username")) {

                String username = getQueryParam(requestUrl, "username");
                if (username != null) {

                    PageController controller = (PageController) callback;
                    String url = String.format("%s?username=%s", PageController.homeUrl, username);
                    WebViewState.getInstance().setRequest(url, "GET");
                    WebViewState.getInstance().clear();
                    controller.activity.loadUrl(url);
                } else {

                    ((PageController) callback).reloadLoginPage();
                }

                return true;
            } else if(isLoginPage(requestUrl) && !settings.getSSO()) {

                ((PageController) callback).reloadLoginPage();
                return true;
            }

            if (isLogoffUrl(requestUrl)) {
                        String url = String.format("%s?PushToken=%s", requestUrl,
                                URLEncoder.encode(
                                        User.getInstance().getPushToken(),
                                        "UTF-8"
                                )
                        );

                        ((PageController) callback).onSignOut(url);
            } else if (requestUrl.endsWith("/Dashboard/ChangePasswordSuccess")) {

                // Log user out after successful password change
                User user = User.getInstance();
                user.deleteUserData();
                settings.setKioskAutoLogin(false);

                return true;

            } else {

                PageController controller = (PageController) callback;
                WebViewState.getInstance().setRequest(requestUrl, method);
                WebViewState.getInstance().startLoading();
                if (controller.activity.offline) {
                    try {
                        controller.webView.stopLoading();
                        controller.getDialogController().showOfflineDialog();
                    } catch (ActivityUnavailableException ignored) {
                    }
                }

                return false;
            }
            return true;
        } catch (Exception ex) {
            throw new WrappedException(ex);
        }
    }

    public final boolean isSubmitPage(String url) {
        return url.toLowerCase().contains("index.html") && url.toLowerCase().contains("submit");
    }

    /** Builds the token login URL for an SSO token. */
    public String buildTokenLoginUrl(String token, String returnUrl)
            throws UnsupportedEncodingException {
        if (returnUrl == null || returnUrl.length() == 0) {
            returnUrl = String.format("%s/%s", settings.getWebApp(), settings.getRoute());
            if (returnUrl.equals("/")) {
                returnUrl = "";
            }
        }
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
        return String.format("%s://%s/%s/", settings.getURLProtocol(), settings.getServerDomain(), settings.getTenant());
    }

    public final boolean isLoginPage(String requestUrl) {

        return !requestUrl.toLowerCase().endsWith("/login/index.html") &&
                (requestUrl.toLowerCase().endsWith("/login") || requestUrl.toLowerCase().contains("account/login"));
    }

    public final boolean isLogoffUrl(String requestUrl) {

        boolean isLogOff =
                requestUrl.toLowerCase().contains("/dashboard/logoff") &&
                        !requestUrl.toLowerCase().contains("?pushtoken");

        return isLogOff;
    }

    public final String getQueryParam(String url, String name) {
        String results = null;

        String[] uriArray = url.split(Pattern.quote("?"));
        String params = uriArray[1];
        String[] queries = params.split(Pattern.quote("&"));

        for (String query: queries) {
            String queryName = query.split(Pattern.quote("="))[0];
            if (queryName.toLowerCase().equals(name)) {
                String[] entries = query.split(Pattern.quote("="));
                results = entries.length > 1 ? entries[1] : null;
            }
        }

        return results;
    }
}
