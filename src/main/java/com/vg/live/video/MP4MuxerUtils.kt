/*
 * Converts between MP4 files and AVFrame streams using jcodec. frames walks the demuxer's tracks
 * one after another: per track, it builds a template that stamps each packet with the codec setup,
 * then copies the packet bytes into an allocator buffer. framesFromMp4 keeps the file open for the
 * life of the subscription. writemp4 goes the other way, for video only. It turns each frame back
 * into Annex-B, puts SPS and PPS before key frames, and feeds one H.264 track made from the first
 * frame, finishing the muxer when the input completes.
 */
package com.vg.live.video

import com.vg.live.worker.Allocator
import io.live4.transcoder.mp4toAnnexB
import org.jcodec.codecs.aac.AACUtils
import org.jcodec.codecs.h264.mp4.AvcCBox
import org.jcodec.common.Codec
import org.jcodec.common.VideoCodecMeta
import org.jcodec.common.io.NIOUtils
import org.jcodec.common.model.ColorSpace
import org.jcodec.common.model.Packet
import org.jcodec.common.model.Size
import org.jcodec.containers.mp4.MP4TrackType
import org.jcodec.containers.mp4.boxes.VideoSampleEntry
import org.jcodec.containers.mp4.demuxer.MP4Demuxer
import org.jcodec.containers.mp4.muxer.MP4Muxer
import rx.Observable
import java.io.File
import java.nio.ByteBuffer

object MP4MuxerUtils {

    /** An avcC box with 4-byte NAL lengths holding the frame's SPS and PPS (jcodec writes their NAL header bytes). */
    fun avccFromFrame(frame: AVFrame): AvcCBox {
        val sps = frame.sps!!
        // Profile and level come from the parsed SPS, and 4 is the NAL length size. The duplicates
        // leave the frame's SPS and PPS buffer positions unchanged.
        return AvcCBox.createAvcCBox(sps.profileIdc, 0, sps.levelIdc, 4,
                listOf(frame.spsBuf!!.duplicate()), listOf(frame.ppsBuf!!.duplicate()))
    }

    /**
     * The video (length-prefixed NALs with SPS/PPS) and audio (raw AAC with its ADTS header) frames
     * of an MP4, track by track.
     */
    fun frames(demuxer: MP4Demuxer, allocator: Allocator): Observable<AVFrame> = Observable.defer {
        // concatMap finishes one track before starting the next, so frames come out grouped by
        // track, not interleaved by time.
        Observable.from(demuxer.tracks).concatMap { track ->
            val entry = track.sampleEntries[0]
            val timescale = track.timescale
            // The template returns null for tracks that are neither video nor sound; those packets
            // are skipped below.
            val template: (Packet) -> AVFrame? = when (track.type) {
                MP4TrackType.VIDEO -> {
                    val avcC = org.jcodec.codecs.h264.H264Utils.parseAVCC(entry as VideoSampleEntry)
                    // jcodec's avcC parser has already dropped the NAL header bytes
                    val spsBuf = avcC.spsList[0].duplicate()
                    val ppsBuf = avcC.ppsList[0].duplicate()
                    // Parsing works on further duplicates, so spsBuf and ppsBuf keep their
                    // positions. The same parsed objects and buffers are shared by every frame of
                    // the track.
                    val sps = H264Utils.readSps(spsBuf.duplicate(), allocator)
                    // The trailing semicolon stops the next lambda from being taken as a
                    // trailing-lambda argument of readPps, so the lambda becomes this branch's
                    // value.
                    val pps = H264Utils.readPps(ppsBuf.duplicate(), allocator);
                    { p ->
                        AVFrame.video(0, p.data.remaining(), p.frameType == Packet.FrameType.KEY).also {
                            it.sps = sps
                            it.pps = pps
                            it.spsBuf = spsBuf
                            it.ppsBuf = ppsBuf
                        }
                    }
                }
                MP4TrackType.SOUND -> {
                    val adts = ADTSHeader.parseCodecPrivate(AACUtils.getCodecPrivate(entry))
                    // The leading semicolon does the same here, making the lambda the branch's
                    // value.
                    ;{ p -> AVFrame.audio(0, p.data.remaining()).also { it.adtsHeader = adts } }
                }
                else -> { _ -> null }
            }
            // The whole track is read synchronously inside create. BUFFER backpressure holds
            // frames that a slow subscriber has not yet taken.
            Observable.create<AVFrame>({ emitter ->
                var p = track.nextFrame()
                while (p != null) {
                    val f = template(p)
                    if (f != null) {
                        // The packet bytes are copied into an allocator buffer that becomes the
                        // payload; pts and duration stay in the track's own timescale.
                        f.set_data(allocator.copy(p.data))
                        f.pts = p.pts
                        f.duration = p.duration
                        f.timescale = timescale
                        emitter.onNext(f)
                    }
                    p = track.nextFrame()
                }
                emitter.onCompleted()
            }, rx.Emitter.BackpressureMode.BUFFER)
        }
    }

    /**
     * using opens the channel on subscribe and closes it when the frame stream terminates or is
     * unsubscribed.
     */
    fun framesFromMp4(file: File, allocator: Allocator): Observable<AVFrame> = Observable.using(
            { NIOUtils.readableChannel(file) },
            { ch -> frames(MP4Demuxer.createRawMP4Demuxer(ch), allocator) },
            { ch -> ch.close() })

    /** Muxes the video frames (length-prefixed NALs) into an MP4 file and emits the file at the end. */
    fun writemp4(frames: Observable<AVFrame>, file: File): Observable<File> = Observable.defer {
        val ch = NIOUtils.writableChannel(file)
        // If creating the muxer throws, the channel is closed here, because the close hooks below
        // are not attached yet.
        val muxer = try {
            MP4Muxer.createMP4MuxerToChannel(ch)
        } catch (e: Throwable) {
            ch.close()
            throw e
        }
        // The track is created lazily from the first video frame, whose dimension sets the track
        // size; later frames go to this track whatever their size.
        var track: org.jcodec.common.MuxerTrack? = null
        var frameNo = 0L
        frames.filter { it.isVideo }
                .doOnNext { f ->
                    val t = track ?: muxer.addVideoTrack(Codec.H264, VideoCodecMeta.createSimpleVideoCodecMeta(
                            f.videoDimension.let { Size(it.width, it.height) }, ColorSpace.YUV420)).also { track = it }
                    val data = f.data()
                    // Sized for the body at its MP4 length plus, on key frames, two 4-byte start
                    // codes, two header bytes, and the SPS and PPS. For a 1000-byte frame with a
                    // 20-byte SPS and a 4-byte PPS, that is 1000 + 10 + 20 + 4 = 1034.
                    val annexB = ByteBuffer.allocate(data.remaining() + 10 + f.spsBuf.remaining() + f.ppsBuf.remaining())
                    if (f.isIFrame) {
                        // The stored SPS and PPS lack their NAL header bytes, so 0x67 and 0x68 are
                        // written before them.
                        annexB.putInt(1).put(0x67).put(f.spsBuf.duplicate()).putInt(1).put(0x68).put(f.ppsBuf.duplicate())
                    }
                    // The slice begins after any parameter sets, so the converted body lands
                    // behind them while annexB's own position stays put.
                    val body = annexB.slice()
                    mp4toAnnexB(data, body)
                    // Advances by the input's length to cover the body, then flips so the packet
                    // spans the parameter sets and the body.
                    annexB.position(annexB.position() + data.remaining()).flip()
                    // frameNo counts only the video frames written.
                    t.addFrame(Packet.createPacket(annexB, f.pts, f.timescale.toInt(), f.duration, frameNo++,
                            if (f.isIFrame) Packet.FrameType.KEY else Packet.FrameType.INTER, null))
                }
                .ignoreElements()
                .cast(File::class.java)
                .concatWith(Observable.fromCallable { muxer.finish(); file })
                .doOnTerminate { ch.close() }
                .doOnUnsubscribe { ch.close() }
    }
}
