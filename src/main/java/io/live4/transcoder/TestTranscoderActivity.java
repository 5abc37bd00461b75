/*
 * Runs a transcoding trial when the activity is created. It copies a bundled MP4 into the cache
 * directory and feeds its video frames through the transcoder, with a logo widget drawn on top and
 * a preview on a TextureView. The result is written to logo.mp4 in the cache. The view's surface
 * events are shared between a debug logger and the transcoder, and results and errors are only
 * logged.
 */
package io.live4.transcoder;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.TextureView;

import androidx.appcompat.app.AppCompatActivity;

import com.vg.live.video.AVFrame;
import com.vg.live.video.AVFrameUtil;
import com.vg.live.video.MP4MuxerUtils;
import com.vg.live.worker.Allocator;
import com.vg.live.worker.FramePoolAllocator;
import com.vg.util.Utils;

import io.live4.R;
import io.live4.widgets.LogoWidget;
import io.live4.widgets.Widget;

import java.io.File;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;

public class TestTranscoderActivity extends AppCompatActivity {

  private static final Logger log = LoggerFactory.getLogger(TestTranscoderActivity.class);

  private TextureView textureView;
  /**
   * Frame pool that frames borrow buffers from; frames dropped here must be returned with
   * releaseData.
   */
  Allocator allocator = new FramePoolAllocator();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_test_transcoder);
    textureView = findViewById(com.vg.goprolive.R.id.textureView);
    transcodeTest();
  }

  private void transcodeTest() {
    // share() gives the logging subscriber and the transcoder one listener on the view, since
    // RxSurface installs a listener per subscription.
    Observable<RxSurface.SurfaceEvent> surfaceEvents = RxSurface.surfaceEvents(textureView).share();
    surfaceEvents.subscribe(ev -> log.debug("{}", ev), err -> log.error("unhandled surface error {}", err.toString(), err));

    File cache = Utils.rwx(Utils.mkdirs(getCacheDir()));
    // replay().autoConnect() caches the copied file, so later subscriptions reuse it instead of
    // copying again. The copy starts on the first subscription.
    Observable<AVFrame> framesFromMp4 = CodecsKt.realtimeAV(ResourceUtils.resourceAsFile(
                getClass().getResource("/pilot3.mp4"),
                new File(cache, "pilot3.mp4"))
        .replay().autoConnect().concatMap(mp4 -> MP4MuxerUtils.INSTANCE.framesFromMp4(mp4, allocator).filter(frame -> {
          // Non-video frames are returned to the pool before being filtered out; otherwise their
          // buffers would stay taken.
          if (!frame.isVideo()) {
            allocator.releaseData(frame);
          }
          return frame.isVideo();
        }).subscribeOn(Schedulers.io())), "lrv").doOnSubscribe(() -> log.debug("subscribe frames"));
    Bitmap logoBitmap;
    try {
      logoBitmap = loadBitmap(R.mipmap.ic_launcher);
      List<Widget> widgets = Utils.list(new LogoWidget(logoBitmap));
      PublishSubject<AVFrame> renderedFrames = PublishSubject.create();

      Observable<AVFrame> frames = RxTranscoder2.INSTANCE.transcode(framesFromMp4, allocator, widgets, textureView, surfaceEvents, renderedFrames, Observable.just(true), Observable.just(false));
      // Durations are filled in before each frame is converted from Annex B to MP4 sample form and
      // muxed.
      Observable<AVFrame> withDuration = AVFrameUtil.INSTANCE.populateDuration(frames);
      Observable<File> transcoded = MP4MuxerUtils.INSTANCE.writemp4(withDuration.map(AVFrameUtil.INSTANCE::annexb2mp4), new File(cache, "logo.mp4"));
      transcoded.subscribe(mp4 -> log.debug("transcoded {}", mp4), err -> log.error("transcode error {}", err.toString(), err));
    } catch (Exception transcoderException) {
      // Only exceptions thrown synchronously while the pipeline is assembled land here. Errors
      // during transcoding reach the error handler passed to subscribe.
      log.error("transcode error {}", transcoderException.toString(), transcoderException);
    }
  }

  private Bitmap loadBitmap(int drawable) {
    BitmapFactory.Options options = new BitmapFactory.Options();
    // inScaled false decodes the bitmap at its stored pixel size instead of scaling it to the
    // screen density.
    options.inScaled = false;
    return BitmapFactory.decodeResource(getResources(), drawable, options);
  }

}
