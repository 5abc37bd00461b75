/*
 * Creates and wraps a video/avc encoder whose input is a GL surface, with size and frame rate
 * taken from the first video frame, and keeps the most recently configured one in a static
 * reference. The constructor starts the codec and shares its event stream, so events() and
 * onOutputBufferAvailable() observe one upstream subscription. bitrateChanges() clamps requested
 * bitrates to the range computed in configure() and applies them to the running codec. eglSetup()
 * makes the surface's context current on the calling thread, so it must run on the thread that
 * will draw.
 */
package io.live4.transcoder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Bundle;
import android.view.Surface;

import com.github.davidmoten.rx.Checked;
import com.google.common.base.Preconditions;
import com.vg.android.CodecEvent;
import com.vg.android.RxCodec;
import com.vg.live.video.AVFrame;

import io.live4.gl.InputSurface;

import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.subjects.BehaviorSubject;

public class Encoder {

  private static final Logger log = LoggerFactory.getLogger(Encoder.class);
  public static final AtomicReference<Encoder> CURRENT_ENCODER = new AtomicReference<>();

  private final Observable<CodecEvent> sharedEvents;

  private int maxBitrate;
  private int minBitrate;

  public final MediaCodec encoder;
  public final InputSurface surface;
  private BehaviorSubject<Integer> currentBitrate;

  public Encoder(MediaCodec encoder, InputSurface surface, int bitrate) {
    this.encoder = encoder;
    this.surface = surface;
    // share() keeps a single upstream subscription for all subscribers while any of them is
    // subscribed.
    sharedEvents = RxCodec.INSTANCE.startCodec(encoder).share();
    // BehaviorSubject replays the latest bitrate to each new subscriber, starting from the
    // configured value.
    currentBitrate = BehaviorSubject.create(bitrate);
  }

  public static Observable<Encoder> configure(Observable<AVFrame> frames, Observable<Boolean> lowSpeed) {
    // Only the first frame is used, paired with the first lowSpeed value.
    return frames.take(1).zipWith(lowSpeed, Checked.f2((frame, isLowSpeed) -> {
      Preconditions.checkNotNull(frame, "BUG: frame == null in encoder configure");
      Preconditions.checkArgument(frame.isVideo(), "video frame expected got %s instead", frame);
      Preconditions.checkNotNull(frame.getVideoDimension(), "no video dimension in frame %s", frame);
      MediaCodec encoder = MediaCodec.createEncoderByType("video/avc");
      log.debug("encoder {}", encoder);
      int videoWidth = frame.getVideoDimension().width;
      int videoHeight = frame.getVideoDimension().height;

      // Example: 1280x720 gives 1280*720*4 = 3,686,400 bits per second as the starting bitrate.
      int bitrate = videoWidth * videoHeight * 4;
      int speed = isLowSpeed ? 2 : 1;
      // fps is never below 30. A timescale of 90000 over a duration of 1500 gives 60, or 30 at low
      // speed. A duration of 3000 gives 30, and its low-speed 15 is raised to 30. A zero duration
      // falls back to 30 so nothing is divided by zero.
      int fps = frame.getDuration() == 0 ? 30 : (int) Math.max(30, Math.ceil((double) frame.getTimescale() / frame.getDuration() / speed));
      MediaFormat mediaFormat = RxCodec.INSTANCE.encoderFormat(videoWidth, videoHeight, bitrate, fps, 2);
      encoder.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
      Surface encSurface = encoder.createInputSurface();
      log.debug("encoder configured {}", mediaFormat);
      InputSurface encIS = new InputSurface(encSurface);
      Encoder enc = new Encoder(encoder, encIS, bitrate);
      // For 1280x720 the cap is min(4,000,000, 5,529,600) = 4,000,000 and the floor is
      // min(4,000,000, max(256,000, 1,843,200)) = 1,843,200. The outer min keeps the floor from
      // ever exceeding the cap.
      enc.maxBitrate = Math.min(4000000, videoWidth * videoHeight * 6);
      enc.minBitrate = Math.min(enc.maxBitrate, Math.max(256000, videoWidth * videoHeight * 2));
      Encoder.CURRENT_ENCODER.set(enc);
      return enc;
    }));
  }

  public Observable<Integer> bitrateChanges(Observable.Transformer<Integer, Integer> smooth) {
    // Requested values pass through the caller's smoothing, are clamped to the range, and are
    // emitted only when value/16384 changes. So 2,000,000 and 2,010,000, both in bucket 122, count
    // as one value. Each emitted value is applied with setParameters.
    return currentBitrate.compose(smooth)
        .map(newBitrate ->
            Math.max(minBitrate, Math.min(maxBitrate, newBitrate)))
        .distinctUntilChanged(bitrate -> bitrate / 16384)
        .doOnNext(newBitrate -> {
          log.debug("Bitrate newBitrate {}", newBitrate);
          MediaCodec encoderref = Encoder.this.encoder;
          if (encoderref != null) {
            Bundle params = new Bundle();
            params.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, newBitrate);
            try {
              encoderref.setParameters(params);
              // On success the applied value is pushed back into currentBitrate. A failed
              // setParameters is only logged and the stream goes on.
              currentBitrate.onNext(newBitrate);
            } catch (Exception convertException) {
              log.warn("set bitrate error {}", convertException.toString(), convertException);
            }
          }
        });
  }

  public Observable<CodecEvent> events() {
    return sharedEvents;
  }

  public Observable<CodecEvent> onOutputBufferAvailable() {
    return sharedEvents
        .filter(ev -> "onOutputBufferAvailable".equals(ev.action));
  }

  public Encoder eglSetup() {
    log.trace("encSurf.eglSetup");
    surface.eglSetup();
    surface.makeCurrent();
    log.trace("encSurf.eglSetup ok");
    return this;
  }

}
