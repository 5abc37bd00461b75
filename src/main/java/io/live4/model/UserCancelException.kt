/*
 * Plain Exception subclass that carries only a message and no cause.
 */
package io.live4.model

class UserCancelException(message: String) : Exception(message)
