package io.live4.camera

import com.vg.live.video.AVFrame
import com.vg.live.worker.Allocator
import rx.Observable
import rx.Subscription

interface ICamera {
    fun connect(): Observable<out ICamera>

    fun setup(): Observable<ICamera>

    /**
     * BaseCamera answers with an error unless a subclass overrides this.
     */
    fun setPower(on: Boolean): Observable<Boolean>

    fun getFrames(allocator: Allocator): Observable<AVFrame>

    fun getPreviewFrames(allocator: Allocator): Observable<AVFrame>

    fun getSharedStatusUpdates(): Observable<out ICameraStatus>

    /**
     * BaseCamera answers with an error unless a subclass overrides this.
     */
    fun setFpsRes(fpsres: FpsRes): Observable<out ICameraStatus>

    fun startRecord(): Observable<out ICameraStatus>

    fun stopRecord(): Observable<out ICameraStatus>

    fun getResolutions(): Observable<List<VideoResolution>>

    fun powerStatus(): Observable<Boolean>

    /**
     * BaseCamera returns an unsubscribed Subscription for an unknown id rather than null.
     */
    fun getSub(id: String): Subscription

    fun putSub(id: String, subscription: Subscription)

    fun addSubs(vararg subscriptions: Subscription)

    /**
     * BaseCamera clears all stored subscriptions and signals onDisconnected.
     */
    fun disconnect()

    fun getBatteryLevel(): Observable<ICameraFullStatus.Battery>

    fun getSdCardStatus(): Observable<ICameraFullStatus.SDCardStatus>

    fun getLatestMediaFileUrl(): Observable<String>

    /**
     * The pair is (audio, video) bitrate in bits per second, 0 while no duration has been seen.
     */
    fun getBitrate(): Pair<Long, Long>
}//interface ICamera
