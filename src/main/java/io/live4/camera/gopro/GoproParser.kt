/*
 * Splits a raw camera byte stream, fed in chunks, into Parsed items: unrecognised bytes, H.264 NAL
 * units, or fourcc boxes. transition is called once per chunk and drives a byte-by-byte state
 * machine. State 0 searches for an access unit delimiter or a box header. State 1 requires an SEI,
 * state 2 accepts SEI or a slice, and state 3 means a slice is being filled. An item larger than
 * the current chunk stays in pending and is finished by the next transition call. completion ends
 * the stream by emitting leftover bytes and discarding any unfinished item.
 */
package io.live4.camera.gopro

import com.carrotsearch.hppc.ByteArrayList
import com.google.common.base.Preconditions
import com.vg.live.video.NAL
import com.vg.live.worker.Allocator
import com.vg.util.Buffers

import io.live4.and
import io.live4.dropLast
import io.live4.last

import java.nio.Buffer
import java.nio.ByteBuffer

import org.jcodec.codecs.h264.io.model.NALUnitType

import rx.Subscriber

/**
 * parses gopro raw byte stream
 * outputs fourcc boxes, nalunits with frames and unknown data
 */
class GoproParser(private val alloc: Allocator) {
    /**
     * This buffer is sized to the whole item. It is emitted only when full, and it can span
     * several chunks.
     */
    private var pending: Parsed? = null
    private var state = 0
    /**
     * Holds the last eight bytes read. It starts as all ones, so bytes not yet read cannot be
     * taken as zero-valued header bytes.
     */
    private var window = -1L
    /**
     * Collects bytes read since the last emitted item. Its tail holds the header bytes that have
     * already been consumed from src.
     */
    private val unknown = ByteArrayList(8)

    internal fun transition(src: ByteBuffer, sub: Subscriber<Parsed>): GoproParser {
        // The unfinished item from the previous chunk is completed first, and only then are new
        // bytes scanned.
        pending?.let {
            if (it.nalData!!.hasRemaining()) {
                Buffers.putBuf(pending!!.nalData, src)
            }
        }

        flushPending(sub)

        // Once a slice has been emitted, scanning returns to searching for the next delimiter.
        if (state == 3 && pending == null) state = 0

        while (src.hasRemaining()) {
            val get = src.get()
            // Masking with 255 undoes sign extension, so the byte 0xFF becomes 255 instead of -1.
            window = (window shl 8) or (get and 255).toLong()
            unknown.add(get)
            val top32 = (window shr 32).toInt()
            val bottom32 = window.toInt()

            when (state) {
                0 -> {
                    // This compares the low six bytes of the window and ignores the top three bits
                    // of the last one.
                    if ((window and 0xffffffffff1fL) == 0x20910L) { // 4-byte length 2 followed by access unit delimiter nal
                        state = 1
                        val buf = wrapUnknown()
                        if (unknown.size() > 6) { // bytes before the 6 byte delimiter are passed on as unknown data
                            val buf2 = alloc.copy(buf.dropLast(6))
                            sub.onNext(Parsed(buf2))
                        }
                        val buf2 = alloc.copy(buf.last(6))
                        sub.onNext(Parsed(buf2, nalType = NALUnitType.ACC_UNIT_DELIM))
                        unknown.elementsCount = 0
                    }
                    // box header: 4-byte size followed by fourcc
                    when {
                        (bottom32 == RAUD || bottom32 == RVPT || bottom32 == FTYP || bottom32 == WIDE) && isBoxSize(top32) ->
                            fourccBuf(src, sub, bottom32, top32)
                        // Only the eight-byte header is captured as the box. The bytes after it go
                        // through normal scanning.
                        bottom32 == MDAT -> fourccBuf(src, sub, bottom32, 8)
                        // For example, bottom32 = 100 gives a 116-byte buffer.
                        top32 == GP04 && isBoxSize(bottom32 + 16) -> fourccBuf(src, sub, top32, bottom32 + 16)
                        top32 == GP0301 && bottom32 shr 24 == 0 -> fourccBuf(src, sub, top32, 152)
                    }

                }
                1 -> { // after access unit delimiter, expect SEI
                    // After six bytes, the window ends with a 4-byte length, the NAL header byte
                    // and one payload byte. Shifting right by 16 leaves the length, and shifting
                    // by 8 gives the header byte. A length of 20 allocates 24 bytes, the prefix
                    // included.
                    if (unknown.size() == 6) {
                        val frameSize = (window shr 16).toInt()
                        val naltype = NAL.readNal((window shr 8 and 0xffL).toInt())
                        if (frameSize > 0 && frameSize < 1024 && NALUnitType.SEI == naltype) {
                            state = 2
                            nalunit(src, sub, naltype, frameSize + 4)
                        } else throw IllegalStateException("no SEI after ACC_UNIT_DELIM")
                    }
                }

                2 -> {
                    if (unknown.size() == 6) {
                        val frameSize = (window shr 16).toInt()
                        val naltype = NAL.readNal((window shr 8 and 0xffL).toInt())
                        val sei = frameSize > 0 && frameSize < 1024 && NALUnitType.SEI == naltype
                        val isSlice = frameSize > 0 && frameSize < MAX_FRAME_SIZE && (NALUnitType.IDR_SLICE == naltype || NALUnitType.NON_IDR_SLICE == naltype)
                        if (sei || isSlice) {
                            // An SEI keeps the parser in state 2, and a slice moves it to 3.
                            state = if (sei) 2 else state
                            state = if (isSlice) 3 else state
                            nalunit(src, sub, naltype, frameSize + 4)
                        } else throw IllegalStateException("no SEI or SLICE after SEI")
                    }
                }

                else -> throw IllegalStateException("dont know what to do state: $state pending: $pending")
            }

            if (state == 3 && pending == null) state = 0
        }

        // The loop and the fill helpers consume every byte. After this, src is released to the
        // allocator, so the caller must not use it again.
        Preconditions.checkState(!src.hasRemaining(), "BUG: input buffer still has remaining %s bytes", src.remaining())
        alloc.release(src)
        return this
    }

    /*
     Starts a pending nal unit with the header bytes already read
     and fills it from src
     */
    private fun nalunit(src: ByteBuffer, sub: Subscriber<Parsed>, naltype: NALUnitType, allocSize: Int) {
        pending = Parsed(alloc.acquire(allocSize), nalType = naltype)
        // The six bytes already read go in first, so the buffer starts at the length prefix.
        pending!!.nalData!!.put(unknown.buffer, 0, unknown.elementsCount)  //dump known bytes immediately to top buf
        Buffers.putBuf(pending!!.nalData, src)
        // If the chunk held the whole unit, it is emitted now. Otherwise it stays in pending for
        // the next call.
        flushPending(sub)
        unknown.elementsCount = 0
    }

    private fun wrapUnknown(): ByteBuffer = ByteBuffer.wrap(unknown.buffer, 0, unknown.elementsCount)

    private fun isBoxSize(size: Int): Boolean = size in 8..MAX_FRAME_SIZE

    private fun fourccBuf(src: ByteBuffer, sub: Subscriber<Parsed>, fourcc: Int, pendingSize: Int) {
        pending = Parsed(alloc.acquire(pendingSize), fourcc = fourcc)
        val buf = wrapUnknown()
        // The last eight bytes in unknown are the box header. Any bytes before them are emitted on
        // their own as unrecognised data.
        if (unknown.size() > 8) {
            val buf2 = alloc.copy(buf.dropLast(8))
            sub.onNext(Parsed(buf2))
        }
        pending!!.nalData!!.put(buf.last(8))
        Buffers.putBuf(pending!!.nalData, src)
        flushPending(sub)
        unknown.elementsCount = 0
    }

    private fun flushPending(sub: Subscriber<Parsed>) {
        if (pending != null && !pending!!.nalData!!.hasRemaining()) {
            val pending = pending!!
            (pending.nalData!! as Buffer).flip()
            this.pending = null
            sub.onNext(pending)
        }
    }

    internal fun completion(sub: Subscriber<Parsed>): Boolean {
        if (unknown.size() > 0) {
            val parsed = Parsed(alloc.copy(wrapUnknown()))
            unknown.elementsCount = 0
            sub.onNext(parsed)
        }
        flushPending(sub)
        // After the flush, anything still in pending is incomplete. Its buffer is released and the
        // item is never emitted.
        pending?.let {
            alloc.release(it.nalData!!)
            pending = null
        }
        return true
    }
}
