package io.live4.camera;

import com.vg.live.video.AVFrame;
import com.vg.live.worker.Allocator;

import java.util.List;

import kotlin.Pair;
import rx.Observable;
import rx.Subscription;

/**
 * Java, so that Kotlin callers may use the getters both as properties and as functions.
 */
public interface ICamera {
    Observable<? extends ICamera> connect();

    Observable<ICamera> setup();

    /**
     * BaseCamera answers with an error unless a subclass overrides this.
     */
    Observable<Boolean> setPower(boolean on);

    Observable<AVFrame> getFrames(Allocator allocator);

    Observable<AVFrame> getPreviewFrames(Allocator allocator);

    Observable<? extends ICameraStatus> getSharedStatusUpdates();

    /**
     * BaseCamera answers with an error unless a subclass overrides this.
     */
    Observable<? extends ICameraStatus> setFpsRes(FpsRes fpsres);

    Observable<? extends ICameraStatus> startRecord();

    Observable<? extends ICameraStatus> stopRecord();

    Observable<List<VideoResolution>> getResolutions();

    Observable<Boolean> powerStatus();

    /**
     * BaseCamera returns an unsubscribed Subscription for an unknown id rather than null.
     */
    Subscription getSub(String id);

    void putSub(String id, Subscription subscription);

    void addSubs(Subscription... subscriptions);

    /**
     * BaseCamera clears all stored subscriptions and signals onDisconnected.
     */
    void disconnect();

    Observable<ICameraFullStatus.Battery> getBatteryLevel();

    Observable<ICameraFullStatus.SDCardStatus> getSdCardStatus();

    Observable<String> getLatestMediaFileUrl();

    /**
     * The pair is (audio, video) bitrate in bits per second, 0 while no duration has been seen.
     */
    Pair<Long, Long> getBitrate();
}//interface ICamera
