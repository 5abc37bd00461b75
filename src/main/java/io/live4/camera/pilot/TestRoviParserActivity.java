/*
 * Runs two bundled MOV recordings back to back through PilotAutoParser.parseAndReleaseBufs and
 * routes the resulting buffers by type. Video buffers go to PilotAutoFrames.h264frames with the
 * 720p 60 fps profile's SPS, PPS and frame rate. Audio buffers have their size logged, and every
 * non-video buffer is released and dropped. The parser keeps its state in one function instance,
 * so the second file is scanned with the window and flags left from the first.
 */
package io.live4.camera.pilot;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.TextureView;

import androidx.appcompat.app.AppCompatActivity;

import com.vg.live.video.AVFrame;
import com.vg.live.worker.Allocator;
import com.vg.live.worker.FramePoolAllocator;
import com.vg.util.BuffersWithAllocator;
import com.vg.util.Utils;

import io.live4.R;
import io.live4.camera.FPS;
import io.live4.camera.LRVProfile;
import io.live4.camera.VideoResolution;
import io.live4.transcoder.ResourceUtils;
import io.live4.transcoder.RxSurface;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.observables.GroupedObservable;

public class TestRoviParserActivity extends AppCompatActivity {
    private static final Logger log = LoggerFactory.getLogger(TestRoviParserActivity.class);

    private TextureView textureView;
    /**
     * Reading, parsing and releasing all go through this one allocator.
     */
    Allocator allocator = new FramePoolAllocator();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_transcoder);

        textureView = (TextureView) findViewById(com.vg.goprolive.R.id.textureView);

        test();
    }

    private void test() {
        Observable<RxSurface.SurfaceEvent> surface = RxSurface.surfaceEvents(textureView).share();
        surface.subscribe(s -> log.debug("{}", s), e -> log.error("unhandled surface error {}", e.toString(), e));

        File tmp = Utils.rwx(Utils.mkdirs(getCacheDir()));
        Observable<File> movFile1 = ResourceUtils.resourceAsFile(getClass().getResource("/2018_0216_124614_103.MOV"), new File(tmp, "2018_0216_124614_103.MOV"));
        Observable<File> movFile2 = ResourceUtils.resourceAsFile(getClass().getResource("/2018_0216_124914_104.MOV"), new File(tmp, "2018_0216_124914_104.MOV"));

        LRVProfile profile = Pilot.INSTANCE.profile(VideoResolution.VideoResolution720, FPS.FPS60);

        // doOnCompleted marks the end of each file's buffers in the log; the parser itself sees
        // one continuous stream.
        PilotAutoParser.parseAndReleaseBufs(movFile1.concatWith(movFile2)
                .concatMap(f -> BuffersWithAllocator.from(f, allocator)
                    .doOnCompleted(() -> log.debug("!!!!!!!!!!!!!!!! new file to start"))), allocator)
                .groupBy(frame -> frame.type)
                    .flatMap((GroupedObservable<String, FrameByteBuffer> grp) -> {
                        // One group per type string, V, A or F as set by the parser.
                        String key = grp.getKey();

                        log.debug("frameType {}", key);

                        if("V".equals(key)){
                            return PilotAutoFrames.h264frames(
                                    grp.map(f -> f.buffer),
                                    profile.getPpsHex(),
                                    profile.getSpsHex(),
                                    profile.getFps()
                            );
                        }

                        // Non-video buffers are logged, released to the allocator and suppressed:
                        // ignoreElements emits nothing, and cast only gives the empty stream the
                        // AVFrame type that flatMap needs next to the video branch.
                        return grp.map(f -> f.buffer)
                                .doOnNext(f -> {
                                    if("A".equals(key)){
                                        // Flags sizes not divisible by the sample rate: with
                                        // 48000, a full 64000-byte chunk leaves 16000 and is
                                        // logged as weird.
                                        if(f.remaining() % profile.getAudioSampleRate() != 0) {
                                            log.warn("weird audio buffer size {}", f.remaining());
                                        } else {
                                            log.debug("audio buffer size {}", f.remaining());
                                        }
                                    }
                                })
                                .doOnNext(f -> allocator.release(f))
                                .ignoreElements()
                                .cast(AVFrame.class);

                    })
                    .subscribe();

    }

    private void releaseFrame(AVFrame f) {
        allocator.releaseData(f);
    }

    /**
     * inScaled false keeps the resource's stored pixel size rather than scaling it to the screen
     * density.
     */
    private Bitmap loadBitmap(int ref){
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inScaled = false;
        return BitmapFactory.decodeResource(getResources(), ref, opt);
    }

}
