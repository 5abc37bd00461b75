/*
 * Turns Android surface lifecycle callbacks into Observables of SurfaceEvent, with one factory for
 * SurfaceView holders and one for TextureView listeners. It also offers a synthetic created event
 * for a TextureView whose surface already exists. Each subscription registers its own callback and
 * unregisters it on unsubscribe. Events arrive on whatever thread the view calls back on. The
 * action strings are the values consumers filter on.
 */
package io.live4.transcoder;

import android.graphics.SurfaceTexture;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Emitter;
import rx.Observable;

public class RxSurface {
  private static final Logger log = LoggerFactory.getLogger(RxSurface.class);

  public static final String SurfaceCreated = "surfaceCreated";
  public static final String SurfaceChanged = "surfaceChanged";
  public static final String SurfaceDestroyed = "surfaceDestroyed";
  public static final String SurfaceRedrawNeeded = "surfaceRedrawNeeded";

  /**
   * Mutable carrier for one callback: SurfaceView events fill holder, TextureView events fill
   * textureView, and the other field stays null.
   */
  public static class SurfaceEvent {

    public String action;
    public SurfaceHolder holder;
    public TextureView textureView;
    /**
     * -42 marks a format that was never set; only surfaceChanged from a SurfaceView assigns it.
     */
    public int format = -42;
    public int width;
    public int height;

    @Override
    public String toString() {
      final StringBuilder sb = new StringBuilder("SurfaceEvent{");
      sb.append("action='").append(action).append("'");
      sb.append(", holder='").append(holder).append("'");
      sb.append(", textureView='").append(textureView).append("'");
      // Size is printed only when format was set, so TextureView events, which never set format,
      // print no width or height.
      if (format != -42) {
        sb.append(", format=").append(format);
        sb.append(", width=").append(width);
        sb.append(", height=").append(height);
      }
      sb.append('}');
      return sb.toString();
    }
  }

  public static Observable<RxSurface.SurfaceEvent> surfaceEvents(SurfaceView surfaceView) {
    // Each subscription adds a new callback, so sharing the result lets several consumers use one
    // callback. With BackpressureMode.DROP, events that arrive while downstream has no outstanding
    // request are discarded rather than buffered.
    return Observable.<RxSurface.SurfaceEvent>create(em -> {
      SurfaceHolder holder = surfaceView.getHolder();
      SurfaceHolder.Callback2 callback = new SurfaceHolder.Callback2() {
        @Override
        public void surfaceRedrawNeeded(SurfaceHolder surfaceHolder) {
          log.debug(SurfaceRedrawNeeded);
          RxSurface.SurfaceEvent ev = new RxSurface.SurfaceEvent();
          ev.action = SurfaceRedrawNeeded;
          ev.holder = surfaceHolder;
          em.onNext(ev);
        }

        @Override
        public void surfaceCreated(SurfaceHolder surfaceHolder) {
          log.debug(SurfaceCreated);
          RxSurface.SurfaceEvent ev = new RxSurface.SurfaceEvent();
          ev.action = SurfaceCreated;
          ev.holder = surfaceHolder;
          em.onNext(ev);
        }

        @Override
        public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
          log.debug("surfaceChanged {} {}x{}", format, width, height);
          RxSurface.SurfaceEvent ev = new RxSurface.SurfaceEvent();
          ev.action = SurfaceChanged;
          ev.holder = surfaceHolder;
          ev.format = format;
          ev.width = width;
          ev.height = height;
          em.onNext(ev);
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
          log.debug("surfaceDestroyed");
          RxSurface.SurfaceEvent ev = new RxSurface.SurfaceEvent();
          ev.action = SurfaceDestroyed;
          ev.holder = surfaceHolder;
          em.onNext(ev);
        }
      };
      holder.addCallback(callback);
      // Removing the callback on unsubscribe stops calls into a finished emitter, and the holder
      // no longer references it.
      em.setCancellation(() -> {
        log.debug("cancel surfaceEvents");
        holder.removeCallback(callback);
      });
    }, Emitter.BackpressureMode.DROP);
  }

  public static Observable<RxSurface.SurfaceEvent> surfaceEvents(TextureView textureView) {
    return Observable.<RxSurface.SurfaceEvent>create(em -> {
      // A TextureView holds a single listener, so subscribing replaces whatever listener was set
      // before, and only the latest subscription receives events.
      textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
          log.debug("{} {}x{}", RxSurface.SurfaceCreated, width, height);
          RxSurface.SurfaceEvent ev = new RxSurface.SurfaceEvent();
          ev.action = RxSurface.SurfaceCreated;
          ev.width = width;
          ev.height = height;
          ev.textureView = textureView;
          em.onNext(ev);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
          log.debug("surfaceChanged {}x{}", width, height);
          RxSurface.SurfaceEvent ev = new RxSurface.SurfaceEvent();
          ev.action = SurfaceChanged;
          ev.width = width;
          ev.height = height;
          ev.textureView = textureView;
          em.onNext(ev);
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
          log.debug("surfaceDestroyed");
          RxSurface.SurfaceEvent ev = new RxSurface.SurfaceEvent();
          ev.action = SurfaceDestroyed;
          ev.textureView = textureView;
          em.onNext(ev);
          // Returning true tells the TextureView to release the SurfaceTexture itself after this
          // call, so consumers must not use it after SurfaceDestroyed.
          return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
          // frame updates are not reported
        }

      });
      // Unsubscribing clears the view's listener entirely, leaving the view with none.
      em.setCancellation(() -> {
        log.debug("cancel surfaceEvents");
        textureView.setSurfaceTextureListener(null);
      });

    }, Emitter.BackpressureMode.DROP);
  }

  /**
   * Artificial surface created event to handle already created surface.
   * Place it before Observable of real surfaceCreated events via concatWith.
   *
   * @param textureView {@link TextureView} instance
   * @return {@link RxSurface.SurfaceEvent} of action surfaceCreated
   */
  public static SurfaceEvent artificialCreatedEvent(TextureView textureView) {
    RxSurface.SurfaceEvent ev = new SurfaceEvent();
    ev.action = SurfaceCreated;
    // Size is the view's current layout size, which is 0x0 before layout.
    ev.width = textureView.getWidth();
    ev.height = textureView.getHeight();
    ev.textureView = textureView;
    return ev;
  }
}
