/*
 * Splits a stream of arbitrary byte chunks into self-contained frame buffers by shifting each byte
 * into a 64-bit rolling window and testing the window for a known header: a 4-byte length followed
 * by a 2-byte video classifier, a 4-byte size followed by a fourcc tag, or an ADTS sync word. Each
 * parser is a concatMap over an anonymous Func1 whose fields carry state from one chunk to the
 * next: the window `val`, a `pending` buffer still waiting for bytes, and a queue of finished
 * buffers emitted after each chunk. A frame that straddles chunks is completed from the start of
 * the next chunk before scanning resumes there. putBuf does every bounded copy, and frameType and
 * isKnownBufferType classify finished buffers by the same header layout.
 */
package io.live4.pilotcamera;

import com.vg.live.video.ADTSHeader;
import com.vg.live.worker.Allocator;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.functions.Func1;

public
class PilotAutoParser
{
    final static Logger log = LoggerFactory.getLogger(PilotAutoParser.class);

    // free tag, used for reserved bytes
    final static int FREE = fourccToInt("free");

    // wide tag, used for mdat
    final static int WIDE = fourccToInt("wide");

    final static int FREA = fourccToInt("frea");

    final static int MDAT = fourccToInt("mdat");

    final static int FTYP = fourccToInt("ftyp");

    /**
     * Compared against a classifier masked with 0xff88, so only the first byte and the 0x88 bits
     * of the second byte have to match.
     */
    final static int PFRAME_MAGIC = 0x4188;

    final static int IFRAME_MAGIC = 0x6588;

    /**
     * Compared exactly against the top 16 bits of the 8-byte window in findADTS.
     */
    final static int ADTS_MAGIC = 0xfff1;

    /**
     * Exclusive upper bound on a header's length field; stray bytes that happen to match a magic
     * but carry a larger length are skipped.
     */
    static final int MAX_FRAME_SIZE = 512 * 1024;

    /**
     * Packs the first four bytes of the string, first byte highest, e.g. "free" gives 0x66726565.
     */
    public static
    int fourccToInt(String fourcc)
    {
        byte [] bytes = fourcc.getBytes();
        return bytes[0] << 24 | bytes[1] << 16 | bytes[2] << 8 | bytes[3];
    }

    /**
     * Header here is the last 6 window bytes, a length then a classifier; e.g. 00 00 00 10 41 88
     * gives len 16 and magic 0x4188, so a 20-byte buffer gets those 6 bytes and 14 more copied
     * from the input.
     */
    static
    Observable<ByteBuffer> findH264(Observable<ByteBuffer> obs, final Allocator allocator)
    {
        return obs.concatMap(new Func1<ByteBuffer, Observable<ByteBuffer>>() {
            // Starting at all ones keeps the length field's top byte at 0xff, so it reads negative
            // until all six header bytes are real input.
            long val = -1;

            ByteBuffer pending = null;

            List<ByteBuffer> outputQueue = new ArrayList<ByteBuffer>();

            @Override
            public Observable<ByteBuffer> call(ByteBuffer _buf)
            {
                // Scans a duplicate so the caller's buffer keeps its position.
                ByteBuffer buf = _buf.duplicate();

                // Bytes used to finish a frame from the previous chunk are copied, not scanned for
                // headers.
                if (pending != null && pending.hasRemaining()) {
                    putBuf(pending, buf);
                }
                // Checked separately so a frame that the fill above just completed is queued
                // before new headers are searched.
                if (pending != null && !pending.hasRemaining()) {
                    pending.flip();
                    outputQueue.add(pending);
                    pending = null;
                }

                while (buf.hasRemaining()) {
                    byte val8 = buf.get();
                    val = (val << 8) | (val8 & 0xff);
                    int len = (int) ((val >> 16) & 0xffffffffl);
                    int magic = (int) (val & 0xffff);

                    if (len > 0 && len < MAX_FRAME_SIZE && ((magic & 0xff88) == PFRAME_MAGIC || (magic & 0xff88) == IFRAME_MAGIC)) {
                        // len + 4 holds the 4-byte length plus len bytes that start with the two
                        // classifier bytes already in hand.
                        pending = allocator.acquire(len + 4);
                        pending.putInt(len);
                        pending.putShort((short) magic);

                        // Copies what this chunk holds; if the frame is incomplete, buf is now
                        // empty and the rest arrives on the next call.
                        putBuf(pending, buf);

                        if (!pending.hasRemaining()) {
                            pending.flip();
                            outputQueue.add(pending);
                            pending = null;
                        }
                    }
                }

                if (!outputQueue.isEmpty()) {
                    // The queue is swapped rather than cleared, so the list handed to
                    // Observable.from is never changed afterwards.
                    List<ByteBuffer> _q = outputQueue;
                    outputQueue = new ArrayList<ByteBuffer>();
                    return Observable.from(_q);
                } else {
                    return Observable.empty();
                }
            }
        });
    }

    /**
     * Emits every input byte in some buffer: video frames and size-plus-tag boxes as parsed
     * buffers, and any bytes between them gathered in `unknown` and emitted just before the next
     * recognised header.
     */
    static
    Observable<ByteBuffer> parseBufs(Observable<ByteBuffer> obs, final Allocator allocator)
    {
        return obs.concatMap(new Func1<ByteBuffer, Observable<ByteBuffer>>() {
            // All ones keeps the top 32 bits (the length) negative until eight real bytes have
            // been shifted in.
            long val = -1;
            ByteBuffer pending = null;

            List<ByteBuffer> outputQueue = new ArrayList<ByteBuffer>();

            ByteBuffer unknown = allocator.acquire(4096);

            @Override
            public Observable<ByteBuffer> call(ByteBuffer _buf)
            {
                ByteBuffer buf = _buf.duplicate();
                if (pending != null && pending.hasRemaining()) {
                    putBuf(pending, buf);
                }
                if (pending != null && !pending.hasRemaining()) {
                    pending.flip();
                    outputQueue.add(pending);
                    pending = null;
                }

                while (buf.hasRemaining()) {
                    byte val8 = buf.get();
                    val = (val << 8) | (val8 & 0xff);
                    // The window is read as length in bytes 0-3, classifier in bytes 4-5 and tag
                    // in bytes 4-7, so a match is found only once eight header bytes are in.
                    int len = (int) ((val >> 32) & 0xffffffffl);
                    int magic = (int) ((val >> 16) & 0xffffl);
                    int tag = (int) (val & 0xffffffffl);

                    if (len > 0 && len < MAX_FRAME_SIZE && ((magic & 0xff88) == PFRAME_MAGIC || (magic & 0xff88) == IFRAME_MAGIC)) {
                        // The seven earlier header bytes already sit at the tail of `unknown` and
                        // are trimmed by flushUnknown, because newParsed writes them again.
                        flushUnknown();
                        newParsed(buf, len);
                        // Resetting the window stops header bytes now copied into the frame from
                        // combining with later bytes into a false header.
                        val = -1;
                        continue;
                    }

                    if (len > 0 && len < MAX_FRAME_SIZE && (FREE == tag || FREA == tag || FTYP == tag)) {
                        flushUnknown();
                        // A box size counts its own 8 header bytes while newParsed sizes a buffer
                        // as len + 4; e.g. size 16 with "free" gives len 12, a 16-byte buffer, 8
                        // header bytes and 8 copied.
                        len -= 4;
                        newParsed(buf, len);
                        val = -1;
                        continue;
                    }

                    // Bytes that complete no header go to `unknown`; the last byte of a matching
                    // header never does.
                    ensureCapacity();
                    unknown.put(val8);
                }

                if (!outputQueue.isEmpty()) {
                    List<ByteBuffer> _q = outputQueue;
                    outputQueue = new ArrayList<ByteBuffer>();
                    return Observable.from(_q);
                } else {
                    return Observable.empty();
                }
            }

            // Doubles `unknown` when it is full, e.g. 4096 to 8192, copying its content and
            // releasing the old buffer to the allocator.
            private void ensureCapacity()
            {
                if (!unknown.hasRemaining()) {
                    ByteBuffer bigBuf = allocator.acquire(unknown.capacity() * 2);
                    unknown.flip();
                    bigBuf.put(unknown);
                    allocator.release(unknown);
                    unknown = bigBuf;
                }
            }

            // Allocates len + 4 bytes, writes all eight window bytes, then copies the remaining
            // len - 4 bytes as far as this chunk allows.
            private void newParsed(ByteBuffer bb, int len)
            {
                pending = allocator.acquire(len + 4);
                pending.putLong(val);
                putBuf(pending, bb);
                if (!pending.hasRemaining()) {
                    pending.flip();
                    outputQueue.add(pending);
                    pending = null;
                }
            }

            private void flushUnknown()
            {
                // More than seven bytes means there is content beyond the trailing header bytes;
                // e.g. position 20 emits 13 bytes and drops the 7.
                if (unknown.position() > 7) {
                    unknown.flip();
                    unknown.limit(unknown.limit() - 7);
                    outputQueue.add(unknown);
                    // The filled buffer is now owned by the output queue, so a fresh one of the
                    // same capacity replaces it.
                    unknown = allocator.acquire(unknown.capacity());
                } else {
                    // Seven bytes or fewer are only header bytes, which newParsed already carries,
                    // so they are discarded.
                    unknown.clear();
                }
            }
        });
    }

    /**
     * Frames ADTS audio: when the top 16 bits of the window equal the sync word, the whole 8-byte
     * window is parsed as a header and a buffer of the size it reports is filled, starting with
     * those 8 bytes.
     */
    static
    Observable<ByteBuffer> findADTS(Observable<ByteBuffer> obs)
    {
        return obs.concatMap(new Func1<ByteBuffer, Observable<ByteBuffer>>() {
            long val = -1;

            ByteBuffer pending = null;

            List<ByteBuffer> outputQueue = new ArrayList<ByteBuffer>();

            // Scratch space that lets the window be passed to ADTSHeader.read as a buffer; putLong
            // at index 0 then clear leaves position 0 and limit 8.
            ByteBuffer tmp = ByteBuffer.allocate(8);

            @Override
            public Observable<ByteBuffer> call(ByteBuffer _buf)
            {
                ByteBuffer buf = _buf.duplicate();

                if (pending != null && pending.hasRemaining()) {
                    putBuf(pending, buf);
                }
                if (pending != null && !pending.hasRemaining()) {
                    pending.flip();
                    outputQueue.add(pending);
                    pending = null;
                }

                while (buf.hasRemaining()) {
                    byte val8 = buf.get();
                    val = (val << 8) | (val8 & 0xff);
                    int magic = (int) ((val >> 48) & 0xffff);

                    if (magic == ADTS_MAGIC) {
                        tmp.putLong(0, val);
                        tmp.clear();
                        ADTSHeader header = ADTSHeader.read(tmp);
                        // A window that fails to parse as a header is ignored and scanning goes on
                        // byte by byte.
                        if (header != null) {
                            newParsed(buf, header.getSize());
                        }
                    }
                }

                if (!outputQueue.isEmpty()) {
                    List<ByteBuffer> _q = outputQueue;
                    outputQueue = new ArrayList<ByteBuffer>();
                    return Observable.from(_q);
                } else {
                    return Observable.empty();
                }
            }

            // Unlike the other parsers this allocates on the heap directly, not through an
            // Allocator.
            private void newParsed(ByteBuffer bb, int len)
            {
                pending = ByteBuffer.allocate(len);
                pending.putLong(val);
                putBuf(pending, bb);
                if (!pending.hasRemaining()) {
                    pending.flip();
                    outputQueue.add(pending);
                    pending = null;
                }
            }
        });
    }

    /**
     * Reads bytes 4-5 and 4-7 with absolute gets, so the buffer's position is unchanged; a video
     * classifier gives "V", one of the five tags gives "F", and anything else, including buffers
     * under 8 bytes, gives "A".
     */
    static
    String frameType(ByteBuffer payload)
    {
        if (payload.remaining() >= 8) {
            int classifier = payload.getShort(payload.position() + 4) & 0xffff;
            int tag = payload.getInt(payload.position() + 4);
            if ((classifier & 0xff88) == PFRAME_MAGIC || (classifier & 0xff88) == IFRAME_MAGIC)
                return "V";
            if (PilotAutoParser.FREE == tag || PilotAutoParser.FTYP == tag || PilotAutoParser.FREA == tag ||
                PilotAutoParser.MDAT == tag || PilotAutoParser.WIDE == tag) {
                return "F";
            }
        }
        return "A";
    }

    /**
     * Same header tests as frameType, except that the wide tag is not accepted here.
     */
    static
    boolean isKnownBufferType(ByteBuffer payload)
    {
        if (payload.remaining() >= 8) {
            int classifier = payload.getShort(payload.position() + 4) & 0xffff;
            int tag = payload.getInt(payload.position() + 4);
            if ((classifier & 0xff88) == PFRAME_MAGIC || (classifier & 0xff88) == IFRAME_MAGIC ||
                PilotAutoParser.FREE == tag || PilotAutoParser.FTYP == tag || PilotAutoParser.FREA == tag ||
                PilotAutoParser.MDAT == tag)
                return true;
        }

        return false;
    }

    /**
     * Copies min(src remaining, dest remaining) through a limited duplicate so the put cannot
     * overflow dest, then advances src by the same amount; e.g. 10 bytes left in src and 4 free in
     * dest copies 4.
     */
    static
    ByteBuffer putBuf(ByteBuffer destBuf, ByteBuffer srcBuf)
    {
        int chunkSize = Math.min(srcBuf.remaining(), destBuf.remaining());
        destBuf.put((ByteBuffer) srcBuf.duplicate().limit(srcBuf.position() + chunkSize));
        srcBuf.position(srcBuf.position() + chunkSize);
        return destBuf;
    }
}
