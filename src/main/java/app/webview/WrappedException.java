/*
 * Unchecked exception that carries another throwable as its cause.
 */
package app.webview;

public class WrappedException extends RuntimeException {

    public WrappedException(final Throwable ex) {

        super(ex);
    }
}
