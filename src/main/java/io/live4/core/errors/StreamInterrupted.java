/*
 * Checked exception that wraps the failure that caused it, available through getCause.
 */
package io.live4.core.errors;

public class StreamInterrupted extends Exception {

    public StreamInterrupted(Throwable cause) {
        super(cause);
    }

}
