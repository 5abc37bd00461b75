/*
 * Checked exception with no state; callers distinguish this failure purely by catching its type.
 */
package io.live4.core.errors;

public class CanNotStartStream extends Exception {
}
