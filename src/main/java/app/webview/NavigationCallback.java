/*
 * Empty marker interface; WebViewHandler casts its callback of this type to WebViewController.
 */
package app.webview;

public interface NavigationCallback {
}
