/*
 * Wraps an RTMP client in RxJava observables that connect, create a stream, start a live publish
 * and push messages, in that order. Each request step merges the client's reply with one shared
 * error stream and keeps only the first item, so a client exception or an unpublish notice fails
 * whichever step is pending. Video sizes are recorded per timestamp before a message is handed to
 * the client. They are taken back out when the client's sent-message listener fires, which feeds
 * onBytesSent. A separate stream polls the connection's written-byte counter.
 */
package io.live4.rtmp

import com.carrotsearch.hppc.IntIntHashMap
import com.vg.live.video.AVFrame
import io.live4.ignoreErrors
import io.live4.timeout
import io.live4.transcoder.EMPTY_FRAME
import java.net.URI
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.red5.client.net.rtmp.IRTMPClient
import org.red5.client.net.rtmp.IServiceProvider
import org.red5.client.net.rtmp.PacketListener
import org.red5.io.utils.ObjectMap
import org.red5.server.api.IConnection
import org.red5.server.api.event.IEventDispatcher
import org.red5.server.exception.ClientRejectedException
import org.red5.server.net.rtmp.event.IRTMPEvent
import org.red5.server.net.rtmp.event.VideoData
import org.red5.server.net.rtmp.message.Packet
import org.red5.server.stream.message.RTMPMessage
import org.slf4j.LoggerFactory
import rx.Emitter
import rx.Observable
import rx.schedulers.Schedulers
import rx.subjects.BehaviorSubject

/**
 * Rx wrapper around an IRTMPClient.
 *
 * @param onBytesSent called with the size of each video packet once it was sent.
 * @param videoMessageSent called after each video packet was sent.
 */
class RxRtmp(private val client: IRTMPClient,
             var onBytesSent: (Long) -> Unit = {},
             var videoMessageSent: (AVFrame) -> Unit = {}
) {
    companion object {
        private val log = LoggerFactory.getLogger(RxRtmp::class.java)

        /**
         * Turns a running total into per-step increments by pairing each value with the next
         * (sliding buffer of 2, step 1). The trailing single-element buffer is dropped, and drops
         * in the total clamp to zero: totals 0, 100, 250, 240 give 100, 150, 0.
         */
        fun cumulativeSumParts(total: Observable<Long>): Observable<Long> {
            return total
                    .buffer(2, 1)
                    .filter({ it.size == 2 })
                    .map<Long>({ Math.max(it[1] - it[0], 0L) })
        }
    }

    private val sentPacketsHandler = SentPacketsHandler()

    // Merges the client's exceptions with the unpublish subject; the request steps below race
    // their replies against it.
    private val errors: Observable<*>
    private val bytesSentTotal: Observable<Long>
    private val closed: Observable<Boolean>

    init {
        val errorsSubjectObs = client.exceptions()
                .share()
        // Never gets onNext, only onError from onFCUnpublish. As a BehaviorSubject it replays that
        // error to anyone who subscribes later, so later steps fail at once after an unpublish.
        val unpublishedSubj = BehaviorSubject.create<Any>()
        client.setTimeout(7, TimeUnit.SECONDS)
        client.streamEventDispatcher = IEventDispatcher { log.debug("dispatch event {}", it) }
        client.serviceProvider = object : IServiceProvider {
            override fun onStatus(conn: IConnection?, status: ObjectMap<String, Any>?) {
                log.debug("onStatus {} {}", conn, status)
            }

            override fun onFCUnpublish(conn: IConnection?, status: ObjectMap<String, Any>?) {
                log.error("onFCUnpublish {} {}", conn, status)
                unpublishedSubj.onError(UnpublishedException("stream unpublished $status"))
            }
        }
        // Every packet the client reports as sent goes through the handler. The handler must
        // already exist here, which holds because it is declared above this init block.
        client.setOnMessageSentListener(object : PacketListener {
            override fun onPacket(packet: Packet?) {
                sentPacketsHandler.messageDidSend(packet!!.message)
            }
        })
        errors = Observable.merge(errorsSubjectObs, unpublishedSubj)

        // Each subscriber gets its own timer: a read right away (startWith), then one every 500
        // ms. Ticks with no connection are skipped, and excess values are dropped under
        // backpressure.
        bytesSentTotal = Observable.create<Long>({ emitter ->
            emitter.setSubscription(Observable.interval(500, TimeUnit.MILLISECONDS)
                    .startWith(0L)
                    .map({ client.connection })
                    .filter({ it != null })
                    .map({ it.writtenBytes })
                    .subscribe(emitter))
        }, Emitter.BackpressureMode.DROP)
        // Shared, so all subscribers use one subscription to the client's close signal, delivered
        // on the RTMP scheduler.
        closed = client.connectionClosed().observeOn(RtmpHacks.rtmpScheduler).share()
    }

    fun bytesSentTotal(): Observable<Long> = bytesSentTotal

    fun bytesSent(): Observable<Long> = cumulativeSumParts(bytesSentTotal())

    fun closed(): Observable<Boolean> = closed

    // Maps the connect reply's code: Success gives true, Rejected gives ClientRejectedException
    // with the server's description, and any other code gives IllegalStateException.
    fun connect(uri: URI): Observable<Boolean> {
        return _connect(uri)
                .concatMap({
                    with(it["code"] as String?) {
                        log.debug("connect response code: {}", this)

                        when (this) {
                            "NetConnection.Connect.Success" -> {
                                log.info("connected to {}", uri)
                                Observable.just(true)
                            }
                            "NetConnection.Connect.Rejected" -> {
                                log.error("Rejected: {}", it["description"])
                                Observable.error(ClientRejectedException(it["description"]))
                            }
                            else -> Observable.error(IllegalStateException("unhandled response code ${this!!}"))
                        }
                    }
                })
                .doOnSubscribe({ log.debug("connecting to {}", uri) })
                // no finally for now :(
                .doOnUnsubscribe {
                    log.debug("connect() unsubscribe. maybe disconnecting")
                    // Disconnects only if a connection exists, and only logs a failed disconnect.
                    // unsubscribeOn moves this onto the io scheduler.
                    client.connection?.let {
                        try {
                            client.disconnect()
                        } catch(e: Exception) {
                            log.warn("Exception during disconnect: {}", e.toString(), e)
                        }
                    }
                }
                .unsubscribeOn(Schedulers.io())
    }

    // take(1) ends the wait on the first reply or error, and drops the errors subscription once
    // the reply has come.
    private fun _connect(uri: URI): Observable<ObjectMap<Any, Any>> =
            client.connect(uri)
                    .mergeWith(errors())
                    .take(1)

    /**
     * @returns stream id
     */
    fun createStream(): Observable<Double> {
        // Same reply-or-error race as _connect; the emitted number is the stream id that
        // publishLive and publishRtmpMessages take.
        return client.createStream()
                .mergeWith(errors())
                .take(1)
    }

    // share makes the three merged branches use one pass over msgs, so each message is sent once.
    // Each message goes out synchronously, has its buffer released, and is emitted as its
    // timestamp.
    fun publishStreamData(msgs: Observable<Pair<Double, RTMPMessage>>): Observable<Int> {
        val consumed: Observable<Int> = msgs
                .map({
                    val (streamId, msg) = it;
                    val rtmpMessage = msg.body
                    val timestamp = rtmpMessage.timestamp

                    client.publishStreamData(streamId, msg);

                    // release the message buffer
                    rtmpMessage.release()

                    timestamp
                })
                .share()


        // emits once the messages stream terminates, even on error
        val lastPacketSent = consumed.ignoreElements()
                .ignoreErrors()
                .defaultIfEmpty(42)

        val firstSentPacket = consumed.take(1)
        // Once the first message is handed off, this waits for sent-packet events under the
        // 7-second helper. sentPackets replays its latest event, so a packet sent earlier
        // satisfies it at once. It emits nothing and stops when the message stream ends.
        val onePacketDidSend = firstSentPacket
                .concatMap<IRTMPEvent>({ sentPacketsHandler.sentPackets() })
                .timeout(7, TimeUnit.SECONDS, "send packet")
                .ignoreElements()
                .cast(Int::class.java)
                .takeUntil(lastPacketSent)

        // make sure to signal from all observables
        return Observable.merge(consumed,
                errors<Int>().takeUntil(lastPacketSent),
                onePacketDidSend)
    }

    // Only NetStream.Publish.Start counts as success; any other code becomes CantPublishException
    // carrying that code.
    fun publishLive(streamId: Double, streamKey: String): Observable<Boolean> {
        return _publishLive(streamId, streamKey)
                .concatMap({
                    val code = it["code"] as String?
                    log.debug("<:{}", code)

                    when (code) {
                        "NetStream.Publish.Start" -> Observable.just(true)
                        else -> {
                            log.error("unhandled publish code $code map: $it")
                            Observable.error(CantPublishException("unhandled publish code", code!!))
                        }
                    }
                })
    }

    private fun _publishLive(streamId: Double, streamKey: String): Observable<ObjectMap<Any, Any>> =
            client.publishLive(streamId, streamKey)
                    .mergeWith(errors())
                    .take(1)

    // Erasure lets the one untyped error stream be merged into streams of any element type.
    private fun <T> errors(): Observable<T> = this.errors as Observable<T>

    // Emits the stream id once the server confirms the publish. A failure in connect, createStream
    // or publishLive ends the chain, and nothing after it runs.
    fun connectAndPublishStream(uri: URI, streamKey: String): Observable<Double> {
        @Suppress("UNCHECKED_CAST")
        return connect(uri)
                .doOnNext { log.debug("connected {} {} {}", it, uri, streamKey) }
                .concatMap({ createStream() })
                .doOnNext { log.debug("stream created {} {} {}", it, uri, streamKey) }
                .concatMap { d -> publishLive(d, streamKey).map({ d }) }
                .doOnNext { log.debug("publishLive published: {} {} {}", it, uri, streamKey) }
                .doOnError { log.warn("connectAndPublishStream error {} {} $it", uri, streamKey) }
    }

    /** returns Observable that emits timestamp of sent bytes */
    fun publishRtmpMessages(rtmpMsgs: Observable<RTMPMessage>, streamId: Double): Observable<Int> {
        // The size must be recorded before the client sends the message. Otherwise messageDidSend
        // finds no entry for the timestamp and reports a size of 0.
        val rtmpMessages = rtmpMsgs
                .doOnNext({
                    sentPacketsHandler.messageWillSend(it.body)
                })
                .map({ Pair<Double, RTMPMessage>(streamId, it) })
        return publishStreamData(rtmpMessages)
                .doOnUnsubscribe {
                    log.debug("rtmp unsubscribe")

                    // Runs on every unsubscribe, whether the publish ended normally or failed.
                    RtmpHacks.allocatorStats()
                }
    }

    // Matches sizes recorded before sending with sent notifications, keyed by RTMP timestamp.
    inner class SentPacketsHandler {
        private val sentPackets = BehaviorSubject.create<IRTMPEvent>()
        /**
         * addTo adds sizes that share a timestamp into one entry. With 100 and 50 bytes at
         * timestamp 40, the entry holds 150; the first sent packet at 40 reports 150, and the
         * second finds nothing and reports 0.
         */
        private val sizeByTimestamp = IntIntHashMap()
        private val totalRecorded = AtomicInteger()
        private val totalSent = AtomicInteger()
        /**
         * Guards the map, which has no locking of its own, across calls from the publish chain and
         * from the client's sent listener.
         */
        private val lock: Lock = ReentrantLock()

        /**
         * Buffered so slow subscribers lose no events, and observed on the RTMP scheduler rather
         * than the thread that called messageDidSend.
         */
        fun sentPackets() = sentPackets.onBackpressureBuffer().observeOn(RtmpHacks.rtmpScheduler)

        /**
         * Every sent packet, video or not, reaches sentPackets before the video check.
         */
        fun messageDidSend(body: IRTMPEvent) {
            val dataType = body.dataType
            sentPackets.onNext(body)
            // 9 is the RTMP video data type
            when (dataType) {
                9.toByte() -> { }
                else -> return
            }

            // Passes the shared empty frame, not the frame that was sent, so listeners learn only
            // that a video message went out.
            videoMessageSent(EMPTY_FRAME)

            val timestamp = body.timestamp

            val size: Int
            // remove returns the summed size for the timestamp and clears it, so a later packet
            // with the same timestamp gets 0.
            lock.withLock { size = sizeByTimestamp.remove(timestamp) }

            onBytesSent(size.toLong())

            // totalSent and totalRecorded feed only the trace lines, where their difference shows
            // bytes still waiting to be sent.
            val totalSentFinal = totalSent.addAndGet(size)
            if (log.isTraceEnabled) {
                val sizeByTimestampSize: Int
                lock.withLock { sizeByTimestampSize = sizeByTimestamp.size() }
                val totalRecordedCached = totalRecorded.get()

                log.trace("S recorded vs sent {} {} {} {} {}",
                        size, totalRecordedCached, totalSentFinal, totalRecordedCached - totalSentFinal, sizeByTimestampSize)
            }
        }

        fun messageWillSend(body: IRTMPEvent) {
            // 9 is the RTMP video data type
            when (body.dataType) {
                9.toByte() -> { }
                else -> return
            }

            // Size is the buffer's limit. The cast relies on every body with data type 9 being
            // VideoData.
            val size = (body as VideoData).data.limit()
            val sizeByTimestampSize: Int
            lock.withLock {
                sizeByTimestamp.addTo(body.timestamp, size)
                sizeByTimestampSize = sizeByTimestamp.size()
            }

            val totalRecordedFinal = totalRecorded.addAndGet(size)
            if (log.isTraceEnabled) {
                val totalSentCached = totalSent.get()

                log.trace("R recorded vs sent {} {} {} {} {}",
                        size, totalRecordedFinal, totalSentCached, totalRecordedFinal - totalSentCached, sizeByTimestampSize)
            }
        }
    }
}
