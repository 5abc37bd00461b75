/*
 * Contract for a live streamer. State such as RTMP connection, duration, byte counts, bitrate,
 * events, success info and errors is exposed as Observables, so callers subscribe to changes.
 * Commands hand over frames with an allocator, configure the destination, logo, audio and preview,
 * and pause or stop the stream.
 */
package io.live4.core

import android.graphics.Bitmap
import android.os.Bundle
import android.view.TextureView
import com.vg.live.video.AVFrame
import com.vg.live.worker.Allocator
import io.live4.transcoder.RxSurface
import rx.Observable
import rx.Subscription

interface LiveStreamer {

  fun rtmpConnected(): Observable<Boolean>
  fun streamDurationUsec(): Observable<Long>
  fun bytesSentSum(): Observable<Long>
  fun bytesRecordedSum(): Observable<Long>
  fun streamingBitrate(): Observable<Int>
  fun events(): Observable<LiveStreamEvent>
  fun streamSuccessInfo(): Observable<StreamSuccessInfo>
  fun poorConnection(): Observable<Boolean>
  fun errors(): Observable<Throwable>
  var liveUrl: String
  var streamKey: String

  fun addSubs(vararg subs: Subscription)
  /**
   * The covariant return type lets an implementation emit its own subtype of LiveStreamer.
   */
  fun createRtmpDestination(): Observable<out LiveStreamer>
  fun firebaseDataOnStreamStop(stopSBundle: Bundle)
  fun logo(logo: Bitmap)
  fun pause()
  /**
   * All three parameters are nullable, so a preview can be configured with any of them absent.
   */
  fun preview(textureView: TextureView?, surfaceEvents: Observable<RxSurface.SurfaceEvent>?, renderStreamPreview: Observable<Boolean>?)
  fun stop()
  fun stopWhen(timeToCloseRtmp: Observable<Boolean>)
  fun stream(frames: Observable<AVFrame>, allocator: Allocator)
  fun toMono64kAAC(transcode: Boolean)
}
