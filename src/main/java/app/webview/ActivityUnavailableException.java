package app.webview;

/**
 * Signals that the activity cannot be used to show messages to the user.
 */
public class ActivityUnavailableException extends Exception {

    /**
     * Checked exception, so every caller of getPresenter has to decide what to do when no message
     * can be shown.
     */
    public ActivityUnavailableException(final String reason) {

        super(reason);
    }
}
