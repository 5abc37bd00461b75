/*
 * Checked exception that only wraps an underlying cause, which getCause returns to whoever catches
 * it.
 */
package io.live4.core.errors;

public class FirstFrameNotReceived extends Exception {

    public FirstFrameNotReceived(Throwable cause) {
        super(cause);
    }

}
