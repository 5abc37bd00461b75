/*
 * Builds a video decoder that renders into an output surface. The media format is read once from
 * the first frame and paired with the first surface, and a codec is configured from that pair. The
 * returned codec is configured but not started.
 */
package io.live4.transcoder;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.github.davidmoten.rx.Checked;
import com.vg.android.RxCodec;
import com.vg.live.video.AVFrame;

import io.live4.gl.OutputSurface;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;

public class Decoder {

  private static final Logger log = LoggerFactory.getLogger(Decoder.class);

  static Observable<MediaCodec> configureDecoder(Observable<AVFrame> framesFromMp4,
                                                 Observable<OutputSurface> outputSurface) {
    Observable<MediaFormat> format = framesFromMp4
        .take(1)
        .map(RxCodec.INSTANCE::mediaFormatFromFrame)
        .doOnNext(mediaFormat -> log.debug("format {}", mediaFormat));
    // zipWith pairs items by position, so only the first surface and the single format produce a
    // decoder. Checked.f2 lets the lambda's checked exceptions reach subscribers as stream errors.
    return outputSurface.zipWith(format, Checked.f2((os, mediaFormat) -> {
      MediaCodec decoder = RxCodec.INSTANCE.mainProfileDecoder();
      log.debug("outSurface is valid {}", os.getSurface().isValid());
      decoder.configure(mediaFormat, os.getSurface(), null, 0);
      log.debug("decoder {}", decoder);
      return decoder;
    }));
  }

}
