/*
 * Checked exception with no fields or message; its type alone carries the signal.
 */
package io.live4.core.errors;

public class FBMissingAppAuth extends Exception {
}
