/*
 * Wraps the app's default SharedPreferences in typed properties and functions, so callers read and
 * write settings without handling keys themselves. Each getter fetches the preferences again and
 * falls back to a fixed default when a key is absent. Each setter opens a fresh editor and commits
 * with apply(), which updates memory at once and writes to disk in the background. Enum values are
 * stored by their name and read back through enumValueOf, while pages, groups and Restream data
 * are stored as JSON strings. changes() turns later edits into a stream of changed keys.
 */
package io.live4

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import io.live4.camera.gopro.GoproModel
import io.live4.facebook.Group
import io.live4.facebook.PageAccount
import io.live4.facebook.Privacy
import io.live4.restream.RestreamAccessToken
import io.live4.restream.RestreamProfile
import rx.Emitter
import rx.Observable

class Live4Preferences(private val context: Context) {

    companion object {
        const val RECORD_AND_STREAM = "record_and_stream"
        const val LAST_STREAM_PAGE = "last_stream_page"
        const val LAST_STREAM_GROUP = "last_stream_group"
        const val LAST_STREAM_PRIVACY = "last_stream_privacy"
        const val ACTIVE_ACCOUNT = "active_account"
        const val ENABLE720 = "enable720p"
        const val SUGGEST720 = "suggest720p"
        const val DONT_SHOW_LOCATION_DISABLED = "dontShowLocationDisabled"
        const val GP_MODEL = "gp_model"
        const val GP_FIRMWARE = "gp_firmware"
        const val NEVER_CONNECTED = "neverConnected"
        const val WATERMARK_TYPE = "watermark_type"
        const val CUSTOM_LOGO_ABS_PATH = "custom_logo_uri"
        const val RESTREAM_ACCESS_TOKEN = "restream_access_token"
        const val RESTREAM_USER_PROFILE = "restream_user_profile"
        const val SUCCESS_STREAMS_COUNT = "success_streams_count"
        const val APPLICATION_RATED = "application_rated"
        const val TURN_OFF_SIGNATURE = "turn_off_signature"
        const val NEVER_SHOW_FB_PRIVACY_ALERT = "never_show_fb_privacy_alert"
        const val SHOW_SURVEY = "show_survey"
        const val SHOW_PERSONAL_BUSINESS = "show_personal_business"
        const val YEARLY_SUBSCRIPTION_ACTIVATED = "YEARLY_SUBSCRIPTION_ACTIVATED"
        const val MONTHLY_SUBSCRIPTION_ACTIVATED = "MONTHLY_SUBSCRIPTION_ACTIVATED"
        const val THREE_MONTH_SUBSCRIPTION_ACTIVATED = "THREE_MONTH_SUBSCRIPTION_ACTIVATED"
        const val FORCE_ENABLE_CELLULAR = "FORCE_ENABLE_CELLULAR"
    }

    /**
     * Emits the key of each preference change for as long as a subscription lasts. A listener is
     * registered for each subscriber and unregistered when that subscription is cancelled. No
     * backpressure strategy is applied, so a slow consumer must cope with bursts itself.
     */
    fun changes() = Observable.create<String>({
        // Captured once so that the same instance both registers and unregisters the listener. The
        // cancellation closure also holds the listener, which keeps it reachable, since
        // SharedPreferences does not keep a strong reference to its listeners.
        val prefs = prefs
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            it.onNext(key)
        }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        it.setCancellation { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }, Emitter.BackpressureMode.NONE)

    var isAnnualSubscriptionActive: Boolean
        get() = prefs.getBoolean(YEARLY_SUBSCRIPTION_ACTIVATED, false)
        set(isActive) = edit.putBoolean(YEARLY_SUBSCRIPTION_ACTIVATED, isActive).apply()

    var isForceEnableCellular: Boolean
        get() = prefs.getBoolean(FORCE_ENABLE_CELLULAR, false)
        set(value) = edit.putBoolean(FORCE_ENABLE_CELLULAR, value).apply()

    /**
     * A missing key falls back to DefaultLogo. So does a stored name that matches no constant,
     * because enumValueOf throws and the catch turns that into null.
     */
    val streamWatermarkType: StreamWatermarkType
        get() {
            return get(prefs, WATERMARK_TYPE)?.let {
                try {
                    enumValueOf<StreamWatermarkType>(it)
                } catch (e: Exception) {
                    null
                }
            } ?: StreamWatermarkType.DefaultLogo
        }

    /**
     * Returns an empty string, not null, when no path has been saved.
     */
    var customWatermarkAbsPath: String
        get() = get(prefs, CUSTOM_LOGO_ABS_PATH) ?: ""
        set(path) = edit.putString(CUSTOM_LOGO_ABS_PATH, path).apply()

    var restreamUserProfile: RestreamProfile?
        get() = get(prefs, RESTREAM_USER_PROFILE)?.let { it.parseJson(RestreamProfile::class.java) }
        set(profile) = edit.putString(RESTREAM_USER_PROFILE, gson.toJson(profile)).apply()

    /**
     * An absent key yields the RestreamAccessToken.NONE sentinel instead of null, so callers
     * compare against NONE.
     */
    var restreamAccessToken: RestreamAccessToken
        get() = get(prefs, RESTREAM_ACCESS_TOKEN)
            ?.let { it.parseJson(RestreamAccessToken::class.java) }
            ?: RestreamAccessToken.NONE
        set(token) = edit.putString(RESTREAM_ACCESS_TOKEN, gson.toJson(token)).apply()

    /**
     * Because isRecordAndStream defaults to true, this stays false until record-and-stream is
     * switched off.
     */
    val isBroadcastOnly get() = !isRecordAndStream

    var isRecordAndStream: Boolean
        get() = prefs.getBoolean(RECORD_AND_STREAM, true)
        set(isRecordAndStream) = edit.putBoolean(RECORD_AND_STREAM, isRecordAndStream).apply()

    val isAppRated get() = prefs.getBoolean(APPLICATION_RATED, false)

    var isShowPersonalBusiness: Boolean
        get() = prefs.getBoolean(SHOW_PERSONAL_BUSINESS, true)
        set(isShowPersonalBusiness) = edit.putBoolean(SHOW_PERSONAL_BUSINESS, isShowPersonalBusiness)
            .apply()

    var isMonthlySubscriptionActive: Boolean
        get() = prefs.getBoolean(MONTHLY_SUBSCRIPTION_ACTIVATED, false)
        set(isActive) = edit.putBoolean(MONTHLY_SUBSCRIPTION_ACTIVATED, isActive).apply()

    var isThreeMonthsSubscriptionActive: Boolean
        get() = prefs.getBoolean(THREE_MONTH_SUBSCRIPTION_ACTIVATED, false)
        set(isActive) = edit.putBoolean(THREE_MONTH_SUBSCRIPTION_ACTIVATED, isActive).apply()

    /**
     * The page last used for streaming. It is null when none was saved or after savePage(null)
     * removed it.
     */
    val page: PageAccount?
        get() = get(prefs, LAST_STREAM_PAGE)?.let { it.parseJson(PageAccount::class.java) }

    val group: Group?
        get() = get(prefs, LAST_STREAM_GROUP)?.let { it.parseJson(Group::class.java) }

    /**
     * Uses the same fallback as the watermark type: a missing or unrecognised name gives
     * Privacy.Public.
     */
    val privacy: Privacy
        get() {
            return get(prefs, LAST_STREAM_PRIVACY)?.let {
                try {
                    enumValueOf<Privacy>(it)
                } catch (e: Exception) {
                    null
                }
            } ?: Privacy.Public
        }

    val isSignatureOff: Boolean
        get() = prefs.getBoolean(TURN_OFF_SIGNATURE, false)

    var isShowSurvey: Boolean
        get() = prefs.getBoolean(SHOW_SURVEY, true)
        set(isShowSurvey) = edit.putBoolean(SHOW_SURVEY, isShowSurvey).apply()

    /**
     * Round-trips through the enum name written by the setter. An unknown or missing name reads
     * back as Account.None.
     */
    var activeAccount: Account
        get() {
            return get(prefs, ACTIVE_ACCOUNT)?.let {
                try {
                    enumValueOf<Account>(it)
                } catch (e: Exception) {
                    null
                }
            } ?: Account.None
        }
        set(account) = edit.putString(ACTIVE_ACCOUNT, account.name).apply()

    var is720pEnabled: Boolean
        get() = prefs.getBoolean(ENABLE720, false)
        set(enable720p) = edit.putBoolean(ENABLE720, enable720p).apply()

    var suggest720p: Boolean
        get() = prefs.getBoolean(SUGGEST720, true)
        set(suggest720p) = edit.putBoolean(SUGGEST720, suggest720p).apply()

    /**
     * Stores model.toString() rather than an enum name, so cameraModel() returns a plain string
     * and never a GoproModel.
     */
    fun setCameraModel(model: GoproModel) {
        edit.putString(GP_MODEL, model.toString()).apply()
    }

    /**
     * Returns "Undefined" until a model has been saved.
     */
    fun cameraModel(): String {
        return get(prefs, GP_MODEL) ?: "Undefined"
    }

    fun setCameraFWVersion(version: String) {
        edit.putString(GP_FIRMWARE, version).apply()
    }

    fun cameraFWVersion(): String {
        return get(prefs, GP_FIRMWARE) ?: "Undefined"
    }

    /**
     * Returns true until setNeverConnectedFalse() runs; no method here sets it back to true.
     */
    fun neverConnected(): Boolean {
        return prefs.getBoolean(NEVER_CONNECTED, true)
    }

    fun setNeverConnectedFalse() {
        edit.putBoolean(NEVER_CONNECTED, false).apply()
    }

    fun setStreamWatermark(type: StreamWatermarkType) {
        edit.putString(WATERMARK_TYPE, type.name).apply()
    }

    fun successStreamsCount() = prefs.getInt(SUCCESS_STREAMS_COUNT, 0)

    /**
     * Read, add one, then write. For example, a stored 4 becomes 5. apply() updates the in-memory
     * map straight away, so the next read already sees 5.
     */
    fun incrementSuccessStreamCounter() {
        val counter = prefs.getInt(SUCCESS_STREAMS_COUNT, 0) + 1
        edit.putInt(SUCCESS_STREAMS_COUNT, counter).apply()
    }

    fun setAppIsRated() {
        edit.putBoolean(APPLICATION_RATED, true).apply()
    }

    fun dontShowLocationDisabled(): Boolean {
        return prefs.getBoolean(DONT_SHOW_LOCATION_DISABLED, false)
    }

    fun setDontShowLocationDisabled(isInvisible: Boolean) {
        edit.putBoolean(DONT_SHOW_LOCATION_DISABLED, isInvisible).apply()
    }

    /**
     * Passing null removes the key instead of storing JSON, so page then reads back as null.
     */
    fun savePage(page: PageAccount?) {
        if (page == null) {
            edit.remove(LAST_STREAM_PAGE).apply()
        } else {
            edit.putString(LAST_STREAM_PAGE, gson.toJson(page)).apply()
        }
    }

    /**
     * Same contract as savePage: null clears the saved group and group returns null.
     */
    fun saveGroup(group: Group?) {
        if (group == null) {
            edit.remove(LAST_STREAM_GROUP).apply()
        } else {
            edit.putString(LAST_STREAM_GROUP, gson.toJson(group)).apply()
        }
    }

    /**
     * Stored by enum name, which the privacy getter parses back.
     */
    fun savePrivacy(privacyLevel: Privacy) {
        edit.putString(LAST_STREAM_PRIVACY, privacyLevel.name).apply()
    }

    fun setSignatureIsOff(isOff: Boolean) {
        edit.putBoolean(TURN_OFF_SIGNATURE, isOff).apply()
    }

    /**
     * Writes the flag as given, and showPrivacyAlert() reads it back with a default of true, so
     * the alert shows until false is stored.
     */
    fun setShowPrivacyAlert(isVisible: Boolean) {
        edit.putBoolean(NEVER_SHOW_FB_PRIVACY_ALERT, isVisible).apply()
    }

    fun showPrivacyAlert(): Boolean {
        return prefs.getBoolean(NEVER_SHOW_FB_PRIVACY_ALERT, true)
    }

    /**
     * Looked up on every access. Android caches the default instance, so repeated lookups return
     * the same object.
     */
    private val prefs: SharedPreferences
        get() = PreferenceManager.getDefaultSharedPreferences(context)

    /**
     * Each access creates a new editor. Each setter's put and apply is therefore a separate
     * commit, and writes made through separate accesses are never batched.
     */
    private val edit: SharedPreferences.Editor
        get() = PreferenceManager.getDefaultSharedPreferences(context).edit()

    /**
     * Returns null when the key is absent. getString throws ClassCastException if the key holds a
     * non-string value.
     */
    private fun get(prefs: SharedPreferences, key: String) = prefs.getString(key, null)
}
