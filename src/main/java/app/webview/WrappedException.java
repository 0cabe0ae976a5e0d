package app.webview;

public class WrappedException extends Exception {

    public WrappedException(final Throwable ex) {

        super(ex);
    }
}
