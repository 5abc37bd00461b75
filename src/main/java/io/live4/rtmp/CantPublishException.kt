/*
 * Runtime error for a failed publish whose message ends with its code.
 */
package io.live4.rtmp

class CantPublishException(message: String, val code: String) : RuntimeException("$message $code")
