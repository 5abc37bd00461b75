/*
 * Checked exception that only wraps a cause, exposed through getCause to the handler.
 */
package io.live4.core.errors;

public class NoInternet extends Exception {

    public NoInternet(Throwable cause) {
        super(cause);
    }

}
