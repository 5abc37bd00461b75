/*
 * Installs local defaults for three Firebase Remote Config keys, then fetches and activates the
 * server values, logging the whole config before and after. The fetch completes asynchronously.
 * Until it does, reads return these defaults or values activated on an earlier run.
 */
package io.live4

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue
import org.slf4j.LoggerFactory

object Live4RemoteConfig {

    private val log = LoggerFactory.getLogger(Live4RemoteConfig::class.java)
    const val RC_ANDROID_SUBSCRIPTION_PAGE_DEFAULT_PLAN =
        "rc_android_subscription_page_default_plan"
    const val RC_ANDROID_SUBSCRIPTION_PAGE_IOS_TEXTS =
        "rc_android_subscription_page_ios_texts"
    const val RC_ANDROID_CHRISTMAS_PROMO_ENABLED = "christmas_promo_enabled"

    /**
     * Applied through setDefaults before the fetch, so every key has a value even when the fetch
     * fails.
     */
    val defaultConfig: Map<String, Any> = mapOf(
        RC_ANDROID_SUBSCRIPTION_PAGE_DEFAULT_PLAN to 1,
        RC_ANDROID_SUBSCRIPTION_PAGE_IOS_TEXTS to false,
        RC_ANDROID_CHRISTMAS_PROMO_ENABLED to false,
    )

    fun fetchAndActivate() {
        val remoteConfig = FirebaseRemoteConfig.getInstance()
        remoteConfig.setDefaults(defaultConfig)
        log.debug(
            "Firebase remote config defaults: {}",
            joinMapToString(remoteConfig.all)
        )
        // Runs on success and on failure alike. After a failure, the logged map still shows the
        // defaults or the previously activated values.
        remoteConfig.fetchAndActivate().addOnCompleteListener { result ->
            log.debug(
                "Firebase remote config fetched and activated. Success: {} Config: {}",
                result.isSuccessful,
                joinMapToString(remoteConfig.all)
            )
        }
    }

    /**
     * Renders each entry as key=value with asString(), separated by spaces. For example, two
     * entries become "a=1 b=false".
     */
    fun joinMapToString(map: Map<String, FirebaseRemoteConfigValue>): String {
        return map.entries.joinToString(" ") { entry ->
            "${entry.key}=${entry.value.asString()}"
        }
    }
}
