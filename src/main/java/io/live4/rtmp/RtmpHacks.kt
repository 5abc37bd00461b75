/*
 * Turns a stream of AVFrames into RTMP audio and video messages. Frames move to a shared
 * scheduler, and Annex B start codes in video are rewritten to length prefixes. Audio and video
 * are then split into FLV tags. A config tag goes before the first tag of each kind, and video
 * waits for its first I-frame. Tag bodies come from one shared IoBufferAllocator. Each frame's
 * data goes back to the caller's allocator once it has been copied, and a shared counter adds up
 * the bytes of every tag body.
 */
package io.live4.rtmp

import com.carrotsearch.hppc.procedures.ObjectIntProcedure
import com.vg.util.DaemonThreadFactory
import org.apache.mina.core.buffer.IoBufferAllocator
import org.slf4j.LoggerFactory
import rx.Scheduler
import rx.schedulers.Schedulers
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import com.google.common.primitives.Ints
import com.vg.live.video.ADTSHeader
import com.vg.live.video.AVFrame
import com.vg.live.video.MP4MuxerUtils
import com.vg.live.worker.Allocator
import com.vg.live.worker.SimpleAllocator
import com.vg.util.Buffers
import com.vg.util.TimeUtil
import java.nio.Buffer
import java.nio.ByteBuffer
import org.jcodec.codecs.h264.H264Utils
import org.red5.io.ITag
import org.red5.io.flv.impl.Tag
import org.red5.io.flv.meta.MetaData
import org.red5.server.net.rtmp.event.AudioData
import org.red5.server.net.rtmp.event.BaseEvent
import org.red5.server.net.rtmp.event.VideoData
import org.red5.server.stream.message.RTMPMessage
import rx.Observable

object RtmpHacks {
    private val log = LoggerFactory.getLogger(RtmpHacks::class.java)

    val ioalloc: IoBufferAllocator = FramePoolIoAllocator()

    val frameBytes = AtomicLong()

    /**
     * Logs each counter divided by 1024 with integer division, then the count for each allocation
     * site; it does nothing if ioalloc is not a FramePoolIoAllocator.
     */
    fun allocatorStats() {
        (ioalloc as? FramePoolIoAllocator)?.also {
            log.debug("frames:alloc:reuse:spill:free {}:{}:{}:{}:{}",
                    frameBytes.get() / 1024,
                    it.allocated.get() / 1024,
                    it.reused.get() / 1024,
                    it.spilled.get() / 1024,
                    it.freed.get() / 1024)

            it.allocationSites.forEach(ObjectIntProcedure<String> { site, count -> log.debug("{}\n{}", count, site) })
        }
    }

    /**
     * A cached pool starts threads on demand and reuses idle ones; every frame of toRtmpMessages
     * is processed on it.
     */
    val rtmpScheduler: Scheduler = Schedulers.from(
            Executors.newCachedThreadPool(DaemonThreadFactory.daemons("rtmp")))
}

// FLV video tag headers: frame type / codec id byte, AVC packet type, composition time
private val avccHeader = byteArrayOf(23, 0, 0, 0, 0)

private val iframeHeader = byteArrayOf(23, 1, 0, 0, 0)

private val pframeHeader = byteArrayOf(39, 1, 0, 0, 0)

// FLV audio tag headers: sound format byte, AAC packet type
private val aacHeader = byteArrayOf(175.toByte(), 1)

private val aacConfigHeader = byteArrayOf(175.toByte(), 0)

fun Observable<AVFrame>.toRtmpMessages(frameAlloc: Allocator): Observable<RTMPMessage> {
    return this.observeOn(RtmpHacks.rtmpScheduler)
            .map { annexb2mp4(it) }
            .toFlvTags(frameAlloc)
            .map { t: ITag -> t.toRTMPMessage() }
}

// converts Annex B start codes of a video frame into length prefixes in place
internal fun annexb2mp4(f: AVFrame): AVFrame {
    val buffer = f.data()
    // Converts only when the first four bytes read as the int 1, i.e. a 00 00 00 01 start code.
    // Other frames, and all audio, pass through unchanged.
    if (f.isVideo && buffer.getInt(buffer.position()) == 0x01) {
        H264Utils.encodeMOVPacketInplace(buffer)
    }
    return f
}

private fun Observable<AVFrame>.toFlvTags(allocator: Allocator): Observable<ITag> {
    var videoConfigSent = false
    var audioConfigSent = false
    // The flags are reset on each subscription, so a new subscriber gets both config tags again.
    return doOnSubscribe {
        videoConfigSent = false
        audioConfigSent = false
    }.groupBy { it.type }
            .flatMap { group ->
                when (group.key) {
                    "V" ->
                        group.skipWhile(SimpleAllocator.releaseNotIFrame(allocator))
                                .concatMapIterable { frame: AVFrame ->
                                    val tags = if (videoConfigSent) {
                                        // The order of steps matters: tags are built before
                                        // releaseData because each tag copies its bytes out of
                                        // frame.data().
                                        listOf(frame.toVideoTag())
                                    } else {
                                        videoConfigSent = true
                                        // This first frame is an I-frame, because skipWhile
                                        // released every frame before it. Its data supplies the
                                        // avcC config.
                                        listOf(frame.toVideoConfigTag(), frame.toVideoTag())
                                    }
                                    allocator.releaseData(frame)
                                    tags
                                }
                    "A" -> group.concatMapIterable { frame: AVFrame ->
                        val tags = if (audioConfigSent) {
                            listOf<ITag>(frame.toAudioTag())
                        } else {
                            audioConfigSent = true
                            listOf(frame.toAudioConfigTag(), frame.toAudioTag())
                        }
                        allocator.releaseData(frame)
                        tags
                    }
                    else -> group.ignoreElements().cast(ITag::class.java)
                }
            }
            .doOnNext { RtmpHacks.frameBytes.addAndGet(it.body.capacity().toLong()) }
}

internal fun AVFrame.toVideoTag(): ITag {
    val header = if (isIFrame) iframeHeader else pframeHeader
    // The body is the header followed by the frame bytes, so capacity is header.size + dataSize.
    val buffer = RtmpHacks.ioalloc.allocate(header.size + dataSize, false)
    buffer.put(header)
    buffer.put(this.data())
    buffer.flip()
    // The pts is converted to milliseconds; pts 180000 at timescale 90000 gives 2000. checkedCast
    // throws if the result exceeds the Int range, about 24.8 days.
    val timestamp = Ints.checkedCast(TimeUtil.convertTimescale(pts, timescale, 1000L))
    return Tag(ITag.TYPE_VIDEO, timestamp, buffer.remaining(), buffer, 0)
}

internal fun AVFrame.toVideoConfigTag(): ITag {
    val avcc = MP4MuxerUtils.avccFromFrame(this)
    // Gets a fixed 256-byte heap buffer that the avcC box is written into.
    val buffer = ByteBuffer.allocate(256)
    avcc.write(buffer)
    (buffer as Buffer).flip()
    // skip the box header (size and fourcc)
    Buffers.skip(buffer, 8)
    // What remains after the 8 skipped bytes is the box payload, copied after avccHeader.
    val byteBuffer = RtmpHacks.ioalloc.allocate(avccHeader.size + buffer.remaining(), false)
    byteBuffer.put(avccHeader)
    byteBuffer.put(buffer)
    byteBuffer.flip()
    val timestamp = Ints.checkedCast(TimeUtil.convertTimescale(pts, timescale, 1000L))
    return Tag(ITag.TYPE_VIDEO, timestamp, byteBuffer.remaining(), byteBuffer, 0)
}

internal fun AVFrame.toAudioTag(): ITag {
    val buffer = RtmpHacks.ioalloc.allocate(aacHeader.size + dataSize, false)
    buffer.put(aacHeader)
    buffer.put(this.data())
    buffer.flip()
    val timestamp = Ints.checkedCast(TimeUtil.convertTimescale(pts, timescale, 1000L))
    return Tag(ITag.TYPE_AUDIO, timestamp, buffer.remaining(), buffer, 0)
}

internal fun AVFrame.toAudioConfigTag(): ITag {
    // The config bytes come from the frame's ADTS header. The !! below throws if decoderSpecific
    // returns null.
    val buffer = ADTSHeader.decoderSpecific(adtsHeader)
    val head = RtmpHacks.ioalloc.allocate(aacConfigHeader.size + buffer!!.remaining(), false)
    head.put(aacConfigHeader)
    head.put(buffer)
    head.flip()
    val timestamp = Ints.checkedCast(TimeUtil.convertTimescale(pts, timescale, 1000L))
    return Tag(ITag.TYPE_AUDIO, timestamp, head.remaining(), head, 0)
}

fun ITag.toRTMPMessage(): RTMPMessage {
    val event: BaseEvent
    when (dataType) {
        // Only audio and video tags are mapped; the body buffer is passed on as it is.
        ITag.TYPE_AUDIO -> event = AudioData(body)
        ITag.TYPE_VIDEO -> event = VideoData(body)
        else -> throw IllegalStateException("unknown tag type ${dataType.toInt()}")
    }
    // live source
    event.sourceType = 1
    event.timestamp = this.timestamp
    // The message timestamp is the tag's millisecond timestamp.
    val rtmp = RTMPMessage.build(event, event.timestamp)
    return rtmp
}

fun AVFrame.toMetadata(title: String): MetaData<Any, Any> {
    val meta = MetaData<Any, Any>()
    meta.title = title
    // The !! throws for a frame without a video dimension, such as an audio frame.
    meta.width = videoDimension!!.width
    meta.height = videoDimension!!.height
    // Frame rate is timescale / duration, so 90000 / 3000 gives 30.0. A zero duration falls back
    // to 30 to avoid dividing by zero.
    meta.frameRate = if (duration == 0L) 30.0 else timescale.toDouble() / duration
    // Duration and file size are written as zero, not measured values.
    meta.duration = 0.0
    meta.fileSize = 0
    return meta
}
