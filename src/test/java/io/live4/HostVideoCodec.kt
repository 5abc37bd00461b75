/*
 * The phone's video hardware as the Robolectric host stands it in, as CameraWifi stands in for its
 * Wi-Fi. Robolectric's MediaCodec only copies input buffers to output ones, and only in async mode
 * if the callback came before configure (the app sets it after, which a phone accepts). Here:
 * - an H.264 decoder (or any video/ one) takes whole frames and, rendering an output buffer to its
 *   Surface, tells that Surface's SurfaceTexture that a frame is available, as the phone's would;
 * - createInputSurface gives an encoder a Surface, and each eglSwapBuffers on an EGL surface made on it
 *   makes the encoder output a frame through its callback: first a codec-config buffer with SPS+PPS,
 *   then a key frame and P frames, at the time given by eglPresentationTimeANDROID. The stream is real
 *   H.264 (a grey picture of the configured size, from jcodec's encoder, pure Java);
 * - eglQuerySurface gives that surface's size (HostEgl, in Java: Kotlin cannot hide ShadowEGL14's statics).
 */
package io.live4

import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.media.MediaCodec.BUFFER_FLAG_CODEC_CONFIG
import android.media.MediaCodec.BUFFER_FLAG_END_OF_STREAM
import android.media.MediaCodec.BUFFER_FLAG_KEY_FRAME
import android.media.MediaFormat
import android.opengl.EGL14
import android.opengl.EGLDisplay
import android.opengl.EGLExt
import android.opengl.EGLSurface
import android.view.Surface
import org.jcodec.codecs.h264.H264Encoder
import org.jcodec.common.model.ColorSpace
import org.jcodec.common.model.Picture
import org.jcodec.common.model.Rect
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.GraphicsShadowPicker
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowNativeSurface
import org.robolectric.shadows.ShadowSurface
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from
import java.lang.ref.WeakReference
import java.nio.ByteBuffer
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue

@Implements(MediaCodec::class)
class HostVideoCodec : ShadowMediaCodec() {
    private var format: MediaFormat? = null
    private var surface: Surface? = null
    private var surfaceInput = false
    private var aacEncoder = false
    @RealObject private lateinit var real: MediaCodec
    private val free = LinkedBlockingQueue((0 until 10).toList())
    private var frames = 0
    @Volatile var ptsNs = -1L

    @Implementation
    override fun __constructor__(name: String, nameIsType: Boolean, encoder: Boolean) = synchronized(HostVideoCodec::class.java) {
        // A codec config per instance, so the configure callback reaches this shadow.
        val config = CodecConfig(if (encoder) 16 else 1 shl 20, if (encoder) 1 shl 20 else 16, object : CodecConfig.Codec {
            // A decoder's output buffer is a picture handle (not empty: empty would mean end of stream to the app).
            override fun process(input: ByteBuffer, output: ByteBuffer) = repeat(minOf(input.remaining(), output.remaining())) { output.put(input.get()) }
            override fun onConfigured(f: MediaFormat, s: Surface?, c: android.media.MediaCrypto?, flags: Int) { format = f; surface = s }
        })
        if (name.startsWith("video/")) if (encoder) addEncoder(name, config) else addDecoder(name, config)
        aacEncoder = encoder && name == MediaFormat.MIMETYPE_AUDIO_AAC
        // Its encoder takes a PCM frame and gives a (silent) AAC frame.
        if (aacEncoder) addEncoder(name, CodecConfig(1 shl 16, 1 shl 10, object : CodecConfig.Codec {
            override fun process(input: ByteBuffer, output: ByteBuffer) = repeat(8) { output.put(0) }
            override fun onConfigured(f: MediaFormat, s: Surface?, c: android.media.MediaCrypto?, flags: Int) {}
        }))
        // A phone's AAC decoder gives 1024 PCM samples a channel for each frame (silence here).
        if (!encoder && name == MediaFormat.MIMETYPE_AUDIO_AAC) addDecoder(name, CodecConfig(1 shl 16, 1 shl 16, object : CodecConfig.Codec {
            override fun process(input: ByteBuffer, output: ByteBuffer) = repeat(1024 * 2 * (format?.getInteger(MediaFormat.KEY_CHANNEL_COUNT) ?: 2)) { output.put(0) }
            override fun onConfigured(f: MediaFormat, s: Surface?, c: android.media.MediaCrypto?, flags: Int) { format = f }
        }))
        super.__constructor__(name, nameIsType, encoder)
    }

    @Implementation
    override fun native_setCallback(callback: MediaCodec.Callback?) {
        super.native_setCallback(callback)
        ReflectionHelpers.setField(ShadowMediaCodec::class.java, this, "isAsync", callback != null)
    }

    @Implementation
    fun createInputSurface(): Surface = Surface(SurfaceTexture(0)).also { surfaceInput = true; codecs[it] = this }

    @Implementation
    override fun native_start() {
        if (!surfaceInput) {
            super.native_start()
            // A phone's AAC encoder gives its AudioSpecificConfig (AAC LC, rate index, channels) as csd-0.
            if (aacEncoder) ReflectionHelpers.getField<MediaFormat?>(this, "pendingOutputFormat")?.run {
                val config = (2 shl 11) or (AAC_RATES.indexOf(getInteger(MediaFormat.KEY_SAMPLE_RATE)) shl 7) or (getInteger(MediaFormat.KEY_CHANNEL_COUNT) shl 3)
                setByteBuffer("csd-0", ByteBuffer.wrap(byteArrayOf((config shr 8).toByte(), config.toByte())))
            }
            return
        }
        format!!.setByteBuffer("csd-0", ByteBuffer.wrap(h264()[0]))
        post(4 /* CB_OUTPUT_FORMAT_CHANGE */, 0, HashMap(ReflectionHelpers.getField<Map<String, Any>>(format, "mMap")))
    }

    @Implementation
    override fun native_queueInputBuffer(index: Int, offset: Int, size: Int, presentationTimeUs: Long, flags: Int) {
        super.native_queueInputBuffer(index, offset, size, presentationTimeUs, flags)
        // A phone's codec gives each callback its own BufferInfo; Robolectric's reuses one per buffer,
        // changing an earlier frame's time and flags while the app still holds it. (In sync mode
        // dequeueOutputBuffer copies that one, so it stays.)
        if (ReflectionHelpers.getField(this, "isAsync")) ReflectionHelpers.getField<Array<MediaCodec.BufferInfo>>(this, "outputBufferInfos")[index] = MediaCodec.BufferInfo()
    }

    @Implementation
    override fun releaseOutputBuffer(index: Int, render: Boolean) {
        if (surfaceInput) return free.put(index)
        super.releaseOutputBuffer(index, render)
        // The phone's decoder renders into the Surface; its SurfaceTexture then hears of the frame.
        val st = surface?.let { (Shadow.extract<Any>(it) as? ShadowSurface)?.surfaceTexture ?: HostSurface.textures[it] }
        if (render && st != null) ReflectionHelpers.callStaticMethod<Any>(SurfaceTexture::class.java, "postEventFromNative", from(WeakReference::class.java, WeakReference(st)))
    }

    @Implementation
    fun signalEndOfInputStream() = output(ByteArray(0), ptsNs / 1000, BUFFER_FLAG_END_OF_STREAM)

    fun swapped() {
        val (csd, idr, p) = h264()
        val ptsUs = if (ptsNs >= 0) ptsNs / 1000 else System.nanoTime() / 1000
        if (frames == 0) output(csd, 0, BUFFER_FLAG_CODEC_CONFIG)
        val gop = format!!.run { getInteger(MediaFormat.KEY_FRAME_RATE, 30) * getInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1) }
        val key = frames++ % maxOf(gop, 1) == 0
        output(if (key) idr else p, ptsUs, if (key) BUFFER_FLAG_KEY_FRAME else 0)
    }

    /** Hands the app an output buffer; with all of them still held by the app the frame is dropped. */
    private fun output(data: ByteArray, ptsUs: Long, flags: Int) {
        val i = free.poll() ?: return
        getBuffer(false, i).apply { clear(); put(data); flip() }
        post(2 /* CB_OUTPUT_AVAILABLE */, i, MediaCodec.BufferInfo().apply { set(0, data.size, ptsUs, flags) })
    }

    private fun post(what: Int, index: Int, obj: Any) = ReflectionHelpers.callInstanceMethod<Any>(MediaCodec::class.java, real, "postEventFromNative",
            from(Int::class.javaPrimitiveType, 1), from(Int::class.javaPrimitiveType, what), from(Int::class.javaPrimitiveType, index), from(Any::class.java, obj))

    fun size(what: Int) = format!!.getInteger(if (what == EGL14.EGL_WIDTH) MediaFormat.KEY_WIDTH else MediaFormat.KEY_HEIGHT)

    /** SPS+PPS, a key frame and a P frame of the configured size, Annex B. */
    private fun h264(): List<ByteArray> = streams.getOrPut(size(EGL14.EGL_WIDTH) to size(EGL14.EGL_HEIGHT)) {
        val (w, h) = size(EGL14.EGL_WIDTH) to size(EGL14.EGL_HEIGHT)
        val pic = Picture.createCropped((w + 15) and 15.inv(), (h + 15) and 15.inv(), ColorSpace.YUV420J, Rect(0, 0, w, h))
        val enc = H264Encoder.createH264Encoder()
        val (idr, p) = List(2) { enc.encodeFrame(pic, ByteBuffer.allocate(enc.estimateBufferSize(pic))).data.let { b -> ByteArray(b.remaining()).also { b.get(it) } } }
        // The key frame is SPS, PPS, then the IDR slice (NAL type 5), each after 00 00 00 01.
        val slice = (0 until idr.size - 4).first { idr[it].toInt() == 0 && idr[it + 1].toInt() == 0 && idr[it + 2].toInt() == 0 && idr[it + 3].toInt() == 1 && idr[it + 4].toInt() and 0x1f == 5 }
        listOf(idr.copyOf(slice), idr.copyOfRange(slice, idr.size), p)
    }

    companion object {
        @JvmField val codecs: MutableMap<Any?, HostVideoCodec> = Collections.synchronizedMap(WeakHashMap())
        private val streams = ConcurrentHashMap<Pair<Int, Int>, List<ByteArray>>()
        private val AAC_RATES = listOf(96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000)
    }
}

/** Takes the time the app gives the next frame of an encoder input surface. */
@Implements(EGLExt::class)
class HostEglExt {
    companion object {
        @JvmStatic @Implementation
        fun eglPresentationTimeANDROID(d: EGLDisplay?, s: EGLSurface?, nsecs: Long): Boolean = true.also { HostVideoCodec.codecs[s]?.ptsNs = nsecs }
    }
}

/** In the native graphics mode, remembers the SurfaceTexture a Surface is made on, as the legacy mode's ShadowSurface does. */
@Implements(value = Surface::class, shadowPicker = HostSurface.Picker::class)
class HostSurface : ShadowNativeSurface() {
    @RealObject private lateinit var real: Surface

    @Implementation
    fun __constructor__(texture: SurfaceTexture) {
        textures[real] = texture
        Shadow.invokeConstructor(Surface::class.java, real, from(SurfaceTexture::class.java, texture))
    }

    class Picker : GraphicsShadowPicker<Any>(ShadowSurface::class.java, HostSurface::class.java)

    companion object {
        val textures: MutableMap<Surface, SurfaceTexture> = Collections.synchronizedMap(WeakHashMap())
    }
}
