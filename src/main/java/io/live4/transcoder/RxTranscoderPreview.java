/*
 * Draws transcoded frames onto a TextureView preview through a GL surface that shares the
 * encoder's EGL context, so the decoder's output texture can be sampled directly. Setup runs on a
 * single GL thread once an encoder, an output surface and a created event are all present. Three
 * streams then run together: drawing each rendered frame, refitting the view on size changes on
 * the main thread, and logging frames per second. All of it stops and releases its GL resources
 * when the view's surface is destroyed or the caller unsubscribes.
 */
package io.live4.transcoder;

import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.view.Surface;
import android.view.TextureView;

import com.vg.util.DaemonThreadFactory;

import io.live4.gl.InputSurface;
import io.live4.gl.OutputSurface;
import io.live4.gl.TextureRender;
import io.live4.widgets.Widget;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import kotlin.Triple;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.Scheduler;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

@ParametersAreNonnullByDefault
public class RxTranscoderPreview {

  private static final Logger log = LoggerFactory.getLogger(RxTranscoderPreview.class);
  /**
   * One daemon thread keeps every GL call of the preview on the thread where its EGL context was
   * made current, because EGL contexts are bound per thread.
   */
  private static final Scheduler glPreviewScheduler = Schedulers.from(Executors.newSingleThreadExecutor(
      DaemonThreadFactory.daemons("live4.gl-preview")));

  @Nonnull
  public static Observable<?> preview(
      TextureView previewView,
      Observable<RxSurface.SurfaceEvent> surfaces,
      Observable<Encoder> encoderObservable,
      Observable<OutputSurface> outputSurface,
      Observable<RenderedFrame> renderedFrames,
      List<Widget> widgets) {
    Observable<RxSurface.SurfaceEvent> destroyed = surfaces.filter(ev -> RxSurface.SurfaceDestroyed.equals(ev.action));
    Observable<RxSurface.SurfaceEvent> created = surfaces.filter(ev -> RxSurface.SurfaceCreated.equals(ev.action));
    Observable<RxSurface.SurfaceEvent> changed = surfaces.filter(ev -> RxSurface.SurfaceChanged.equals(ev.action));

    // A TextureView whose surface already exists gets no further available callback for it, so a
    // synthetic created event is emitted first.
    Observable<RxSurface.SurfaceEvent> createdAwareOfAlreadyCreated = previewView.isAvailable() ?
        Observable.just(RxSurface.artificialCreatedEvent(previewView)).concatWith(created)
        :
        created;
    // combineLatest re-emits on each new encoder, output surface or created event. concatMap below
    // handles these one at a time, with a new set waiting until the previous inner stream
    // finishes.
    Observable<Triple<Encoder, OutputSurface, RxSurface.SurfaceEvent>> init = Observable.combineLatest(encoderObservable,
        outputSurface,
        createdAwareOfAlreadyCreated,
        Triple::new);
    return init
        .observeOn(glPreviewScheduler)
        .concatMap(v -> {
          log.debug("transcoder preview initialize");
          Encoder en = v.getFirst();
          OutputSurface os = v.getSecond();
          RxSurface.SurfaceEvent ce = v.getThird();

          int w = os.getWidth();
          int h = os.getHeight();

          SurfaceTexture st = ce.textureView.getSurfaceTexture();

          InputSurface previewInputSurface = new InputSurface(new Surface(st));
          // Sharing the encoder surface's EGL context makes the decoder's texture id valid here.
          // makeCurrent binds the context to the GL thread before any drawing.
          previewInputSurface.eglSetup(en.surface.getEGLContext());
          previewInputSurface.makeCurrent();
          TextureRender texRender = new TextureRender(w, h, os.getTextureId());
          texRender.surfaceCreated();

          for (Widget wid : widgets) {
            wid.initGL(w, h);
          }

          Observable<?> fpsLogger = renderedFrames.buffer(1, TimeUnit.SECONDS)
              .map(List::size)
              .doOnNext((count) -> log.debug("transcoder preview fps {}", count));
          // observeOn moves drawing back to the GL thread, since renderedFrames may emit on
          // another thread. takeUntil stops drawing at the first destroyed event.
          Observable<?> show = renderedFrames
              .takeUntil(destroyed)
              .observeOn(glPreviewScheduler)
              .doOnNext(rf -> {
                // Holding the SurfaceTexture's monitor through glFinish keeps out any other block
                // synchronized on that object until this frame's GPU work is done.
                synchronized (os.getSurfaceTexture()) {
                  texRender.drawFrame(os.getSurfaceTexture());
                  for (Widget wid : widgets) {
                    wid.draw();
                  }
                  GLES20.glFinish();
                }
                previewInputSurface.swapBuffers();
              });
          // The created event is fitted first, then each changed event. setTransform is a view
          // call, so it runs on the main thread.
          Observable<?> resize = Observable.just(ce).mergeWith(changed)
              .observeOn(AndroidSchedulers.mainThread())
              .doOnNext(c -> {
                c.textureView.setTransform(scaleMatrixFit(w, h, c.width, c.height));
                log.debug("surfaceCreated | surfaceChanged {}x{}, {}x{}", w, h, c.width, c.height);
              });

          return Observable.merge(
              show,
              resize,
              fpsLogger
          ).doOnUnsubscribe(() -> {
            // unsubscribeOn forces this cleanup onto the GL thread, so destroyGL and release run
            // where the context was current. The trailing takeUntil(destroyed) ends the inner
            // stream, which lets concatMap take the next setup.
            log.debug("transcoder preview cleanup");
            for (Widget wid : widgets) {
              wid.destroyGL();
            }
            previewInputSurface.release();
          }).unsubscribeOn(glPreviewScheduler).takeUntil(destroyed);

        });

  }

  /**
   * Fill scaling stretches the relatively short axis by the ratio of the two aspect ratios, so the
   * video covers the view and overflows it on the stretched axis.
   */
  @SuppressWarnings("unused")
  private static Matrix scaleMatrixFill(int vw, int vh, int aw, int ah) {
    log.debug("transcoder preview transform {}x{} -> {}x{}", vw, vh, aw, ah);
    Matrix matrix = new Matrix();
    float videoProportion = (float) vw / vh;
    float actualProportion = (float) aw / ah;
    float scaleX, scaleY;

    if (actualProportion > videoProportion) {
      scaleX = 1f;
      scaleY = actualProportion / videoProportion;
    } else {
      scaleX = videoProportion / actualProportion;
      scaleY = 1f;
    }
    matrix.postScale(scaleX, scaleY, aw, ah);
    return matrix;
  }

  /**
   * Fit scaling shrinks one axis so the video keeps its aspect ratio inside the view. A 1280x720
   * video (1.78) in a 1080x1920 view (0.5625) gives scaleX 1 and scaleY 0.5625/1.78 ≈ 0.32. The
   * pivot (aw, ah) is the view's bottom-right corner, so the shrunk image is anchored there.
   */
  private static Matrix scaleMatrixFit(int vw, int vh, int aw, int ah) {
    log.debug("transcoder preview transform {}x{} -> {}x{}", vw, vh, aw, ah);
    Matrix matrix = new Matrix();
    float videoProportion = (float) vw / vh;
    float actualProportion = (float) aw / ah;
    float scaleX, scaleY;

    if (actualProportion > videoProportion) {
      scaleX = videoProportion / actualProportion;
      scaleY = 1f;
    } else {
      scaleX = 1f;
      scaleY = actualProportion / videoProportion;
    }
    matrix.postScale(scaleX, scaleY, aw, ah);
    return matrix;
  }
}
