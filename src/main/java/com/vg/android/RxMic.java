/*
 * Builds microphone audio streams: an AudioRecord is opened and started when a subscriber arrives,
 * read on its own thread as timestamped mono 16-bit PCM chunks, released on unsubscribe, and
 * optionally passed to the AAC encoder at 48 kHz.
 */
package com.vg.android;

import static android.media.AudioFormat.CHANNEL_IN_MONO;
import static android.media.AudioFormat.ENCODING_PCM_16BIT;

import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;

import com.vg.live.video.AVFrame;
import com.vg.live.worker.Allocator;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.schedulers.Schedulers;

public class RxMic {
    private static final Logger log = LoggerFactory.getLogger(RxMic.class);

    public static Observable<AVFrame> micAudioAsAAC(Allocator allocator) {
        int sampleRate = 48_000;
        return RxCodec.INSTANCE.audioAsAAC(
                micAudio(allocator, sampleRate),
                sampleRate,
                1,
                allocator
        );
    }

    public static Observable<Usec<ByteBuffer>> micAudio(Allocator allocator, int sampleRate) {
        // Chunk size is twice the platform minimum buffer but never under 4096 bytes; for example
        // a minimum of 3840 gives 7680.
        int pktSize = Math.max(4 * 1024, 2 * AudioRecord.getMinBufferSize(sampleRate,
                CHANNEL_IN_MONO,
                ENCODING_PCM_16BIT));
        // using ties the recorder's lifetime to each subscription, so every subscriber opens its
        // own recorder and the release callback runs when the stream ends or is unsubscribed.
        return Observable.using(() -> {
                    AudioRecord audioRecord = new AudioRecord(
                            AudioSource.MIC,
                            sampleRate,
                            CHANNEL_IN_MONO,
                            ENCODING_PCM_16BIT,
                            pktSize
                    );
                    audioRecord.startRecording();
                    return audioRecord;
                },
                audioRecord -> fromAudioRecord(audioRecord, pktSize, allocator)
                        .subscribeOn(Schedulers.newThread()),
                audioRecord -> {
                    log.debug("closing audioRecord");
                    audioRecord.release();
                }
        );
    }

    public static Observable<Usec<ByteBuffer>> fromAudioRecord(
            AudioRecord audioRecord,
            int size,
            Allocator allocator) {
        return Observable.create(new OnSubscribeAudioRecord(audioRecord, size, allocator));
    }
}
