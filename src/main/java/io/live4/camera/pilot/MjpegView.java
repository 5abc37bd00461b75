/*
 * Shows an MJPEG stream as a sequence of bitmaps in an Android View. startStream creates a
 * MjpegDownloader, which subscribes to Mjpeg.INSTANCE.mjpegBuffers using the client and URL stored
 * by setUrl, so setUrl must come first. Each buffer is decoded into a Bitmap and passed to
 * setBitmap, which swaps the current frame and asks the UI thread to invalidate and relayout.
 * onMeasure turns the frame size, scale mode and adjust flags into the view size, draw offset and
 * destination rect, and onDraw uses those shared fields. A failed stream is resubscribed after a
 * one-second delay.
 */
package io.live4.camera.pilot;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.github.davidmoten.rx.RetryWhen;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Subscription;
import rx.functions.Action0;
import rx.subscriptions.Subscriptions;

public class MjpegView extends View {
    static final Logger log = LoggerFactory.getLogger(MjpegView.class);

    private static final int CHUNK_SIZE = 4096;

    /**
     * Draw image at its original size, centered in the view
     */
    public static final int MODE_ORIGINAL = 0;

    /**
     * Scale image to fit the view's width
     */
    public static final int MODE_FIT_WIDTH = 1;

    /**
     * Scale image to fit the view's height
     */
    public static final int MODE_FIT_HEIGHT = 2;

    /**
     * Scale image to best fit the view
     */
    public static final int MODE_BEST_FIT = 3;

    /**
     * Stretch image to fill the view, ignoring aspect ratio. This will make image distorted.
     */
    public static final int MODE_STRETCH = 4;

    /**
     * Read by MjpegDownloader.start when it subscribes, so changing these while streaming only
     * takes effect on the next startStream.
     */
    private OkHttpClient http;
    private String url;
    private Paint paint;

    /**
     * At most one downloader streams at a time, because startStream refuses to replace one that is
     * still running.
     */
    private MjpegDownloader downloader;

    /**
     * Written by setBitmap on whatever thread delivers frames, and read by onMeasure and onDraw.
     */
    private Bitmap lastBitmap;
    /**
     * Frame size that the last layout pass used. Both start at 0, so the first frame always
     * triggers a layout recomputation in onMeasure.
     */
    private int lastImgWidth;
    private int lastImgHeight;
    /**
     * Target rect for the scaled modes. MODE_ORIGINAL draws at drawX/drawY instead and leaves it
     * untouched.
     */
    private Rect dst;
    private int mode = MODE_ORIGINAL;


    /**
     * -1 means not measured yet; the fallback branch of onMeasure then takes the sizes from the
     * measure specs.
     */
    private int vWidth = -1;
    private int vHeight = -1;

    // x, y to draw bitmap inside the view
    private int drawX;
    /**
     * Only onDraw in MODE_ORIGINAL reads these. They go negative when the image is larger than the
     * view, which crops it evenly on both sides.
     */
    private int drawY;

    /**
     * Becomes true once setRecycleBitmap is called. From then on isRecycleBitmap alone decides
     * recycling, and the SDK-based default no longer applies.
     */
    private boolean isUserForceConfigRecycle;
    private boolean isRecycleBitmap;

    private boolean adjustWidth;
    private boolean adjustHeight;
    private Context context;
    private static final int WAIT_AFTER_READ_IMAGE_ERROR_MSEC = 5000;
    private int msecWaitAfterReadImageError = WAIT_AFTER_READ_IMAGE_ERROR_MSEC;
    /**
     * When true, onMeasure recomputes the layout on every pass even if the frame size is
     * unchanged.
     */
    public boolean forceMeasure = false;

    public MjpegView(Context context) {
        super(context);
        this.context = context;
        init();
    }


    public MjpegView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    private void init() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dst = new Rect(0, 0, 0, 0);
    }

    public void setUrl(OkHttpClient http, String url) {
        this.http = http;
        this.url = url;
    }

    /**
     * If a downloader is still subscribed, only a warning is logged. Otherwise a new downloader is
     * created and subscribes immediately.
     */
    public void startStream() {
        if (downloader != null && downloader.isRunning()) {
            log.warn("Already started, stop by calling stopStream() first.");
            return;
        }
        downloader = new MjpegDownloader();
        downloader.start();
    }

    /**
     * lastBitmap is kept, so the last frame stays on screen after stopping.
     */
    public void stopStream() {
        if (downloader != null && downloader.isRunning()) {
            downloader.cancel();
        }
    }

    /**
     * Get the scale mode of image on this view.
     */
    public int getMode() {
        return mode;
    }

    /**
     * Set the scale mode of image on the view.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setBitmap(Bitmap bm) {
        log.trace("New frame");
        if (lastBitmap != null) {
            // If setRecycleBitmap(false) was called, the old frame is never recycled. If it was
            // never called, it is recycled only below Honeycomb, where bitmap memory is not
            // reclaimed automatically.
            if ((isUserForceConfigRecycle && isRecycleBitmap)
                    || (!isUserForceConfigRecycle && Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)) {
                // recycle Bitmap manually
                log.trace("Manually recycle bitmap");
                lastBitmap.recycle();
            }
        }
        lastBitmap = bm;

        // invalidate and requestLayout must run on the UI thread. requestLayout is needed so
        // onMeasure can react to a frame size change. Without an Activity the frame is stored but
        // no redraw is requested.
        if (context instanceof Activity) {
            ((Activity) context).runOnUiThread(() -> {
                invalidate();
                requestLayout();
            });
        } else {
            log.error("Can not request Canvas's redraw. Context is not an instance of Activity");
        }

        // The callback runs on the thread that delivered the frame, not on the UI thread.
        if (onFrame != null) onFrame.call();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, int heightMeasureSpec) {
        if (lastBitmap != null
                && (forceMeasure
                || lastImgWidth != lastBitmap.getWidth()
                || lastImgHeight != lastBitmap.getHeight())) {
            // The spec sizes are used as-is, whatever the spec mode is.
            vWidth = MeasureSpec.getSize(widthMeasureSpec);
            vHeight = MeasureSpec.getSize(heightMeasureSpec);

            lastImgWidth = lastBitmap.getWidth();
            lastImgHeight = lastBitmap.getHeight();

            if (mode == MODE_ORIGINAL) {
                // With a 1080x720 view and a 640x480 image: drawX = 220, drawY = 120.
                drawX = (vWidth - lastImgWidth) / 2;
                drawY = (vHeight - lastImgHeight) / 2;

                if (adjustWidth) {
                    vWidth = lastImgWidth;
                    drawX = 0;
                }

                if (adjustHeight) {
                    vHeight = lastImgHeight;
                    drawY = 0;
                }
            } else if (mode == MODE_FIT_WIDTH) {
                // Keeps the aspect ratio. A 1080-wide view and a 640x480 image give newH = 810.
                // Without adjustHeight in a 720-high view, drawY = -45 and the image overflows
                // vertically.
                int newH = (int) (vWidth * ((float) lastImgHeight / lastImgWidth));
                drawX = 0;
                if (adjustHeight) {
                    vHeight = newH;
                    drawY = 0;
                } else {
                    drawY = (vHeight - newH) / 2;
                }

                dst.set(0, drawY, vWidth, drawY + newH);
            } else if (mode == MODE_FIT_HEIGHT) {
                // A 720-high view and a 640x480 image give newW = 960, so drawX = (1080 - 960) / 2
                // = 60 without adjustWidth.
                int newW = (int) (vHeight * ((float) lastImgWidth / lastImgHeight));
                drawY = 0;
                if (adjustWidth) {
                    vWidth = newW;
                    drawX = 0;
                } else {
                    drawX = (vWidth - newW) / 2;
                }

                dst.set(drawX, 0, drawX + newW, vHeight);
            } else if (mode == MODE_BEST_FIT) {
                // The larger of the width and height ratios marks the limiting side. For 640x480
                // in 1080x720: 0.593 < 0.667, so it fits the height, with newW = 960 and drawX =
                // 60.
                if (((float) lastImgWidth / vWidth) > ((float) lastImgHeight / vHeight)) {
                    // Fit width
                    int newH = (int) ((float) lastImgHeight / lastImgWidth * vWidth);
                    drawX = 0;
                    if (adjustHeight) {
                        vHeight = newH;
                        drawY = 0;
                    } else {
                        drawY = (vHeight - newH) / 2;
                    }
                    dst.set(0, drawY, vWidth, drawY + newH);
                } else {
                    // Fit height
                    int newW = (int) ((float) lastImgWidth / lastImgHeight * vHeight);
                    drawY = 0;
                    if (adjustWidth) {
                        vWidth = newW;
                        drawX = 0;
                    } else {
                        drawX = (vWidth - newW) / 2;
                    }

                    dst.set(drawX, 0, drawX + newW, vHeight);
                }
            } else if (mode == MODE_STRETCH) {
                // Ignores the aspect ratio and both adjust flags.
                dst.set(0, 0, vWidth, vHeight);
            }

            // For a mode value outside the constants, only the size is set and dst keeps its
            // previous value.
            setMeasuredDimension(vWidth, vHeight);
        } else {
            // Keeps the previously computed size so the view does not jump between frames. New
            // spec sizes are ignored until the frame size changes or forceMeasure is set.
            if (vWidth == -1 || vHeight == -1) {
                vWidth = MeasureSpec.getSize(widthMeasureSpec);
                vHeight = MeasureSpec.getSize(heightMeasureSpec);
            }
            setMeasuredDimension(vWidth, vHeight);
        }

    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn before the first frame or after the frame has been recycled.
        if (canvas == null || lastBitmap == null || lastBitmap.isRecycled()) {
            log.debug("Skip drawing, canvas is null or bitmap is not ready yet");
            return;
        }
        // Skips drawing in the layout editor preview.
        if (isInEditMode()) {
            return;
        }

        // actually draw the bitmap to canvas
        if (mode != MODE_ORIGINAL) {
            // A null source rect draws the whole bitmap scaled into dst.
            canvas.drawBitmap(lastBitmap, null, dst, paint);
        } else {
            // Drawn at its natural size; the canvas clips any part outside the view.
            canvas.drawBitmap(lastBitmap, drawX, drawY, paint);
        }
    }


    public boolean isAdjustWidth() {
        return adjustWidth;
    }

    /**
     * Set to True if you want the width of the view to be adjust to image's width
     */
    public void setAdjustWidth(boolean adjustWidth) {
        this.adjustWidth = adjustWidth;
    }

    public boolean isAdjustHeight() {
        return adjustHeight;
    }

    /**
     * Set to true if want the view's height to be adjust to image's height
     */
    public void setAdjustHeight(boolean adjustHeight) {
        this.adjustHeight = adjustHeight;
    }


    public int getMsecWaitAfterReadImageError() {
        return msecWaitAfterReadImageError;
    }

    public void setMsecWaitAfterReadImageError(int msecWaitAfterReadImageError) {
        this.msecWaitAfterReadImageError = msecWaitAfterReadImageError;
    }

    public boolean isRecycleBitmap() {
        return isRecycleBitmap;
    }

    /**
     * Replaces the SDK-based default with an explicit choice, and there is no call that restores
     * the default.
     */
    public void setRecycleBitmap(boolean isRecycleBitmap) {
        this.isUserForceConfigRecycle = true;
        this.isRecycleBitmap = isRecycleBitmap;
    }

    private Action0 onFrame;

    /**
     * Holds a single callback, so each call replaces the previous one; null disables it.
     */
    public void onFrame(Action0 onFrame) {
        this.onFrame = onFrame;
    }

    /**
     * Wraps one subscription. It starts as an already-unsubscribed placeholder, so isRunning is
     * false until start is called and again after cancel.
     */
    class MjpegDownloader {
        private Subscription subscription = Subscriptions.unsubscribed();

        public void cancel() {
            subscription.unsubscribe();
        }

        public boolean isRunning() {
            return !subscription.isUnsubscribed();
        }

        public void start() {
            log.debug("mjpeg start");
            // An undecodable buffer makes decodeByteArray return null, which setBitmap stores, so
            // nothing is drawn until the next good frame. Errors upstream resubscribe to the whole
            // stream after one second and are logged. The final error handler only logs.
            subscription = Mjpeg.INSTANCE.mjpegBuffers(http, url)
                    .map(bs -> BitmapFactory.decodeByteArray(bs, 0, bs.length))
                    .retryWhen(RetryWhen.delay(1, TimeUnit.SECONDS)
                            .action(duration -> log.error("retry in {} msec because {} ", duration.durationMs(), duration.throwable().toString()))
                            .build())
                    .subscribe(MjpegView.this::setBitmap, e -> log.error("unhandled preview error {}", e.toString(), e));
        }

    }

}
