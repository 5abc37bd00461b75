/*
 * Supplies shared defaults for cameras. It keeps subscriptions by id and signals disconnection
 * once through a replaying subject. It turns seen byte and microsecond counters into audio and
 * video bitrates. Subclasses must assign the status and power observables before their getters are
 * called. Resolution and power changes fail unless a subclass overrides them.
 */
package io.live4.camera

import com.vg.util.SubscriptionMap
import org.slf4j.LoggerFactory
import rx.Observable
import rx.Subscription
import rx.schedulers.Schedulers
import rx.subjects.BehaviorSubject
import rx.subscriptions.Subscriptions
import java.util.concurrent.atomic.AtomicLong

abstract class BaseCamera : ICamera {

    companion object {
        private val log = LoggerFactory.getLogger(BaseCamera::class.java)
    }

    /**
     * Read with !! in getSharedStatusUpdates, so it must be set before that call.
     */
    protected var _sharedStatusUpdates: Observable<out ICameraStatus>? = null

    /**
     * Returned with !! by powerStatus, so it must be set before that call.
     */
    protected var sharedPowerStatus: Observable<Boolean>? = null

    protected val subscriptions = SubscriptionMap()

    /**
     * Producers add to these; getBitrate divides bytes by microseconds.
     */
    val seenAudioUsec = AtomicLong()
    val seenAudioBytes = AtomicLong()
    val seenVideoUsec = AtomicLong()
    val seenVideoBytes = AtomicLong()

    /**
     * A BehaviorSubject replays its last value, so onDisconnected subscribers that arrive after
     * disconnect still get true.
     */
    private val disconnectedEvent = BehaviorSubject.create<Boolean>()

    protected abstract val status: Observable<out ICameraStatus>

    override fun setFpsRes(fpsres: FpsRes): Observable<out ICameraStatus> {
        return Observable.error(RuntimeException("setResolution not implemented"))
    }

    /**
     * An unknown id yields an already-unsubscribed Subscription rather than null.
     */
    override fun getSub(id: String): Subscription {
        return subscriptions.get(id) ?: Subscriptions.unsubscribed()
    }

    override fun putSub(id: String, subscription: Subscription) {
        subscriptions.replace(id, subscription)
    }

    override fun addSubs(vararg subscriptions: Subscription) {
        this.subscriptions.addAll(*subscriptions)
    }

    override fun disconnect() {
        // Subscriptions are cleared before the event fires, so listeners see a camera with no
        // active subscriptions.
        subscriptions.clear()
        disconnectedEvent.onNext(true)
    }

    /**
     * take(1) completes the stream after the first signal.
     */
    fun onDisconnected(): Observable<Boolean> = disconnectedEvent.take(1).doOnNext { b ->
        log.debug("{} isDisconnected {}", this, b)
    }

    override fun getBitrate(): Pair<Long, Long> {
        val audioDurationUsec = seenAudioUsec.get()
        val videoDurationUsec = seenVideoUsec.get()

        // A zero duration gives 0 instead of dividing by zero. Example: 125000 bytes over 1000000
        // usec gives 8*125000*1000000/1000000 = 1000000 bits per second.
        val audioBitrate = when (audioDurationUsec) {
            0L -> 0L
            else -> 8L * seenAudioBytes.get() * 1000000L / audioDurationUsec
        }

        val videoBitrate = when (videoDurationUsec) {
            0L -> 0L
            else -> 8L * seenVideoBytes.get() * 1000000L / videoDurationUsec
        }

        return Pair(audioBitrate, videoBitrate)
    }

    override fun getSharedStatusUpdates(): Observable<out ICameraStatus> {
        // Each call returns a view that delivers on a new thread.
        return _sharedStatusUpdates!!.observeOn(Schedulers.newThread())
    }

    override fun powerStatus(): Observable<Boolean> {
        return sharedPowerStatus!!
    }

    override fun setPower(on: Boolean): Observable<Boolean> {
        log.error("camera power {} not implemented", if (on) "ON" else "OFF")
        return Observable.error(IllegalStateException("setPower not implemented"))
    }

}//class BaseCamera
