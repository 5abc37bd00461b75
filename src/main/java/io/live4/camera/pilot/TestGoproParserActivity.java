/*
 * Plays a bundled GoPro LRV test recording through the transcoder onto a TextureView. test()
 * copies the file into the cache, reads it in allocator buffers and parses frames with
 * GoproParserKt. It stamps video frames with the profile's SPS, PPS and frame rate, and audio
 * frames with an ADTS header and a 1024-sample duration. Presentation times are then derived, and
 * only video is passed to RxTranscoder2 with a logo overlay. One allocator serves reading, parsing
 * and the release of each transcoded frame.
 */
package io.live4.camera.pilot;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.TextureView;

import androidx.appcompat.app.AppCompatActivity;

import com.vg.live.video.ADTSHeader;
import com.vg.live.video.AVFrame;
import com.vg.live.video.AVFrameUtil;
import com.vg.live.video.H264Utils;
import com.vg.live.worker.Allocator;
import com.vg.live.worker.FramePoolAllocator;
import com.vg.live.worker.SimpleAllocator;
import com.vg.util.BuffersWithAllocator;
import com.vg.util.Utils;

import io.live4.R;
import io.live4.camera.LRVProfile;
import io.live4.camera.gopro.GoproParserKt;
import io.live4.transcoder.ResourceUtils;
import io.live4.transcoder.RxSurface;
import io.live4.transcoder.RxTranscoder2;
import io.live4.widgets.LogoWidget;

import java.io.File;
import java.nio.ByteBuffer;

import okio.ByteString;

import org.jcodec.codecs.h264.io.model.PictureParameterSet;
import org.jcodec.codecs.h264.io.model.SeqParameterSet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.subjects.PublishSubject;

public class TestGoproParserActivity extends AppCompatActivity {
    private static final Logger log = LoggerFactory.getLogger(TestGoproParserActivity.class);

    private TextureView textureView;

    /**
     * Shared by the file reader, the parser and the final subscriber, which hands each transcoded
     * frame's data back to it.
     */
    Allocator allocator = new FramePoolAllocator();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_transcoder);

        textureView = (TextureView) findViewById(com.vg.goprolive.R.id.textureView);

        // test() needs textureView, so it runs only after the layout is set and the view is found.
        test();
    }

    private void test() {
        // share() lets the logging subscriber and the transcoder use one stream of surface events
        // instead of each subscribing on its own.
        Observable<RxSurface.SurfaceEvent> surface = RxSurface.surfaceEvents(textureView).share();
        surface.subscribe(s -> log.debug("{}", s), e -> log.error("unhandled surface error {}", e.toString(), e));

        File tmp = Utils.rwx(Utils.mkdirs(getCacheDir()));
        Observable<File> testFile = ResourceUtils.resourceAsFile(getClass().getResource("/GOPR0204.lrv"), new File(tmp, "GOPR0204.lrv"));
        LRVProfile profile = LRVProfile.Companion.profile_LRV_432x240_30();

        Observable<ByteBuffer> buffers = testFile.concatMap(f -> BuffersWithAllocator.from(f, allocator));

        // Read-only wrappers stop any consumer from writing into the parameter sets attached to
        // every video frame.
        ByteBuffer pp = ByteBuffer.wrap(ByteString.decodeHex(profile.getPpsHex()).toByteArray()).asReadOnlyBuffer();
        ByteBuffer sp = ByteBuffer.wrap(ByteString.decodeHex(profile.getSpsHex()).toByteArray()).asReadOnlyBuffer();

        // Parsing works on duplicates so sp and pp keep their positions for the frames that carry
        // them.
        SeqParameterSet sps = H264Utils.readSps(sp.duplicate(), SimpleAllocator.DEFAULT_ALLOCATOR);
        PictureParameterSet pps = H264Utils.readPps(pp.duplicate(), SimpleAllocator.DEFAULT_ALLOCATOR);
        int fpsN = profile.getFps().getNum();
        int fpsD = profile.getFps().getDen();

        ADTSHeader adts = ADTSHeader.parseCodecPrivate(ByteBuffer.wrap(GoproParserKt.getStereo48khz()));

        //set timing and codec headers on frames
        Observable<AVFrame> obs = GoproParserKt.parseFrames(buffers, allocator)
                .filter(SimpleAllocator.releaseUnknown(allocator)) // filter unknown frame.
                .map(f -> {
            if(f.isVideo()){
                // Timescale fpsN with duration fpsD makes each frame last fpsD/fpsN seconds; for
                // 30000/1001 that is about 33.4 ms.
                f.setTimescale(fpsN);
                f.setDuration(fpsD);
                f.setPps(pps);
                f.setPpsBuf(pp);
                f.setSps(sps);
                f.setSpsBuf(sp);
            } else if(f.isAudio()) {
                f.setTimescale(profile.getAudioSampleRate());
                // An AAC frame carries 1024 samples, so in a 48000 timescale each one lasts about
                // 21.3 ms.
                f.setDuration(1024L);
                f.setAdtsHeader(adts);
            }

            return f;
        });

        // Audio frames drop out here; only video reaches the transcoder.
        Observable<AVFrame> videos = AVFrameUtil.INSTANCE.ptsFromDuration(obs)
                .filter(f -> f.isVideo());

        try {
            Bitmap logo = loadBitmap(R.mipmap.ic_launcher);
            LogoWidget logoW = new LogoWidget(logo);

            RxTranscoder2.INSTANCE.transcode(videos,
                    allocator,
                    Utils.list(logoW),
                    textureView, surface, PublishSubject.create(),
                    Observable.just(true),
                    Observable.just(false)
            ).subscribe(f -> allocator.releaseData(f));

        } catch (Exception e){
            // Only exceptions thrown synchronously while building the pipeline land here.
            log.error("transcode error {}", e.toString(), e);
        }
    }

    private Bitmap loadBitmap(int ref){
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // inScaled false keeps the resource's stored pixel size instead of scaling it to the
        // screen density.
        opt.inScaled = false;
        return BitmapFactory.decodeResource(getResources(), ref, opt);
    }

}
