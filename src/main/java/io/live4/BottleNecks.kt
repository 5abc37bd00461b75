package io.live4

import com.vg.live.video.AVFrame
import org.slf4j.LoggerFactory
import rx.Observable
import rx.Observer
import rx.Subscription
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * Counts the video frames that pass each stage of the live pipeline (camera, decoder, encoder,
 * interleaver, RTMP sender) and logs every few seconds the rates and the first stage that falls
 * behind the one before it.
 */
class BottleNecks {
    class Meter(val name: String) : Observer<AVFrame> {
        internal val count = AtomicInteger()
        override fun onNext(t: AVFrame?) {
            count.incrementAndGet()
        }

        override fun onError(e: Throwable) {}

        override fun onCompleted() {}
    }

    val camera = Meter("camera")
    val decoded = Meter("decoded")
    val encoded = Meter("encoded")
    val interleaved = Meter("interleaved")
    val sent = Meter("sent")

    @Volatile
    private var halfFps = false

    /** The transcoder keeps every second frame of a source above 59 fps. */
    fun setHalfFps(half: Boolean) {
        halfFps = half
    }

    fun subscribe(): Subscription = Observable.interval(PERIOD_SEC, PERIOD_SEC, TimeUnit.SECONDS).subscribe {
        val stages = listOf(camera, decoded, encoded, interleaved, sent)
        val fps = stages.map { it.count.getAndSet(0).toDouble() / PERIOD_SEC }
        // Stages after the encoder see half the camera's frames in half-fps mode.
        val expected = fps.mapIndexed { i, _ -> if (halfFps && i >= 2) fps[0] / 2 else fps[0] }
        val slow = stages.indices.firstOrNull { i -> i > 0 && fps[i] < expected[i] * 0.8 }
        log.debug("fps {} bottleneck {}", stages.zip(fps).joinToString { "${it.first.name}=${it.second}" },
                slow?.let { stages[it].name } ?: "none")
    }

    companion object {
        private val log = LoggerFactory.getLogger(BottleNecks::class.java)
        private const val PERIOD_SEC = 5L
    }
}
