/*
 * Checked exception with no fields or message; the type itself is the signal.
 */
package io.live4.core.errors;

public class StorageFull extends Exception {
}
