/*
 * Shared helpers for the app: JSON parsing through one shared Gson instance, enum lookup that
 * yields null instead of throwing, durations turned into short text, bitmap scaling and
 * conversion, and RxJava 1 operators that add logging, drop errors or attach labelled timeouts.
 * The logging operators only attach side-effect callbacks, so items, completion and errors still
 * reach downstream as before. Each `timeout` overload swaps the plain timeout for a
 * TimeoutException whose message names the label, the duration and the unit.
 */
package io.live4

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import org.json.JSONException
import org.json.JSONObject
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import rx.Completable
import rx.Observable
import rx.Single
import java.util.concurrent.TimeUnit

val gson = Gson()

fun <T : Any> String.parseJson(clazz: Class<T>): T = gson.fromJson(this, clazz)

/**
 * Only JsonSyntaxException is turned into null; any other exception thrown by Gson still
 * propagates to the caller.
 */
fun <T : Any> String.parseJsonOrNull(clazz: Class<T>): T? = try {
  gson.fromJson(this, clazz)
} catch (e: JsonSyntaxException) {
  null
}

fun String.toJSONObjectOrNull(): JSONObject? = try { JSONObject(this) } catch (e: JSONException) {
  null
}

inline fun <reified T : Any> String.parseJson(): T = gson.fromJson(this, T::class.java)

inline fun <reified T : Any> String.parseJsonOrNull(): T? = try {
  gson.fromJson(this, T::class.java)
} catch (e: JsonSyntaxException) {
  null
}

/**
 * enumValueOf needs the exact, case-sensitive constant name; an unknown name throws, and any such
 * Exception becomes null.
 */
inline fun <reified T : Enum<T>> safeValueOf(type: String): T? = try {
  enumValueOf<T>(type)
} catch (e: Exception) {
  null
}

inline fun <reified T : Enum<T>> String.toEnum(): T? = try {
  enumValueOf<T>(this)
} catch (e: Exception) {
  null
}

internal val log = LoggerFactory.getLogger(Live4App::class.java)

/**
 * The Int is taken as seconds and widened to Long before multiplying, so large second counts do
 * not overflow Int.
 */
fun Int.humanReadableTime(): String = (this * 1000L).humanReadableTime()

/**
 * Only the largest non-zero unit is reported, truncated: 90_000 gives minutes=1 and "1 min", and
 * 3_599_999 gives "59 min". Zero or negative input matches no branch and falls through to "msec".
 */
fun Long.humanReadableTime(): String {
  val minutes = TimeUnit.MILLISECONDS.toMinutes(this)
  val seconds = TimeUnit.MILLISECONDS.toSeconds(this)
  val hours = TimeUnit.MILLISECONDS.toHours(this)
  val days = TimeUnit.MILLISECONDS.toDays(this)

  return when {
    days > 0 -> "$days days"
    hours > 0 -> "$hours hr"
    minutes > 0 -> "$minutes min"
    seconds > 0 -> "$seconds sec"
    else -> "$this msec"
  }
}

fun bundle(key: String, value: String): Bundle {
  val bundle = Bundle()
  bundle.putString(key, value)
  return bundle
}

/**
 * The same instance is returned when the size already matches, so callers must not assume they get
 * a copy. Passing false disables filtering while scaling.
 */
fun rescaleBitmap(bitmap: Bitmap, w: Int, h: Int): Bitmap {
  return if (bitmap.width != w || bitmap.height != h) {
    Bitmap.createScaledBitmap(bitmap, w, h, false)
  } else {
    bitmap
  }
}

fun drawableToBitmap(drawable: Drawable): Bitmap {
  var bm: Bitmap?

  if (drawable is BitmapDrawable) {
    bm = drawable.bitmap

    // the drawable may hold no bitmap, in which case it is drawn below
    if (bm != null) {
      return bm
    }
  }

  // Drawables with no intrinsic size, such as plain colours, report values of 0 or below, so a 1x1
  // bitmap is drawn instead.
  if (drawable.intrinsicWidth > 0 && drawable.intrinsicHeight > 0) {
    bm = Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
  } else {
    // Single color bitmap will be created of 1x1 pixel
    bm = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
  }

  val canvas = Canvas(bm!!)
  // The bounds must match the canvas, or the drawable would paint at its old bounds and could
  // leave the bitmap partly empty.
  drawable.setBounds(0, 0, canvas.width, canvas.height)
  drawable.draw(canvas)

  return bm!!
}

/**
 * Any upstream error becomes a normal completion with no further items; items emitted before the
 * error are still delivered.
 */
fun <T> Observable<T>.ignoreErrors(): Observable<T> {
  return this.onErrorResumeNext {
    log.debug("ignored error $it")
    Observable.empty()
  }
}

fun <T : Any> Observable<T>.logSubscribe(name: String, log: Logger): Observable<T> {
  return this
      .doOnSubscribe { log.debug("{} subscribe", name) }
      .doOnUnsubscribe { log.debug("{} unsubscribe", name) }
}

/**
 * Errors are logged at warn level, so failures show up even when debug logging is off.
 */
fun <T : Any> Observable<T>.logEach(name: String, log: Logger): Observable<T> {
  return this
      .doOnSubscribe { log.debug("{} subscribe", name) }
      .doOnUnsubscribe { log.debug("{} unsubscribe", name) }
      .doOnNext { log.debug("{}: {}", name, it) }
      .doOnTerminate { log.debug("{}: terminate", name) }
      .doOnError { log.warn("{}: {}", name, it.toString()) }
}

fun <T : Any> Single<T>.logEach(name: String, log: Logger): Single<T> {
  return this
      .doOnSubscribe { log.debug("{} subscribe", name) }
      .doOnUnsubscribe { log.debug("{} unsubscribe", name) }
      .doOnSuccess { log.debug("{}: {}", name, it) }
      .doOnError { log.warn("{}: {}", name, it.toString()) }
}

/**
 * doOnRequest also logs the backpressure request counts that downstream asks for.
 */
fun <T : Any> Observable<T>.logAll(name: String, log: Logger): Observable<T> {
  return this
      .doOnSubscribe { log.debug("{} subscribe", name) }
      .doOnUnsubscribe { log.debug("{} unsubscribe", name) }
      .doOnNext { log.debug("{}: {}", name, it) }
      .doOnError { log.warn("{}: {}", name, it.toString()) }
      .doOnTerminate { log.debug("{} terminate", name) }
      .doOnCompleted { log.debug("{} completed", name) }
      .doOnRequest { log.debug("{} request {}", name, it) }
}

/**
 * Same callbacks as logEach at trace level, except that errors stay at warn and termination is not
 * logged.
 */
fun <T : Any> Observable<T>.logTraceEach(name: String, log: Logger): Observable<T> {
  return this
      .doOnSubscribe { log.trace("{} subscribe", name) }
      .doOnUnsubscribe { log.trace("{} unsubscribe", name) }
      .doOnNext { log.trace("{}: {}", name, it) }
      .doOnError { log.warn("{}: {}", name, it.toString()) }
}

/**
 * A timeout whose TimeoutException names what was waited for.
 */
fun <T> Observable<T>.timeout(timeout: Long, unit: TimeUnit, label: String): Observable<T> =
    this.timeout(timeout, unit, Observable.error(java.util.concurrent.TimeoutException("$label: timeout $timeout $unit")))

/**
 * On timeout, the Single fails with, for example, "upload: timeout 5 SECONDS" for label "upload",
 * 5 and SECONDS.
 */
fun <T> Single<T>.timeout(timeout: Long, unit: TimeUnit, label: String): Single<T> =
    this.timeout(timeout, unit, Single.error(java.util.concurrent.TimeoutException("$label: timeout $timeout $unit")))

fun Completable.timeout(timeout: Long, unit: TimeUnit, label: String): Completable =
    this.timeout(timeout, unit, Completable.error(java.util.concurrent.TimeoutException("$label: timeout $timeout $unit")))
