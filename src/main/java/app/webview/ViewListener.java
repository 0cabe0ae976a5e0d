/*
 * Callbacks a WebView host receives for page start, progress, finish and errors, and for
 * URL-override and deep-link decisions, which may throw ActivityUnavailableException.
 */
package app.webview;

import org.json.JSONObject;

public interface ViewListener {

    void onPageStarted(String url);

    void onPageFinished(String url);

    void onPageLoading(String url, int progress);

    void onReceivedError(JSONObject error);

    boolean onOverrideUrlLoading(String url, String method) throws ActivityUnavailableException;

    void onDeepLinkNavigation(String url) throws ActivityUnavailableException;

    String getBaseUrl();
}
