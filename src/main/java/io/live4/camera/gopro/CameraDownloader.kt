/*
 * Streams a file from an HTTP server as ByteBuffers by sending ranged GET requests that start at
 * the byte already received, so a file that is still growing can be followed. bytes() makes one
 * request from the current offset. It rejects HTML or empty-range replies as 416 errors, and
 * otherwise emits the body in chunks while advancing startByte. progressiveDownloadRetry retries a
 * 416 up to twice after LRVRetryTimeout, and each time the body completes it resubscribes after a
 * delay taken from nextRequestTime. The atomic offset and timestamps carry state between these
 * resubscriptions, and requests and body reads run on one shared daemon thread.
 */
package io.live4.camera.gopro

import com.github.davidmoten.rx.RetryWhen
import com.google.common.base.Preconditions
import com.vg.live.worker.Allocator
import com.vg.util.BuffersWithAllocator
import com.vg.util.DaemonThreadFactory
import io.live4.apiclient.internal.HttpUtils
import io.live4.apiclient.internal.UnhandledResponseException
import io.live4.network.discardBody
import io.live4.network.syncResponseRx
import org.apache.commons.io.IOUtils
import org.slf4j.LoggerFactory
import rx.Observable
import rx.schedulers.Schedulers
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Response
import java.io.InputStream
import java.nio.ByteBuffer
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

/**
 * Download GOPRO LRV video in blocks while it's growing on camera
 */
class CameraDownloader private constructor(
    internal val client: OkHttpClient,
    internal val url: HttpUrl,
    internal val allocator: Allocator
) {
    /**
     * Offset of the next byte to request. It grows by each emitted buffer's remaining count, so
     * after a partial body or a repeat the next request resumes right after the last byte
     * delivered.
     */
    internal val startByte = AtomicLong()
    /**
     * Set only by progressiveDownloadRetry on subscription; with progressiveDownload it stays 0.
     * It is the reference point for the rate estimate in nextRequestTime.
     */
    internal val downloadStartTime = AtomicLong()
    /**
     * Written after each response and read by the repeatWhen in retry() to decide when to request
     * again.
     */
    internal val nextRequestTime = AtomicLong()
    internal val requestStartTime = AtomicLong()

    private fun bytes(): Observable<ByteBuffer> {
        // fromCallable reads startByte at subscription time rather than at construction, so every
        // resubscription from retry or repeat picks up the current offset.
        return Observable.fromCallable({ startByte.get() }).concatMap({ l ->
            downloadRange(client, url, l!!, -1L).doOnSubscribe {
                    log.debug("request {} from {}", url, l)
                    requestStartTime.set(System.currentTimeMillis())
                }.doOnNext { response ->
                    nextRequestTime.set(nextRequestTime(response, requestStartTime.get()))
                }
        }).concatMap({ response ->
                val contentRange = response.header("Content-Range") ?: ""
                val contentType = response.header("Content-Type")
                // byteCount yields 0 for an unparsable header as well as for an empty range, so
                // both cases take the error branch.
                val noBytes = byteCount(contentRange) == 0L
                if (("text/html" == contentType) || noBytes) {
                    log.debug("content bytes: {} type: {}", contentRange, contentType)
                    // The body will not be consumed here, so it is closed before the error is
                    // built.
                    IOUtils.closeQuietly(response.body)
                    // A synthetic 416 makes requestRangeNotSatisfied, and thus retry(), treat this
                    // reply like a range the camera cannot serve yet.
                    Observable.error<ByteBuffer>(
                        UnhandledResponseException(
                            Response.Builder()
                                .code(RANGE_NOT_SATISFIED)
                                .message("no bytes or crazy response")
                                .request(response.request)
                                .protocol(response.protocol)
                                .build()
                        )
                    )
                } else {
                    // doOnNext runs before the buffer reaches downstream, so startByte already
                    // counts it when the subscriber sees it.
                    downloadBody(response, allocator).doOnNext { buffer ->
                        startByte.addAndGet(buffer.remaining().toLong())
                    }
                        .unsubscribeOn(
                            downloaderScheduler
                        )
                        .subscribeOn(downloaderScheduler)
                        .doOnUnsubscribe { log.debug("downloader unsubscribe") }
                }
            }
        )
    }

    /**
     * Uses the camera's reported total length and the time since the download began to estimate
     * throughput and schedule the next request. For example, a total of 10,000,000 bytes at 20,000
     * ms elapsed gives bps 500,000 and a delay of 524288000 / 500000 = 1048 ms. A missing header,
     * a range starting at 0, or a non-positive total falls back to LRVRetryTimeout.
     */
    internal fun nextRequestTime(r: Response, reqStartTime: Long): Long {
        val contentRange = r.header("Content-Range") ?: return reqStartTime + GoproBitrates.LRVRetryTimeout
        val range = ContentRange.parseContentRange(contentRange)
        log.debug("Range {} {} bytes", contentRange, range.count)
        val totalLength = range.getTotalLength()
        if (totalLength > 0 && range.start != 0L) {
            val elapsedMs = reqStartTime - downloadStartTime.get()
            // max(1, elapsedMs) keeps the division defined when the request starts in the same
            // millisecond as the download.
            val bps = 1000 * totalLength / Math.max(1, elapsedMs)
            // bps becomes 0 when 1000 * totalLength is less than elapsedMs; that case and a
            // non-positive elapsedMs both use the fixed timeout.
            val delayMs = if (elapsedMs > 0 && bps != 0L) (524288000L / bps) else GoproBitrates.LRVRetryTimeout
            log.debug(
                "{} bytes in {} msec {}Bps delay: {}msec",
                totalLength,
                elapsedMs,
                bps,
                delayMs
            )
            return reqStartTime + delayMs
        }
        return reqStartTime + GoproBitrates.LRVRetryTimeout
    }

    private fun retry(obs: Observable<ByteBuffer>): Observable<ByteBuffer> {
        // Only 416 errors are retried, at most twice; any other error, or a third 416, ends the
        // stream. The log action can call response() because retryIf admits only
        // UnhandledResponseException.
        return obs.retryWhen(
            RetryWhen.delay(GoproBitrates.LRVRetryTimeout, TimeUnit.MILLISECONDS)
                .maxRetries(2)
                .retryIf { err -> requestRangeNotSatisfied(err) }
                .action { retryMessage ->
                    log.info(
                        "retry {} in {} msec",
                        response(retryMessage.throwable()).request.url.toString(),
                        retryMessage.durationMs()
                    )
                }
                .build()
        ).repeatWhen({ observable ->
            observable.flatMap({
                val now = System.currentTimeMillis()
                val expected = nextRequestTime.get()
                // Clamped to 0 when the scheduled time has already passed, which gives an
                // immediate repeat.
                val delay = Math.max(0, expected - now)
                CameraDownloader.log.debug(
                    "expected start {} now {} delay {}", expected,
                    now, delay
                )
                Observable.timer(delay, TimeUnit.MILLISECONDS)
            })
        }
        )
    }

    companion object {

        internal val log = LoggerFactory.getLogger(CameraDownloader::class.java)
        /**
         * One daemon thread is shared by all instances, so requests and body reads from every
         * downloader run one after another and do not keep the JVM alive.
         */
        internal val downloaderScheduler = Schedulers.from(
            Executors.newSingleThreadExecutor(
                DaemonThreadFactory.daemons(
                    CameraDownloader::class.java
                )
            )
        )
        private const val RANGE_NOT_SATISFIED = 416

        /**
         * A single pass with no retry or repeat; it completes when one response body has been
         * read.
         */
        fun progressiveDownload(
            client: OkHttpClient, url: HttpUrl,
            allocator: Allocator
        ): Observable<ByteBuffer> {
            return CameraDownloader(client, url, allocator).bytes()
        }

        fun progressiveDownloadRetry(
            client: OkHttpClient, url: HttpUrl,
            allocator: Allocator
        ): Observable<ByteBuffer> {
            val downloader = CameraDownloader(client, url, allocator)
            // The timestamp is attached to the outer observable, so it is set once per subscriber
            // and not on each inner repeat.
            return downloader.retry(downloader.bytes()).doOnSubscribe {
                    downloader.downloadStartTime.set(System.currentTimeMillis())
                }
        }

        /**
         * Observable.using closes the stream when the buffers terminate or are unsubscribed; the
         * response is assumed to have a body.
         */
        internal fun downloadBody(r: Response, allocator: Allocator): Observable<ByteBuffer> {
            return Observable.using(
                { r.body!!.byteStream() },
                { stream -> bytesObservable(stream, allocator) },
                { stream -> IOUtils.closeQuietly(stream) }
            )
        }

        private fun bytesObservable(
            stream: InputStream,
            allocator: Allocator
        ): Observable<ByteBuffer> {
            return Observable.create(
                BuffersWithAllocator(
                    stream,
                    allocator
                )
            )
                .doOnRequest { n ->
                    Preconditions.checkState(
                        n == null || n != java.lang.Long.MAX_VALUE,
                        "reactive pull disabled"
                    )
                }
        }

        internal fun byteCount(rangeHeader: String): Long {
            var l = 0L
            try {
                val range = ContentRange.parseContentRange(rangeHeader)
                l = range.count
            } catch (err: Exception) {
                // an unparsable range counts as no bytes
            }

            return l
        }

        internal fun downloadRange(
            c: OkHttpClient,
            url: HttpUrl,
            startByte: Long,
            endByte: Long
        ): Observable<Response> {
            val request = HttpUtils.GETRange(url, startByte, endByte)
            // Only 200 and 206 pass through. Other codes have their body discarded and become an
            // UnhandledResponseException, so a real 416 reaches retry() the same way as the
            // synthetic one.
            return (c.syncResponseRx(request)
                .subscribeOn(
                    CameraDownloader.downloaderScheduler
                )
                .doOnSubscribe {
                    log.trace("{} {} @{}", request.method, request.url.toString(), startByte)
                }
                .doOnNext { response ->
                    log.trace(
                        "{} {} @{} {}",
                        request.method,
                        request.url.toString(),
                        startByte,
                        response.header("Last-Modified")
                    )
                }
                ).concatMap { response ->
                    if (response.code == 200 || response.code == 206) {
                        Observable.just(response)
                    } else {
                        response.discardBody()
                        Observable.error<Response>(UnhandledResponseException(response))
                    }
                }
        }

        fun requestRangeNotSatisfied(err: Throwable): Boolean {
            // True for both server-sent and synthetic 416 responses.
            return err is UnhandledResponseException && RANGE_NOT_SATISFIED == response(err).code
        }

        fun response(err: Throwable): Response {
            // Any other throwable type fails this check instead of being cast.
            Preconditions.checkArgument(err is UnhandledResponseException)
            return (err as UnhandledResponseException).response
        }
    }
}
