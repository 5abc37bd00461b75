/*
 * Restream user profile; absent JSON fields keep these defaults, brandingOn true.
 */
package io.live4.restream

data class RestreamProfile(val id: Int = 0, val username: String = "", val email: String = "", val brandingOn: Boolean = true)
