package io.live4

/**
 * Analytics event names for the outcome of a Facebook permission request, e.g.
 * "fb_perm_granted_publish_video". Firebase takes at most 40 letters, digits and underscores.
 */
object FirebaseEvents {
    fun canceledPermission(perm: String): String = event("canceled", perm)

    fun grantedPermission(perm: String): String = event("granted", perm)

    fun declinedPermission(perm: String): String = event("declined", perm)

    private fun event(outcome: String, perm: String): String =
        "fb_perm_${outcome}_${perm.replace(Regex("[^A-Za-z0-9_]"), "_")}".take(40)
}
