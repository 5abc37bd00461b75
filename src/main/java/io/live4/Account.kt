/*
 * Enumerates the account choices Accounts picks between; None is used when no login is present.
 */
package io.live4

enum class Account { Facebook, Restream, None }
