/*
 * Unchecked exception that carries only a message, so callers need not declare it.
 */
package io.live4.camera

class UnsupportedCameraException(message: String) : RuntimeException(message)
