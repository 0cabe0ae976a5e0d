package app.webview;

public interface ViewListener {
}
