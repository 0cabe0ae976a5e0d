/*
 * Lazily created singleton holding the web view's current and previous URL, the request method,
 * and load, error and login flags. The error handlers read it to choose a dialog and to pick the
 * URL to retry or go back to.
 */
package app.container.ui;

import android.net.MailTo;

import app.webview.WebViewHandler;

public class WebViewState {
    public String currentUrl;
    public String previousUrl;
    public String currentMethod;
    public boolean isPageLoaded;
    public boolean hasNoNetwork;
    public boolean hasHttpError;
    public boolean loggingIn;
    public boolean loggedIn;

    public static WebViewState instance;

    public static WebViewState getInstance() {
        if (instance == null) {
            instance = new WebViewState();
        }

        return instance;
    }

    /**
     * Each of markLoaded, markFailed and clear resets hasNoNetwork to false, and none of the
     * methods here sets it to true.
     */
    public void markLoaded() {
        this.hasNoNetwork = false;
        this.isPageLoaded = true;
        this.hasHttpError = false;
    }

    public void markFailed() {
        this.hasNoNetwork = false;
        this.isPageLoaded = false;
        this.hasHttpError = true;
    }

    public void clear() {
        this.hasNoNetwork = false;
        this.isPageLoaded = false;
        this.hasHttpError = false;
        this.loggingIn = false;
        this.loggedIn = false;
    }

    public void setUrl(String url, String method) {
        // A URL containing "index.html" is ignored when it is part of the current URL. Example:
        // current ".../login/index.html?x=1" and new ".../login/index.html".
        if (this.currentUrl != null && url.contains("index.html") && this.currentUrl.contains(url)) {
            return;
        }

        if (this.currentUrl == null || !this.currentUrl.equals(url)) {

            // Mailto and tel URLs never replace the current URL, so back still targets the last
            // page. Loading the same URL again leaves previousUrl unchanged.
            if (!MailTo.isMailTo(url) && !WebViewHandler.isTelUrl(url)) {
                this.previousUrl = this.currentUrl;
                this.currentUrl = url;
                this.currentMethod = method;
            }
        }
    }
}
