/*
 * Checked exception with no fields or message; only its type identifies the failure to a catch
 * block.
 */
package io.live4.core.errors;

public class CameraDisconnectedFor5Mins extends Exception {
}
