/*
 * Declares an unchecked exception type that carries only a message string.
 */
package io.live4.rtmp

class UnpublishedException(message: String) : RuntimeException(message)
