/*
 * Splits a stream of camera byte buffers into parsed chunks with a per-subscription GoproParser
 * state machine, then turns those chunks into audio and video AVFrames. Chunks tagged GP0301 are
 * first tried as an SPS/PPS pair. All chunks are then grouped by whether they carry a NAL type.
 * Video NALs are merged into one buffer per access unit. Other chunks are cut into AAC frames by
 * trial decoding with pooled parsers, or passed through raw. Source buffers are released back to
 * the Allocator only after their bytes have been copied.
 */
@file:JvmName("GoproParserKt")

package io.live4.camera.gopro

import com.github.davidmoten.rx.Transformers
import com.github.davidmoten.rx.util.BackpressureStrategy
import com.google.common.base.Function
import com.google.common.cache.CacheBuilder
import com.google.common.cache.CacheLoader
import com.vg.live.video.AVFrame
import com.vg.live.video.NAL
import com.vg.live.worker.Allocator
import com.vg.util.HexDump
import com.vg.util.Pool
import io.live4.align16
import io.live4.align8
import io.live4.first
import io.live4.fourccToInt
import io.live4.getUnsignedAt
import io.live4.parseHex
import io.live4.peekInt
import io.live4.reset
import io.live4.skip
import io.live4.subBuffer
import io.live4.camera.gopro.aac.NIOBitStream
import io.live4.camera.gopro.aac.SyntacticElements
import java.nio.ByteBuffer
import net.sourceforge.jaad.aac.DecoderConfig
import org.jcodec.codecs.h264.io.model.NALUnitType
import org.jcodec.codecs.h264.io.model.PictureParameterSet
import org.jcodec.codecs.h264.io.model.SeqParameterSet
import org.slf4j.LoggerFactory
import rx.Observable
import rx.functions.Func1


const val HAS_DELIM = 1
const val HAS_SLICE = 3
const val HAS_SEI = 2
const val UNKNOWN = 0

internal var MAX_FRAME_SIZE = 1024 * 1024

/**
 * Four-character codes packed into Ints so they can be compared with Parsed.fourcc. RAUD and GP04
 * decide how many header bytes aacFrames strips, and GP0301 routes a chunk to parseSPSPPS.
 */
private val FREE = "free".fourccToInt()
internal val WIDE = "wide".fourccToInt()
private val FREA = "frea".fourccToInt()
internal val MDAT = "mdat".fourccToInt()
internal val FTYP = "ftyp".fourccToInt()
internal val RAUD = "RAUD".fourccToInt()
internal val RVPT = "RVPT".fourccToInt()
internal val GP04 = "47500400".parseHex().fourccToInt()
internal val GP0301 = "47500301".parseHex().fourccToInt()

/**
 * Decoder-specific info handed to newAACParser. parseAAC tries stereo48khz first and mono32khz
 * second.
 */
val stereo48khz = byteArrayOf(0x11, 0x90.toByte())
val mono32khz = byteArrayOf(0x12, 0x88.toByte())

/**
 * One pool of AAC parsers per decoder config, sized to the processor count. ByteArray keys compare
 * by identity, so reuse depends on always passing the same constant arrays.
 */
private val cache = CacheBuilder.newBuilder().build(CacheLoader.from(Function<ByteArray, Pool<SyntacticElements>> {
    param: ByteArray? ->
    object : Pool<SyntacticElements>(Runtime.getRuntime().availableProcessors()) {
        override fun createItem(): SyntacticElements {
            return newAACParser(param!!)
        }
    }
}))

/**
 * Chunks with a nalType go to videoFrames and the rest go to audioFrames. GP0301 chunks are split
 * into SPS/PPS beforehand, so those come out with NAL types.
 */
fun parseFrames(bufs: Observable<ByteBuffer>, alloc: Allocator): Observable<AVFrame> {
    return chunks(bufs, alloc)
        .concatMap { parsed ->
            if (parsed.fourcc != GP0301)
                Observable.just(parsed)
            else
                parseSPSPPS(alloc, parsed)
        }
        .groupBy { n -> n.nalType != null }
        // group audio and video by nal.
        .flatMap { g -> if (g.key) videoFrames(g, alloc) else audioFrames(g, alloc) }
}

/**
 * Creates a GoproParser per subscription, feeds it each buffer through transition and calls
 * completion at stream end. Emitted chunks are buffered under backpressure.
 */
private fun chunks(bufs: Observable<ByteBuffer>, alloc: Allocator): Observable<Parsed> {
    return bufs.compose<Parsed>(Transformers.stateMachine<GoproParser, ByteBuffer, Parsed>(
        { GoproParser(alloc) },
        { machine, buf, s -> machine.transition(buf, s) },
        { machine, s -> machine.completion(s) },
        BackpressureStrategy.BUFFER))
}

/**
 * Expects a 16-byte header, then a 4-byte length-prefixed SPS padded to 16 bytes plus 4 more
 * bytes, then a length-prefixed PPS. Copies keep the length prefix: with lenSps=20 the copy is 24
 * bytes, align16 gives 32, and 36 bytes are skipped. If the types don't match or parsing throws,
 * the copies are released and the original chunk is returned unchanged.
 */
private fun parseSPSPPS(alloc: Allocator, unknown: Parsed): Observable<Parsed> {
    var spsP: Parsed? = null
    var ppsP: Parsed? = null
    try {
        log.debug("\n{}", HexDump.hexdump(unknown.nalData))

        val data = unknown.nalData!!.subBuffer(16)

        val lenSps = data.peekInt()

        // The NAL header byte sits right after the 4-byte length prefix.
        val nalSps = NAL.readNal(data.getUnsignedAt(4))
        val sps = alloc.copy(data.first(lenSps + 4))
        spsP = Parsed(sps, nalType = nalSps)
        log.debug("{}\n{}", nalSps, HexDump.hexdump(sps))
        // sps entry is padded to 16 bytes and followed by 4 more bytes
        data.skip(sps.remaining().align16() + 4)

        val lenPps = data.peekInt()
        val nalPps = NAL.readNal(data.getUnsignedAt(4))
        val pps = alloc.copy(data.first(lenPps + 4))
        ppsP = Parsed(pps, nalType = nalPps)
        log.debug("{}\n{}", nalPps, HexDump.hexdump(pps))

        val parsedSps = SeqParameterSet.read(sps.duplicate())
        val parsedPps = PictureParameterSet.read(pps.duplicate())
        log.debug("sps: {}", parsedSps)
        log.debug("pps: {}", parsedPps)
        if (NALUnitType.SPS == spsP.nalType && NALUnitType.PPS == ppsP.nalType) {
            unknown.releaseData(alloc)
            return Observable.just(spsP, ppsP)
        }

    } catch (e: Throwable) {
        log.error("cant parse pps/sps {}", e.toString(), e)
    }
    spsP?.releaseData(alloc)
    ppsP?.releaseData(alloc)
    return Observable.just(unknown)
}

private fun audioFrames(g: Observable<Parsed>, alloc: Allocator): Observable<AVFrame> {
    return g.concatMapIterable { nal -> aacFrames(nal, alloc) }
}


internal fun newAACParser(decoderSpecificInfo: ByteArray): SyntacticElements {
    return SyntacticElements(DecoderConfig.parseMP4DecoderSpecificInfo(decoderSpecificInfo))
}

private fun audioFrame(alloc: Allocator, buf: ByteBuffer): AVFrame {
    val f = AVFrame.audio(0, buf.remaining())
    f._data = alloc.copy(buf)
    return f
}

/**
 * Chunks under 8 bytes, or whose first payload byte is not 0x21 or 0x01, skip AAC parsing. The nal
 * data is released only when at least one AAC frame was produced.
 */
private fun aacFrames(nal: Parsed, alloc: Allocator): List<AVFrame> {
    val raw = nal.nalData!!
    if (raw.remaining() >= 8) {

        var data = raw.duplicate()
        val fcc = nal.fourcc
        if (RAUD == fcc) {
            data.skip(8)
            data = data.slice()
        }
        if (GP04 == fcc) {
            data.skip(16)
            data = data.slice()
        }

        val b0 = data.getUnsignedAt(0)
        if (b0 == 0x21 || b0 == 0x01) {
            // probably AAC header.

            //parse by 2 decoders, stereo 48khz first and mono 32khz if stereo fails.
            //when neither decoder can decode, the buffer is rewound and parsing stops.
            var pos = data.position()
            val origLim = data.limit()
            val frames: MutableList<AVFrame> = ArrayList(2)
            var nfilled = 0
            // Each pass restores the full limit at the current start. For example, if stereo
            // decoding consumes 371 bytes from pos 0, the frame covers [0,371) and the next pass
            // starts at 371. The loop stops at the first position neither config decodes, or when
            // no bytes remain.
            do {
                data.reset(pos, origLim)
                if (!data.hasRemaining()) {
                    break
                }
                nfilled = parseAAC(data, stereo48khz)
                if (nfilled == 0) {
                    data.reset(pos, origLim) // rewind
                    nfilled = parseAAC(data, mono32khz)
                    if (nfilled == 0)
                        data.reset(pos, origLim) // rewind
                }
                if (nfilled > 0) {
                    val endPos = pos + nfilled
                    data.reset(pos, endPos)
                    val aacpayload = data.slice()
                    frames.add(audioFrame(alloc, aacpayload))
                    pos = endPos
                }
            } while (nfilled > 0)
            // Bytes neither decoder could consume are logged but not turned into frames.
            data.limit(origLim)
            if (data.hasRemaining()) {
                val s = HexDump.hexdump(data)
                log.warn("remaining {} bytes after AAC parse {}", data.remaining(), s)
            }
            if (!frames.isEmpty()) {
                nal.releaseData(alloc)
                return frames
            }
        }
    }
    // not parsed as AAC: pass the raw data through
    val f = AVFrame("F", 0, raw.remaining())
    f._data = raw
    return listOf(f)
}

/**
 * @return bytes was parsed.
 */
private fun parseAAC(rawData: ByteBuffer, decoderSpecific: ByteArray): Int {
    // A parser is borrowed per call and always returned in finally. It is reset on failure so the
    // next borrower starts clean.
    val parser = cache.getUnchecked(decoderSpecific)
    val aac = parser.acquire()
    aac.startNewFrame()
    val bs = NIOBitStream(rawData)

    try {
        if (!aac.decode(bs)) {
            // cant decode
            aac.reset()
            return 0
        }
    } catch (e: Exception) {
        aac.reset()
        return 0
    } finally {
        parser.release(aac)
    }

    // The bit position is rounded up to whole bytes: 1001 bits becomes 1008, which is 126 bytes.
    val bits = bs.getPosition()
    val bytes = bits.align8() shr 3
    return bytes
}

private fun videoFrames(g: Observable<Parsed>, alloc: Allocator): Observable<AVFrame> {
    // Shared across all emitted frames, f remembers the latest SPS/PPS, so later access units
    // without parameter sets still get them attached.
    val f = AVFrame.video(0, 0, false)
    // Consecutive NALs are gathered into one list per access unit, with the access-unit-delimiter
    // test marking the boundary.
    return g.compose<List<Parsed>>(Transformers.toListWhile(Func1<Parsed, Boolean> { NALUnitType.ACC_UNIT_DELIM == it.nalType }))
        .map<AVFrame> { list ->
            var keyframe = false
            var interframe = false

            var size = 0
            var sps = f.sps
            var pps = f.pps
            var spsBuf = f.spsBuf
            var ppsBuf = f.ppsBuf
            for (it in list) {
                keyframe = keyframe or (NALUnitType.IDR_SLICE == it.nalType)
                interframe = interframe or (NALUnitType.IDR_SLICE == it.nalType || NALUnitType.NON_IDR_SLICE == it.nalType)
                if (NALUnitType.SPS == it.nalType) {
                    // subBuffer(5) drops the 4-byte length prefix and the NAL header byte before
                    // the SPS is read.
                    spsBuf = alloc.copy(it.nalData!!.subBuffer(5))
                    sps = SeqParameterSet.read(spsBuf!!.duplicate())
                    f.sps = sps
                    f.spsBuf = spsBuf
                } else if (NALUnitType.PPS == it.nalType) {
                    ppsBuf = alloc.copy(it.nalData!!.subBuffer(5))
                    pps = PictureParameterSet.read(ppsBuf!!.duplicate())
                    f.pps = pps
                    f.ppsBuf = ppsBuf
                }
                // The size counts every NAL in the list with its length prefix, parameter sets
                // included, because all of them are copied into the frame.
                size += it.nalData!!.remaining()
            }
            val result = AVFrame.video(0, size, keyframe)
            // Read-only views stop consumers from moving the shared buffers' positions.
            if (spsBuf != null && ppsBuf != null) {
                result.sps = sps
                result.pps = pps
                result.spsBuf = spsBuf!!.asReadOnlyBuffer()
                result.ppsBuf = ppsBuf!!.asReadOnlyBuffer()
            }
            // Lists without an IDR or non-IDR slice get no data and are released. The filter below
            // then drops those frames.
            if (interframe) {
                val buf = alloc.acquire(size)
                for (it in list) {
                    buf.put(it.nalData)
                    it.releaseData(alloc)
                }
                buf.flip()
                result._data = buf
            } else {
                for (it in list) {
                    it.releaseData(alloc)
                }
            }
            result
        }
        .filter { it._data != null }
}
