/*
 * Splits a raw camera byte stream into frames by sliding a window of recent bytes over each
 * incoming buffer and matching length-prefixed video headers, MP4 box headers or ADTS sync words.
 * Each scanner is one stateful function inside concatMap. Its window, its partly filled frame and
 * its output list persist across buffers, so a frame that straddles two buffers is finished at the
 * start of the next call before scanning resumes. Frames completed during a call are queued and
 * emitted together when it returns. frameType and isKnownBufferType classify the resulting buffers
 * by the bytes at offset 4.
 */
package io.live4.camera.pilot;

import com.vg.live.video.ADTSHeader;
import com.vg.live.worker.Allocator;
import com.vg.util.Utils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.functions.Func1;

public class PilotAutoParser {
    static final Logger log = LoggerFactory.getLogger(PilotAutoParser.class);

    /**
     * A candidate length must lie between 1 and 524287 to start a video frame or box, which bounds
     * the buffer any single match can allocate.
     */
    static final int MAX_FRAME_SIZE = 512 * 1024;
    /**
     * Every audio buffer from parseAndReleaseBufs is requested at this size and emitted only once
     * it is full.
     */
    static final int AUDIO_CHUNK_SIZE = 64000;

    /**
     * Both values are compared after masking a two-byte field with 0xFF88, so bits outside the
     * mask may vary: 0x419A masks to 0x4188 and counts as a P frame.
     */
    static final int PFRAME_MAGIC = 0x00004188;
    static final int IFRAME_MAGIC = 0x00006588;
    static final int ADTS_MAGIC = 0x0000fff1;

    /**
     * Each name is packed by fourccToInt so it equals the big-endian int that getInt reads from
     * the same four bytes of a stream.
     */
    static final int FREE = fourccToInt("free");
    static final int WIDE = fourccToInt("wide");
    static final int FREA = fourccToInt("frea");
    static final int MDAT = fourccToInt("mdat");
    static final int FTYP = fourccToInt("ftyp");
    static final int TRAK = fourccToInt("trak");
    static final int UDTA = fourccToInt("udta");
    static final int MOOV = fourccToInt("moov");

    /**
     * Copies as many bytes as both buffers allow, for example 6 into a destination with 6 free
     * from a source with 10 left, then advances src by that count so the other 4 stay for the next
     * read; copying through a limited duplicate leaves src's own limit untouched.
     */
    static ByteBuffer putBuf(ByteBuffer dst, ByteBuffer src) {
        int len = Math.min(src.remaining(), dst.remaining());
        dst.put(
                (ByteBuffer) ((Buffer)src.duplicate()).limit(src.position() + len)
        );
        ((Buffer)src).position(src.position() + len);
        return dst;
    }

    /**
     * Puts the first byte in the top eight bits and the fourth in the low eight; s needs at least
     * four bytes or the array access throws.
     */
    public static int fourccToInt(String s) {
        byte[] arr = s.getBytes();
        return
                (arr[0] << 24)
                        | (arr[1] << 16)
                        | (arr[2] << 8)
                        | arr[3];
    }

    /**
     * Scans for ADTS sync words and emits each audio frame as its own buffer, header included,
     * sized by the header's length field.
     */
    static Observable<ByteBuffer> findADTS(Observable<ByteBuffer> buffers) {
        return buffers
                .concatMap(new Func1<ByteBuffer, Observable<ByteBuffer>>() {
                    // These fields belong to the single function instance created per findADTS
                    // call, so they persist across every buffer passed through it.
                    List<ByteBuffer> outputQueue = new ArrayList<>();

                    // Frame being filled; non-null after a call only when the buffer ran out
                    // before the frame was complete.
                    ByteBuffer pending = null;
                    // Rolling window of the last eight bytes, newest in the low byte; -1 starts it
                    // as eight 0xFF bytes.
                    long x = -1;
                    ByteBuffer tmp = ByteBuffer.allocate(8);

                    @Override
                    public Observable<ByteBuffer> call(ByteBuffer buffer) {
                        // Working on a duplicate leaves the caller's position and limit unchanged.
                        buffer = buffer.duplicate();

                        //finish adding pending frame
                        if(pending != null && pending.hasRemaining()){
                            putBuf(pending, buffer); //can move buffer position here!
                        }

                        // Checked separately so a frame that became full just above is emitted
                        // before scanning continues from where putBuf left the buffer.
                        if(pending != null && !pending.hasRemaining()){
                            pending.flip();
                            ByteBuffer f = pending;
                            pending = null;
                            outputQueue.add(f);
                        }

                        while (buffer.hasRemaining()){
                            byte b = buffer.get();

                            //shift the byte into the tag without moving other indexes
                            x <<= 8;
                            long tag = x | (b & 0xff);
                            x = tag;

                            // The oldest two bytes of the window; a match means the window holds
                            // the sync word followed by six more bytes.
                            int magic = (int)((tag >> 48) & 0xFFFFL);

                            if(magic == ADTS_MAGIC) {
                                // Absolute put followed by clear leaves tmp at position 0 with
                                // limit 8, so ADTSHeader.read sees all eight window bytes.
                                tmp.putLong(0, x);
                                tmp.clear();
                                ADTSHeader adtsHeader = ADTSHeader.read(tmp);

                                if(adtsHeader != null){
                                    // Only a header that ADTSHeader.read returns as non-null
                                    // starts a frame; other matching byte pairs are passed over.
                                    newParsed(buffer, adtsHeader.getSize());
                                }
                            }
                        }

                        // The list is replaced so later calls cannot change the one already handed
                        // to Observable.from.
                        if(!outputQueue.isEmpty()){
                            List<ByteBuffer> f = outputQueue;
                            outputQueue = new ArrayList<>();
                            return Observable.from(f);
                        }

                        return Observable.empty();
                    }

                    private void newParsed(ByteBuffer buf, int size) {
                        // The eight window bytes open the frame and putBuf fills the rest from
                        // buf; if buf runs out first, the frame stays pending and the scan loop
                        // ends because buf is empty.
                        pending = ByteBuffer.allocate(size);
                        pending.putLong(x);
                        putBuf(pending, buf);
                        if(!pending.hasRemaining()){
                            pending.flip();
                            ByteBuffer f = pending;
                            pending = null;
                            outputQueue.add(f);
                        }
                    }
                });
    }

    static Observable<ByteBuffer> findH264(Observable<ByteBuffer> buffers, Allocator allocator) {
        return buffers
                .concatMap(new Func1<ByteBuffer, Observable<ByteBuffer>>() {
                    List<ByteBuffer> outputQueue = new ArrayList<>();

                    ByteBuffer pending = null;
                    long x = -1;

                    @Override
                    public Observable<ByteBuffer> call(ByteBuffer buffer) {
                        buffer = buffer.duplicate();

                        //finish adding pending frame
                        if(pending != null && pending.hasRemaining()){
                            putBuf(pending, buffer); //can move buffer position here!
                        }

                        if(pending != null && !pending.hasRemaining()){
                            pending.flip();
                            ByteBuffer f = pending;
                            pending = null;
                            outputQueue.add(f);
                        }

                        while (buffer.hasRemaining()){
                            byte b = buffer.get();

                            //shift the byte into the tag without moving other indexes
                            x <<= 8;
                            long tag = x | (b & 0xff);
                            x = tag;

                            int len = (int)((tag >> 16) & 0xFFFFFFFFL);
                            int magic = (int)(tag & 0xFFFFL);

                            if(len > 0 && len < MAX_FRAME_SIZE && ((magic & 0x0FF88) == PFRAME_MAGIC || (magic & 0xFF88) == IFRAME_MAGIC)) {
                                // In that example the frame is 4 + 4096 = 4100 bytes, six of them
                                // written here from the window and 4094 copied from the stream.
                                pending = allocator.acquire(len + 4);
                                pending.putInt(len);
                                pending.putShort((short) magic);
                                putBuf(pending, buffer);
                                if(!pending.hasRemaining()){
                                    pending.flip();
                                    ByteBuffer f = pending;
                                    pending = null;
                                    outputQueue.add(f);
                                }
                            }
                        }

                        if(!outputQueue.isEmpty()){
                            List<ByteBuffer> f = outputQueue;
                            outputQueue = new ArrayList<>();
                            return Observable.from(f);
                        }

                        return Observable.empty();
                    }
                });
    }

    /**
     * Splits a recording into FrameByteBuffer items typed V for video frames, F for MP4 boxes and
     * unmatched bytes, and A for audio chunks, releasing each source buffer to allocator once it
     * has been scanned.
     */
    static Observable<FrameByteBuffer> parseAndReleaseBufs(Observable<ByteBuffer> buffers, Allocator allocator) {
        return buffers
                .concatMap(new Func1<ByteBuffer, Observable<FrameByteBuffer>>() {
                    List<FrameByteBuffer> outputQueue = new ArrayList<>();
                    // Holds bytes that matched nothing; its last 15 entries are the current window
                    // minus the newest byte, which is not yet stored when a match is tested.
                    byte[] bb = new byte[10000];
                    int bbi;
                    ByteBuffer pending = null;
                    String pendingType = null;
                    long x = -1;
                    // Together x and y form a 16-byte window: y holds the newest eight bytes, x
                    // the eight before them.
                    long y = -1;

                    // Set by a video match and cleared by an ftyp box; unmatched bytes become
                    // audio only while it is set.
                    boolean videoFrameMet = false;

                    @Override
                    public Observable<FrameByteBuffer> call(ByteBuffer source) {
                        // The duplicate leaves source's own position and limit untouched.
                        ByteBuffer buffer = source.duplicate();

                        //finish adding pending frame
                        if(pending != null && pending.hasRemaining()){
                            putBuf(pending, buffer); //can move buffer position here!
                        }

                        if(pending != null && !pending.hasRemaining()){
                            flushPending();
                        }

                        while (buffer.hasRemaining()){
                            byte b = buffer.get();

                            //shift the byte through y into x without moving other indexes
                            x <<= 8;
                            // The byte leaving the top of y enters x, so the pair shifts as one
                            // 16-byte register.
                            x |= (y >> 56) & 0xff;
                            y <<= 8;
                            y |= b & 0xff;
                            //x contains previous bytes, len and magic; y the next ones

                            int len = (int)((x >> 32) & 0xFFFFFFFFL);
                            // With window bytes w0 to w15, w0 oldest, len is w0..w3, magic is
                            // w4..w5, rawFrameType is w4..w7 and nextRawFrameType is w12..w15, so
                            // one window is read both as a length-prefixed video header and as an
                            // MP4 box header with a look eight bytes ahead.
                            int magic = (int)((x >> 16) & 0xFFFFL);
                            int rawFrameType = (int) ((x) & 0xFFFFFFFFL);
                            int nextRawFrameType = (int) ((y) & 0xFFFFFFFFL);

                            // A video match is refused when the newest four bytes spell moov;
                            // those bytes keep moving through the window and are tested again as
                            // it shifts.
                            if(len > 0 && len < MAX_FRAME_SIZE
                                    && ((magic & 0xFF88) == PFRAME_MAGIC || (magic & 0xFF88) == IFRAME_MAGIC)
                                    && MOOV != nextRawFrameType
                                    ) {
                                log.trace("{} {}", (magic & 0xFF88) == PFRAME_MAGIC ? "P" : "I", len);

                                // Unmatched bytes older than the window go out first as an F
                                // buffer, so output keeps stream order.
                                flushUnknown();

                                pendingType = "V";
                                newParsed(buffer, len);
                                // The window reset that follows keeps the 16 bytes already copied
                                // into this frame from matching again when scanning resumes after
                                // it.
                                videoFrameMet = true;

                                //reset to parse more frames
                                y = x = -1;
                            } else if(len > 0 && len < MAX_FRAME_SIZE && (
                                    MOOV == rawFrameType
                                    || UDTA == rawFrameType
                                    || TRAK == rawFrameType
                                    || FREA == rawFrameType
                                    || FTYP == rawFrameType
                                    || (FREE == rawFrameType && MOOV != nextRawFrameType) // skip free followed by moov
                                    )) {
                                // A box size counts its own eight-byte header, so the buffer built
                                // below holds the whole box: for an ftyp of size 32, newParsed
                                // gets 28, allocates 32, writes 16 window bytes and copies 16
                                // more.
                                log.trace("{} {}", Utils.intToFourcc(rawFrameType), len);

                                flushUnknown();

                                //frea gets a fixed length
                                if(FREA == rawFrameType) {
                                    // frea ignores its size field and always takes 65530 * 4 =
                                    // 262120 bytes.
                                    len = 65530*4;
                                }

                                pendingType = "F";
                                newParsed(buffer, len - 4); //-4 to skip descriptor

                                //reset to parse more frames
                                y = x = -1;

                                // After ftyp, unmatched bytes are kept as F data again until the
                                // next video frame.
                                if(FTYP == rawFrameType) {
                                    videoFrameMet = false;
                                }
                            } else {
                                //enough unknown bytes after video: send them as audio
                                if(bbi - 12 - 3 > 42 && videoFrameMet){
                                    // Reached once more than 42 unmatched bytes sit before the
                                    // window, that is bbi of at least 58 after a video frame; the
                                    // current byte is not stored because it is already in y.
                                    log.trace("audio {}", AUDIO_CHUNK_SIZE);
                                    pendingType = "A";
                                    newParsedAudio(buffer);

                                    //reset to parse more frames
                                    y = x = -1;
                                } else {
                                    // When bb is full, all but its last 15 bytes go out as F so
                                    // the overlap with the window is kept.
                                    if(bbi >= bb.length) {
                                        flushUnknownHead();
                                    }
                                    bb[bbi++] = b;
                                }
                            }
                        }

                        //release the source buffer
                        allocator.release(source);

                        // source has just been released; every queued frame lives in buffers
                        // acquired from or copied by allocator, not in a view of source.
                        if(!outputQueue.isEmpty()){
                            List<FrameByteBuffer> f = outputQueue;
                            outputQueue = new ArrayList<>();
                            return Observable.from(f);
                        }

                        return Observable.empty();
                    }

                    private void newParsed(ByteBuffer buf, int size) {
                        // The 16-byte floor fits the window written below even when size + 4 is
                        // smaller; otherwise the frame is size + 4 bytes, starting with its
                        // four-byte length.
                        pending = allocator.acquire(Math.max(size + 4, 16));
                        pending.putLong(x);
                        pending.putLong(y);
                        putBuf(pending, buf);
                        if(!pending.hasRemaining()){
                            flushPending();
                        }
                    }

                    private void newParsedAudio(ByteBuffer buf) {
                        pending = allocator.acquire(AUDIO_CHUNK_SIZE);

                        // bb without its last 15 bytes, then the 16 window bytes, rebuild the
                        // unmatched run in order: with bbi 58 that is 43 + 16 = 59 bytes, leaving
                        // 63941 to copy from buf.
                        pending.put(bb, 0, bbi - 12 - 3);
                        bbi = 0;
                        pending.putLong(x);
                        pending.putLong(y);
                        putBuf(pending, buf);
                        if(!pending.hasRemaining()){
                            flushPending();
                        }
                    }

                    private void flushPending() {
                        pending.flip();
                        FrameByteBuffer f = new FrameByteBuffer(pendingType, pending);
                        outputQueue.add(f);
                        pending = null;
                        pendingType = null;
                    }

                    // At bbi 10000, 9985 bytes are emitted, the last 15 move to the front, and bbi
                    // becomes 15.
                    private void flushUnknownHead() {
                        int keep = 12 + 3;
                        log.trace("unknown {}", bbi - keep);
                        ByteBuffer buf = allocator.copy(bb, 0, bbi - keep);
                        outputQueue.add(new FrameByteBuffer("F", buf));
                        System.arraycopy(bb, bbi - keep, bb, 0, keep);
                        bbi = keep;
                    }

                    private void flushUnknown() {
                        // Only bytes older than the window are emitted; the 15 overlapping ones
                        // reach the next frame through the window, and bb is emptied either way.
                        if(bbi - 12 - 3 > 0) {
                            log.trace("unknown {}", bbi - 12 - 3);
                            ByteBuffer buf = allocator.copy(bb, 0, bbi - 12 - 3);
                            outputQueue.add(new FrameByteBuffer("F", buf));
                        }
                        bbi = 0;
                    }
                });
    }

    /**
     * Reads two and four bytes at offset 4, after the length or size prefix the parsers write: the
     * video masks give V, any of eight box names give F, and everything else, including buffers
     * under eight bytes, gives A.
     */
    static String frameType(ByteBuffer frame) {
        int magic = (frame.remaining() >= 8) ? frame.getShort(frame.position() + 4) & 0xFFFF : 0;
        int rawFrameType = (frame.remaining() >= 8) ? frame.getInt(frame.position() + 4) : 0;

        return ((magic & 0xFF88) == IFRAME_MAGIC || (magic & 0xFF88) == PFRAME_MAGIC)
                ? "V" : (MOOV == rawFrameType
                || UDTA == rawFrameType
                || TRAK == rawFrameType
                || FREE == rawFrameType
                || FTYP == rawFrameType
                || FREA == rawFrameType
                || MDAT == rawFrameType
                || WIDE == rawFrameType)
                ? "F"
                :"A";
    }

    /**
     * Same test as frameType, but true only for video and the free, ftyp, frea and mdat boxes;
     * buffers under eight bytes are never known.
     */
    static boolean isKnownBufferType(ByteBuffer buf) {
        int magic = (buf.remaining() >= 8) ? buf.getShort(buf.position() + 4) & 0xFFFF : 0;
        int rawFrameType = (buf.remaining() >= 8) ? buf.getInt(buf.position() + 4) : 0;

        return ((magic & 0xFF88) == IFRAME_MAGIC || (magic & 0xFF88) == PFRAME_MAGIC)
                || (FREE == rawFrameType
                || FTYP == rawFrameType
                || FREA == rawFrameType
                || MDAT == rawFrameType);
    }

}
