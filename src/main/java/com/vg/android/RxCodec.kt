/*
 * Wraps Android MediaCodec in RxJava Observables so that encoding, decoding and preview can be
 * built as streams. Input-buffer and output-buffer dequeues each become pull-driven Observables
 * run on the daemon codecsScheduler. encode and decodeAudio zip incoming data, plus one trailing
 * end marker, with input-buffer availability, discard the submit results, and merge in the output
 * events. audioAsAAC binds an AAC encoder's lifetime to each subscription. Helper methods choose a
 * codec by profile, build AVC and AAC MediaFormats, map resolution and frame rate to an AVC level,
 * and convert decoder output into raw audio frames.
 */
package com.vg.android

import android.graphics.SurfaceTexture
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import com.google.common.base.Preconditions
import com.vg.live.video.ADTSHeader
import com.vg.live.video.AVFrame
import com.vg.live.video.AVFrameUtil
import com.vg.live.worker.Allocator
import com.vg.util.DaemonThreadFactory
import com.vg.util.HexDump
import com.vg.util.SentryUtil
import com.vg.util.TimeUtil
import io.live4.and
import io.live4.transcoder.END_OF_STREAM
import io.live4.transcoder.realtimeCE
import java.io.IOException
import java.nio.Buffer
import java.nio.ByteBuffer
import java.util.ArrayList
import java.util.Arrays
import java.util.LinkedList
import java.util.concurrent.atomic.AtomicReference
import org.jcodec.codecs.h264.io.model.NALUnitType
import org.slf4j.LoggerFactory
import rx.Emitter
import rx.Observable
import rx.Observable.just
import rx.Observable.merge
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers.mainThread
import rx.functions.Func1
import rx.observables.SyncOnSubscribe.createStateless
import rx.plugins.RxJavaSchedulersHook
import rx.schedulers.Schedulers
import rx.subscriptions.CompositeSubscription
import io.live4.transcoder.Codecs

object RxCodec {
    internal val log = LoggerFactory.getLogger(RxCodec::class.java)
    /**
     * Atomic holders for a MediaCodec, so reads and writes through them stay atomic across
     * threads.
     */
    val VIDEO_ENCODER = AtomicReference<MediaCodec>()
    val AUDIO_CODEC = AtomicReference<MediaCodec>()
    /**
     * AAC frame duration is often 1024 samples, no matter the sample rate, number of chanells or bit rate.
     */
    val AAC_FRAME_DURATION = 1024 // for 48kHz that means 21.3 ms
    /**
     * Set to 0 in mediaFormatFromFrame, so the decoder format asks for no rotation.
     */
    private const val KEY_ROTATION_DEGREES = "rotation-degrees"

    /**
     * Reads codec.inputBuffers once, here, and hands the array to DequeueInputAction; MediaCodec
     * only allows that after start(). createStateless runs the action once per requested item, so
     * dequeues follow downstream demand.
     */
    private fun dequeueInputBuffer(codec: MediaCodec): Observable<CodecEvent> = Observable.create(createStateless(DequeueInputAction(codec, codec.inputBuffers)))

    /**
     * Same pull-driven pattern for the output side; each downstream request runs
     * DequeueOutputAction once with the given allocator.
     */
    fun dequeueOutputBuffer(codec: MediaCodec, allocator: Allocator): Observable<CodecEvent> = Observable.create(createStateless(DequeueOutputAction(codec, allocator)))

    fun pcmAudioAsAAC(rawAudioSamples: Observable<AVFrame>, sampleRate: Int, channels: Int, allocator: Allocator): Observable<AVFrame> {
        val minBufferSize = AudioRecord.getMinBufferSize(sampleRate,
                if (channels == 1) AudioFormat.CHANNEL_IN_MONO else AudioFormat.CHANNEL_IN_STEREO,
                AudioFormat.ENCODING_PCM_16BIT)
        // getMinBufferSize returns a negative error code for unsupported parameters, so max() also
        // floors that case at 4096; a minimum of 3840 gives 7680 instead.
        val bufferSizeBytes = Math.max(4096, 2 * minBufferSize)
        return audioAsAAC(
                rawAudioSamples.concatMap(RxCodecPcmAudioUsec(bufferSizeBytes, allocator, 2, channels, sampleRate)),
                sampleRate, channels, allocator)
    }

    fun audioAsAAC(audioSamples: Observable<Usec<ByteBuffer>>, sampleRate: Int, channels: Int, alloc: Allocator): Observable<AVFrame> {
        val minBufferSize = AudioRecord.getMinBufferSize(sampleRate,
                if (channels == 1) AudioFormat.CHANNEL_IN_MONO else AudioFormat.CHANNEL_IN_STEREO,
                AudioFormat.ENCODING_PCM_16BIT)

        // Recomputed in the same way as in pcmAudioAsAAC, and passed both to the encoder factory
        // and to AacEncodeFunc.
        val bufferSize = Math.max(4096, 2 * minBufferSize)
        // using() creates a codec per subscriber and runs AacCodecReleaser on completion, error
        // or unsubscribe.
        return Observable.using<AVFrame, MediaCodec>(AacEncoderFactory(64000, channels, sampleRate, bufferSize),
                AacEncodeFunc(audioSamples, bufferSize, alloc, sampleRate),
                AacCodecReleaser)
    }

    fun encode(timestampedAudio: Observable<Usec<ByteBuffer>>, codec: MediaCodec, allocator: Allocator): Observable<CodecEvent> {
        // The null is only appended after the source completes normally; if the source errors, no
        // end marker is sent and the merge fails.
        val inputEos = timestampedAudio.concatWith(just(null))
        val dequeueInput = dequeueInputBuffer(codec).subscribeOn(codecsScheduler) // won't block in this thread
        // zipWith pairs each sample buffer, and then the trailing null, with one dequeued input
        // buffer. ignoreElements drops the submit results, so subscribers only see output events.
        // merge completes only after both the input side and the output side complete.
        return merge(
                inputEos
                        .zipWith(
                                dequeueInput,
                                SubmitToEncoderFunc(codec, allocator))
                        .ignoreElements(),
                dequeueOutputBuffer(codec, allocator).subscribeOn(codecsScheduler)
        )
    }

    /**
     * @param type video/avc for H.264
     * @param encoder either true or false
     */
    @JvmOverloads
    internal fun defineSupportedCodecName(type: String, profile: Int, encoder: Boolean = false): String? {
        // Matches that are not secure, software or c2 go to the front, and every other match goes
        // to the back. If hardware matches H1 and then H2 are listed, addFirst leaves [H2, H1], so
        // H2 is returned.
        val supportedCodecs = LinkedList<String>()
        val fallbackCodecs = LinkedList<String>()
        val mediaList = MediaCodecList(MediaCodecList.ALL_CODECS)
        val codecs = mediaList.codecInfos
        var info: MediaCodecInfo
        for (codecId in codecs.indices) {
            info = codecs[codecId]
            val name = info.name
            val types = listOf(*info.supportedTypes)
            // Skips codecs that lack the MIME type or that run in the wrong direction (encoder
            // versus decoder).
            if (!types.contains(type) || info.isEncoder() != encoder) {
                continue
            }
            try {
                log.debug("codecInfo {} {} {}", codecId, name, types)
                // If getting the capabilities throws, the catch below skips the codec, which is
                // then not recorded even as a fallback.
                val capabilities = info.getCapabilitiesForType(type)
                val profileLevels = capabilities.profileLevels
                // Every codec of the right type and direction is kept as a fallback, so one is still
                // returned when none lists the profile.
                fallbackCodecs.addLast(name)
                for (level in profileLevels) {
                    if (log.isTraceEnabled) {
                        log.trace("CodecProfileLevel level: {}", Integer.toHexString(level.level))
                        log.trace("CodecProfileLevel profile: {}", Integer.toHexString(level.profile))
                    }
                    if (level.profile == profile) {
                        log.debug("Supported codec found: {}", name)
                        if (name.contains("secure") || name.contains("google") || name.contains(".sw.") || name.startsWith("c2")) {
                            // place secure, software and c2 codecs at the end of queue
                            supportedCodecs.addLast(name)
                        } else {
                            supportedCodecs.addFirst(name)
                            // After the first profile match, the profile loop stops, so each codec
                            // is added to supportedCodecs at most once.
                            break
                        }
                        break
                    }
                }

            } catch (e: Exception) {
                log.error("Unhandled exception: {}", e.toString(), e)
            }

        }
        // Matched names now appear twice, but only index 0 is read. The result is null only when
        // no codec has this type and direction.
        supportedCodecs.addAll(fallbackCodecs)
        if (supportedCodecs.size == 0) {
            log.debug("Supported codec not found!")
            return null
        }
        val codecName = supportedCodecs[0]
        log.debug("Chosen supported codec: {}", codecName)
        return codecName
    }

    @Throws(IOException::class)
    fun mainProfileDecoder(): MediaCodec {
        // Asks for a decoder, because encoder defaults to false. Since every AVC decoder is kept
        // as a fallback, createDecoderByType is only reached when none is listed.
        var name = defineSupportedCodecName(MediaFormat.MIMETYPE_VIDEO_AVC, MediaCodecInfo.CodecProfileLevel.AVCProfileMain);
        var res = if (name != null) {
            MediaCodec.createByCodecName(name)
        } else {
            MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
        }
        return res
    }

    fun mediaFormatFromFrame(f: AVFrame): MediaFormat {
        Preconditions.checkNotNull(f, "BUG: frame == null in encoder configure");
        Preconditions.checkArgument(f.isVideo(), "video frame expected got %s instead", f)
        Preconditions.checkNotNull(f.videoDimension, "no video dimension in frame %s", f)
        Preconditions.checkNotNull(f.sps, "no SPS in frame %s", f)
        Preconditions.checkNotNull(f.pps, "no PPS in frame %s", f)
        Preconditions.checkNotNull(f.spsBuf, "no SPS buffer in frame %s", f)
        Preconditions.checkNotNull(f.ppsBuf, "no PPS buffer in frame %s", f)

        // Holds a 4-byte start code, a 1-byte NAL header and the SPS payload; 10 SPS bytes
        // remaining give a 15-byte buffer.
        val csd0 = ByteBuffer.allocate(1 + 4 + f.spsBuf!!.remaining())
        // putInt uses ByteBuffer's default big-endian order, so the value 1 is written as the
        // bytes 00 00 00 01.
        csd0.putInt(1)
                .put(NALUnitType.SPS.getValue().toByte())
                .put(f.spsBuf!!.duplicate())
        (csd0 as Buffer).flip()

        // Built in the same layout as csd0, with the PPS header byte and payload.
        val csd1 = ByteBuffer.allocate(1 + 4 + f.ppsBuf!!.remaining())
        csd1.putInt(1)
                .put(NALUnitType.PPS.getValue().toByte())
                .put(f.ppsBuf!!.duplicate())
        (csd1 as Buffer).flip()
        log.debug("csd0 {}", HexDump.hexdump(csd0))
        log.debug("csd1 {}", HexDump.hexdump(csd1))

        // set format
        val videoMediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC,
                f.videoDimension!!.width, f.videoDimension!!.height)
        videoMediaFormat.setByteBuffer("csd-0", csd0)
        videoMediaFormat.setByteBuffer("csd-1", csd1)
        videoMediaFormat.setInteger(KEY_ROTATION_DEGREES, 0)
        return videoMediaFormat
    }

    /**
     * @param width  px
     * @param height px
     * @param fps    frames per second
     * @return MediaCodecInfo.CodecProfileLevel AVC level constant
     */
    fun avcLevel(width: Int, height: Int, fps: Int): Int {
        // A macroblock covers 256 pixels. At 1280x720 and 30 fps, 3600 macroblocks per frame give
        // 108000 per second, an exact match at index 7, so the result is _levels[7], named
        // AVCLevel31. Only the macroblock rate is compared.
        val mbs = width * height / 256
        val mbps = mbs * fps
        var idx = Arrays.binarySearch(_mbs, mbps)
        // For 1920x1080 at 30 fps the rate is 243000. binarySearch returns -(9)-1, so x is 9, the
        // first limit above the rate, which gives AVCLevel41. A rate above 2073600 gives x = 14,
        // which is clamped to 13.
        if (idx < 0) {
            val x = -idx - 1
            // clamp to the highest known level
            idx = Math.min(_mbs.size - 1, x)
        }
        return _levels[idx]
    }

    /**
     * @param width  px
     * @param height px
     * @param fps    frames per second
     * @return level name, e.g. AVCLevel41
     */
    fun avcLevelName(width: Int, height: Int, fps: Int): String {
        // Does the same lookup as avcLevel but returns the name, so both methods always return the
        // same index for the same input.
        val mbs = width * height / 256
        val mbps = mbs * fps
        var idx = Arrays.binarySearch(_mbs, mbps)
        if (idx < 0) {
            val x = -idx - 1
            // clamp to the highest known level
            idx = Math.min(_mbs.size - 1, x)
        }
        return _levelNames[idx]
    }

    /**
     * @param bitrate bits per second
     * @param iframeInterval seconds between iframes
     * @return MediaFormat for Android MediaCodec
     */
    fun encoderFormat(width: Int, height: Int, bitrate: Int, fps: Int, iframeInterval: Int): MediaFormat {
        val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height)
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate)
        format.setInteger(MediaFormat.KEY_FRAME_RATE, fps)
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iframeInterval) // iframes interval in seconds
        // COLOR_FormatSurface makes the encoder take its frames from an input Surface rather than
        // from byte buffers.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
        format.setInteger(MediaFormat.KEY_PROFILE,
                MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline
        )
        // The profile is always Baseline, while the level is derived from the same width, height
        // and fps given here.
        format.setInteger(MediaFormat.KEY_LEVEL,
                avcLevel(width, height, fps))
        return format
    }

    /**
     * Names are listed in this fixed order, and flag bits not checked here are ignored; KEY_FRAME
     * together with END_OF_STREAM gives [KEY_FRAME, END_OF_STREAM].
     */
    fun bufferFlags(flags: Int): List<String> {
        val r = ArrayList<String>(1)
        if (flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) {
            r.add("CODEC_CONFIG")
        }
        if (flags and MediaCodec.BUFFER_FLAG_KEY_FRAME != 0) {
            r.add("KEY_FRAME")
        }
        if (flags and MediaCodec.BUFFER_FLAG_PARTIAL_FRAME != 0) {
            r.add("PARTIAL_FRAME")
        }
        if (flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
            r.add("END_OF_STREAM")
        }
        return r
    }

    fun str(bufferInfo: MediaCodec.BufferInfo?): String {
        if (bufferInfo == null) {
            return "null"
        }
        val sb = StringBuilder()
        // The microsecond timestamp is divided down to milliseconds, so a pts of 1500000 is passed
        // as 1500.
        sb.append(TimeUtil.hmsms(bufferInfo.presentationTimeUs / 1000))
                .append(':')
                .append(bufferInfo.size)

        val flags = bufferFlags(bufferInfo.flags).joinToString(",")
        // With no known flags, the trailing colon is left out, which gives just time:size.
        if (!flags.isBlank()) {
            sb.append(":").append(flags)
        }

        return sb.toString()
    }

    /**
     * Subscribed on main thread, observed on codecsScheduler.
     *
     * @param codec
     */
    fun startCodec(codec: MediaCodec): Observable<CodecEvent> {
        // BackpressureMode.NONE does not drop events; the onBackpressureBuffer that follows queues
        // them without bound until the codecsScheduler consumer takes them.
        return Observable.create(RxCodecStartCodecEvents(codec), Emitter.BackpressureMode.NONE)
                .subscribeOn(mainThread()) // executes on main thread
                .unsubscribeOn(mainThread()) // unsubscribes on main thread
                .onBackpressureBuffer()
                .observeOn(codecsScheduler)
    }

    /**
     * @param videoFrames video frames and SPS PPS must be fast forwarded there
     * @param doneSignal emits any event to unsubscribe
     */
    fun renderFrames(
            surfaceTexture: SurfaceTexture,
            videoFrames: Observable<AVFrame>,
            doneSignal: Observable<*>,
            allocator: Allocator): Subscription {
        // Only the first frame is used to set up the decoder. share() runs that chain once for
        // both sharedSync and crashes; it connects on the first subscriber, and a later subscriber
        // sees only the events that come after it subscribes.
        val shared = videoFrames.take(1)
                .map(RxCodecRenderFramesFormatter(surfaceTexture))
                .concatMap(RxCodecRenderFramesDecoderFactory)
                .concatMap(RxCodecRenderFramesCodecEvents(doneSignal))
                .share()

        // Every shared event passes through RxCodecRenderFramesCodecReady, but only those accepted
        // by RxCodecRenderFramesInputReady go on to pair with frames.
        val sharedSync = shared
                .doOnNext(RxCodecRenderFramesCodecReady)
                .filter(RxCodecRenderFramesInputReady)

        // Each frame waits for one event that passes RxCodecRenderFramesInputReady before it is paired
        // and rendered.
        val f1 = videoFrames
                .onBackpressureBuffer()
                .concatMap(RxCodecRenderFramesSpsPpsInjector())
                .onBackpressureBuffer()
                .zipWith(sharedSync, RxCodecRenderFramesSubmitter)
                .subscribeOn(Schedulers.newThread())
                .onErrorResumeNext(RxCodecRenderFramesPreviewError)

        val s1 = f1.subscribe(RxCodecRenderFramesPreviewRelease(allocator), SentryUtil.logSentryError("preview", log))

        // Only the shared events accepted by RxCodecRenderFramesOutputReady reach realtimeCE.
        val crashes = shared
                .filter(RxCodecRenderFramesOutputReady)
        val s2 = realtimeCE(crashes, "preview", true)
                .onErrorResumeNext(RxCodecRenderFramesCodecError3)
                .subscribeOn(Schedulers.newThread())
                .subscribe(RxCodecRenderFramesOutputRelease, SentryUtil.logSentryError("codec", log))

        // Unsubscribing the result stops the input side and the output side together.
        return CompositeSubscription(s1, s2)
    }

    /**
     * getInt reads a 4-byte big-endian length, which must equal 2. The byte at offset 4 is the NAL
     * header, and its low four bits are compared with 9, the access unit delimiter type. The reads
     * are absolute, so the position does not move. At least 5 bytes must remain.
     */
    private fun startsWithAccessUnitDelimiter(nalData: ByteBuffer): Boolean {
        // 4-byte length prefix of 2 followed by an access unit delimiter NAL unit
        return nalData.getInt(nalData.position()) == 2
                && ((nalData[nalData.position() + 4] and 15) == 9)
    }

    /**
     * @return frames with interleaved audio and video.
     */
    fun interleaveAV(frames: Observable<AVFrame>): Observable<AVFrame> {
        // share() subscribes to frames once and splits that single pass into the video and audio
        // streams. The buffers let one side keep arriving while interleaveAudioVideo waits on the
        // other.
        val shared = frames.share()
        val video = shared.filter(VideoFrameFilter).onBackpressureBuffer()
        val audio = shared.filter(AudioFrameFilter).onBackpressureBuffer()
        return audio.compose(AVFrameUtil.interleaveAudioVideo(video))
    }

    fun audioFormat(adts: ADTSHeader): MediaFormat {
        val audioFormat = MediaFormat.createAudioFormat(
                MediaFormat.MIMETYPE_AUDIO_AAC,
                adts.sampleRate, adts.chanConfig);
        // The codec-specific data is taken from the ADTS header, so the AAC decoder can be
        // configured without a separate config frame.
        audioFormat.setByteBuffer("csd-0", ADTSHeader.decoderSpecific(adts))
        return audioFormat
    }

    @Throws(IOException::class)
    fun startAACDecoder(adtsHeader: ADTSHeader): MediaCodec {
        val audioFormat = audioFormat(adtsHeader)
        log.debug("audioFormat {}", audioFormat)

        val codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
        log.debug("codec {}", codec)
        // configure must come before start. Passing null for the surface and crypto, with flags 0,
        // sets the codec up as a plain buffer decoder.
        codec.configure(audioFormat, null, null, 0)
        // The codec is returned already started, so dequeueInputBuffer can read its input buffers
        // at once.
        codec.start()
        return codec
    }

    /**
     * @param audio onbackpressurebuffer externally
     */
    fun decodeAudio(audio: Observable<AVFrame>, codec: MediaCodec, allocator: Allocator) : Observable<CodecEvent> {
        val inputQueueTicks = dequeueInputBuffer(codec).subscribeOn(codecsScheduler)

        // Follows the same pattern as encode, but uses END_OF_STREAM as the end marker.
        // subscribeOn here also moves the subscription to audio onto codecsScheduler.
        val inputEsOnTick = Observable.zip(
                audio.concatWith(just(END_OF_STREAM)),
                inputQueueTicks,
                SubmitToDecoderFunc(allocator))
                .subscribeOn(codecsScheduler)

        val outputEs = dequeueOutputBuffer(codec, allocator)
                .subscribeOn(codecsScheduler)

        return merge(inputEsOnTick.ignoreElements(), outputEs)
    }

    fun decodeAAC(_audio: Observable<AVFrame>, allocator: Allocator): Observable<CodecEvent> {
        // groupBy opens one group for each distinct ADTSHeader key from FirstAdtsHeaderFunc.
        // flatMap merges the codec events from every group into one stream.
        return _audio.groupBy(alwaysOneGroup())
                .flatMap(DecodeAacGroupFunc(allocator))
    }

    private fun alwaysOneGroup(): Func1<AVFrame, ADTSHeader> = FirstAdtsHeaderFunc()

    fun mono64kAAC(audio: Observable<AVFrame>, allocator: Allocator): Observable<AVFrame> {
        // The decoded events are grouped by StreamFormatKey, and each group is encoded again by
        // PcmGroupToAacFunc.
        return decodeAAC(audio, allocator)
                .map(stereoToMono()) // everything to mono
                .groupBy(StreamFormatKey)
                .flatMap(PcmGroupToAacFunc(allocator))
    }

    fun stereoToMono(): Func1<CodecEvent, CodecEvent> = RxCodecStereoToMono()

    fun toRawAudioFrame(ce: CodecEvent): AVFrame {
        Preconditions.checkNotNull(ce)
        // Only output events carry decoded data with a format, so any other action fails with
        // IllegalArgumentException.
        Preconditions.checkArgument("dequeueOutputBuffer" == ce.action,
                "expected dequeueOutputBuffer event %s", ce)

        val raf = AVFrame.audio(0, ce.data.remaining())
        raf.pts = ce.bufferInfo.presentationTimeUs
        raf.timescale = Codecs.MICROSEC_TIMESCALE
        raf._data = ce.data
        // Turns bytes into samples per channel, assuming 2 bytes per sample. For example, 4096
        // bytes in stereo gives 4096/2/2 = 1024 samples, about 21.3 ms at 48000 Hz. getInteger
        // throws if the format lacks the channel count or the sample rate.
        val x = ce.data.remaining() / ce.format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) / 2 // bytes -> short_samples_per_single_ch
        val ss = ce.format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
        raf.duration = TimeUtil.convertTimescale(x, ss, raf.timescale)
        return raf
    }

    // macroblocks per second limits, matching _levels and _levelNames
    private val _mbs = intArrayOf(1485, 3000, 6000, 11880, 19800, 20250, 40500, 108000, 216000, 245760, 522240,
            589824, 983040, 2073600)
    /**
     * These are CodecProfileLevel AVC level values. All three arrays must stay index-aligned, and
     * _mbs must stay in ascending order for binarySearch.
     */
    private val _levels = intArrayOf(2, 4, 8, 32, 64, 128, 256, 512, 1024, 4096, 8192, 16384, 32768, 65536)
    private val _levelNames = arrayOf("AVCLevel1b", "AVCLevel11", "AVCLevel12", "AVCLevel2", "AVCLevel21",
            "AVCLevel22", "AVCLevel3", "AVCLevel31", "AVCLevel32", "AVCLevel41", "AVCLevel42", "AVCLevel5",
            "AVCLevel51", "AVCLevel52")

    /**
     * Each worker has a thread of its own, so each blocking dequeue loop gets its own thread, and a
     * request made on a thread that other work shares never runs the loop there. Daemon threads do
     * not keep the process alive.
     */
    val codecsScheduler = RxJavaSchedulersHook.createNewThreadScheduler(DaemonThreadFactory.daemons("Codecs"))

    /**
     * H.264 access unit delimiter NAL unit with Annex B start code.
     */
    private val AccessUnitDelimiter = byteArrayOf(
            0x00.toByte(),
            0x00.toByte(),
            0x00.toByte(),
            0x01.toByte(),
            0x09.toByte(),
            0x10.toByte())

    /**
     * Annex B NAL unit start code.
     */
    val nalUnitMarker = byteArrayOf(0x00.toByte(), 0x00.toByte(), 0x00.toByte(), 0x01.toByte())
}
