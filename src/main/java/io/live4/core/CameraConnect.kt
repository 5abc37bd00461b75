/*
 * Turns Wi-Fi changes into camera connection and power events. wifiChanges narrows DHCP Wi-Fi
 * events to camera networks, or gives one fake connection on emulators.
 * connectToCameraWhenPossible splits that stream in two: connected events build, connect, set up
 * and register a camera under its ssid-bssid key, and disconnected events remove and disconnect
 * that camera. Both feed cameraConnectionStatus, while power events follow the newest connected
 * camera. Nothing flows until connect is called, and calling connect again first tears down the
 * earlier subscriptions and cameras through disconnect.
 */
package io.live4.core

import android.net.Network
import android.os.Build

import com.google.common.annotations.VisibleForTesting
import com.google.common.base.Preconditions
import com.vg.live.worker.Allocator
import com.vg.live.worker.FramePoolAllocator
import com.vg.util.SentryUtil
import com.vg.util.Utils

import io.live4.Live4App
import io.live4.Live4Preferences
import io.live4.camera.ICamera
import io.live4.camera.gopro.BacPacUrls
import io.live4.camera.gopro.EmulatorCamera
import io.live4.camera.gopro.GoproCamera
import io.live4.camera.gopro.GoproCameraIdentifier
import io.live4.camera.gopro.wake
import io.live4.camera.pilot.PilotCamera
import io.live4.camera.pilot.PilotUrls
import io.live4.network.DhcpWifi
import io.live4.network.RxWifi
import io.sentry.Sentry

import java.io.IOException
import java.net.DatagramSocket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

import rx.Observable
import rx.Observable.just
import rx.Observable.never
import rx.functions.Action1
import rx.schedulers.Schedulers
import rx.subjects.BehaviorSubject
import rx.subjects.PublishSubject
import rx.subscriptions.CompositeSubscription
import io.live4.network.UNKNOWN_BSSID

class CameraConnect(private val prefs: Live4Preferences,
                    private val rxw: RxWifi,
                    private val onWifiNetworkAvailable: Observable<Network>,
                    private val cameraIdentifier: GoproCameraIdentifier) {

  /**
   * Set true by connect and false by disconnect.
   */
  var isStarted = false
    private set

  /**
   * Holds the subscriptions made in connectToCameraWhenPossible; clear() in disconnect
   * unsubscribes them and leaves the composite reusable for the next connect.
   */
  private val all = CompositeSubscription()

  /**
   * Cameras keyed by Connection.key; written by registerCamera and unregisterCamera from Rx
   * callbacks, and read by disconnect.
   */
  private val connections = ConcurrentHashMap<String, ICamera>()
  internal val allocator: Allocator = FramePoolAllocator()
  /**
   * A BehaviorSubject, so a new subscriber at once gets the last connect or disconnect event.
   */
  private val cameraConnectionStatus: BehaviorSubject<Pair<Boolean, ICamera>> =
      BehaviorSubject.create()
  /**
   * A PublishSubject, so subscribers see only power changes emitted after they subscribe.
   */
  private val cameraPowerStatus: PublishSubject<Pair<Boolean, ICamera>> = PublishSubject.create()

  fun allocator(): Allocator = allocator

  @VisibleForTesting
  fun disconnect() {
    log.debug("disconnect()")
    connections.values.forEach {
      log.debug("disconnecting cam {}", it)
      it.disconnect()
    }
    // Only the Wi-Fi pipelines stop here; the subjects are not completed, so their subscribers
    // stay attached across a reconnect.
    all.clear()
    isStarted = false
  }

  fun cameraConnectionStatus(): Observable<CameraConnected> =
      cameraConnectionStatus.asObservable().map { CameraConnected(it.first, it.second) }

  fun cameraPowerStatus(): Observable<Pair<Boolean, ICamera>> = cameraPowerStatus.asObservable()

  fun connect() {
    log.debug("connect()")
    SentryUtil.sentryBread("cameraConnect.connect()")
    if (isStarted)
      disconnect()
    isStarted = true
    connectToCameraWhenPossible()
  }

  // Emulated camera when forced, or on emulators with API level 24 and below
  internal fun createCamera(macAddr: String, pilot: Boolean = false): Observable<ICamera> =
      if (Live4App.forceEmulatedCamera || Live4App.isEmulator && Build.VERSION.SDK_INT <= 24)
        /**
         * The fake camera arrives two seconds after subscription.
         */
        just<ICamera>(EmulatorCamera()).delay(2, TimeUnit.SECONDS)
      else
        onWifiNetworkAvailable.concatMap { wnw ->
          // The pilot camera is known by its address alone and needs no wake call.
          if (pilot) return@concatMap just<ICamera>(PilotCamera(boundHttpClient(PilotUrls.cameraAddress, wnw), allocator))
          // GoPro path: the HTTP client and the wake socket are both bound to the camera network,
          // and identification runs only after wake emits.
          val httpBuilder = boundHttpClient("10.5.5.9", wnw)
          wake(binder(wnw), macAddr).concatMap { createCamera(httpBuilder, wnw, allocator, macAddr) }
        }


  private fun connectToCameraWhenPossible() {
    // Shared so the connected and disconnected branches below use one upstream subscription.
    val wifiChanges = wifiChanges().share()

    // switchMap drops a camera still being created when a newer connected event arrives, so only
    // the latest network's camera gets registered.
    val connections = wifiChanges
        .filter { it.isConnected }
        .switchMap { conn ->
          val key = conn.key

          val macAddr = getMacAddr(conn)

          createCamera(macAddr, isPilotWifi(conn.dhcpWifi))
              .concatMap { it.connect() }
              .concatMap { it.setup() }
              .doOnNext { registerCamera(key, it) }
              .map { Pair(true, it) }
        }
        .doOnNext { log.debug("connected {}", it) }
        .share()

    // unregisterCamera gives null when nothing is registered for the key, for example when the
    // network dropped before setup finished; such events are discarded.
    val disconnections = wifiChanges
        .filter { !it.isConnected }
        .map { unregisterCamera(it.key) }
        .filter { it != null }
        .doOnNext { it!!.disconnect() }
        .map { Pair(false, it!!) }
        .doOnNext { log.debug("disconnected {}", it) }

    // switchMap moves to the newest camera's power stream; distinctUntilChanged drops a repeated
    // status from the same camera, such as ON followed by ON.
    val powerChanges = connections
        .map { it.second }
        .switchMap { cam -> cam.powerStatus().map { Pair(it, cam) } }
        .distinctUntilChanged()
        .doOnError { log.error("power error $it") }
        .doOnCompleted { log.debug("power completed") }
        .doOnNext { log.debug("{} power {}", it.second, if (it.first) "ON" else "OFF") }

    // Connect events and disconnect events both feed the same subject, so it always holds the most
    // recent of either kind.
    all.add(connections.subscribe(cameraConnectionStatus))
    all.add(powerChanges.subscribe(cameraPowerStatus))
    all.add(disconnections.subscribe(cameraConnectionStatus))
  }

  /**
   * Android sometimes don't give us access to bssid, or sometimes it's just mocked as
   * 02:00:00:00:00:00.
   * So we'd be better of to get it from ARP table.
   */
  internal fun getMacAddr(conn: CameraConnect.Connection): String {
    val bssid = conn.dhcpWifi.bssid
    // The ARP cache is used when the BSSID is null, blank or equal to UNKNOWN_BSSID.
    return if (UNKNOWN_BSSID != bssid && !bssid.isNullOrBlank()) {
      bssid
    } else {
      macFromArpCache()
    }
  }

  /**
   * On emulators one connected event is emitted and never() keeps the stream open, so no
   * disconnect ever follows.
   */
  private fun wifiChanges(): Observable<Connection> {
    return if (Live4App.forceEmulatedCamera || Live4App.isEmulator)
      just(Connection(true, DhcpWifi("emulated", "01:02:03:04:05:06", BacPacUrls.CameraAddressInt, BacPacUrls.CameraAddressInt)))
          .concatWith(never()).observeOn(Schedulers.newThread())
    else rxw.onDhcpWifiChange()
        .doOnNext {
          if (it.first)
            SentryUtil.sentryBread("wifi connected to ${it.second.ssid}")
          else
            SentryUtil.sentryBread("wifi disconnected from ${it.second.ssid}")
        }
        .filter { isCameraWifi(it.second) }
        .map {
          val wConnected = it.first
          val wifi = it.second
          val ssid = wifi.ssid
          log.info("CAMERA {} {} {}", if (wConnected) "CONNECTED" else "DISCONNECTED",
              Utils.toInetAddress(wifi.gateway), ssid)
          Connection(wConnected, wifi)
        }
  }

  /**
   * Emulators get the fake camera; otherwise the camera is identified through the bound HTTP
   * client and the socket binder.
   */
  internal fun createCamera(httpBuilder: OkHttpClient.Builder, wnw: Network, allocator: Allocator, macAddr: String): Observable<ICamera> =
      if (Live4App.forceEmulatedCamera || Live4App.isEmulator)
        just<ICamera>(EmulatorCamera())
      else
        cameraIdentifier.identifyGoproCamera(httpBuilder, binder(wnw), macAddr)

  /**
   * Binds each socket to the given network; an IOException is rethrown as a RuntimeException so it
   * reaches the Rx error path.
   */
  internal fun binder(wnw: Network): Action1<DatagramSocket> = Action1 { sock ->
    try {
      log.debug("network({}).bindSocket({})", wnw, sock)
      wnw.bindSocket(sock)
    } catch (e: IOException) {
      log.error("network({}).bindSocket({}) error " + e, wnw, sock, e)
      throw RuntimeException(e)
    }
  }


  internal fun registerCamera(key: String, camera: ICamera) {
    log.debug("registerCamera {} {}", key, camera)

    // put replaces any camera under the same key, and the replaced one is disconnected so two
    // cameras are never held for one network.
    val existing = connections.put(key, camera)
    if (existing != null) {
      log.debug("already connected? {} old: {} new: {}", key, existing, camera)
      existing.disconnect()
    }

    // Model, firmware and the never-connected flag are recorded only for GoproCamera instances.
    if (camera is GoproCamera) {
      val cameraModel = camera.model
      log.debug("> Putting new model to shared prefs: {}", cameraModel.toString())
      prefs.setCameraModel(cameraModel)
      Sentry.getContext().addTag("camera.model", cameraModel.toString())
      prefs.setNeverConnectedFalse()
      val subscribe = camera.version().subscribe({
        log.debug("> Putting new firmware to shared prefs: {}", it)
        prefs.setCameraFWVersion(it)
        Sentry.getContext().addTag("camera.version", it)
      }, SentryUtil.logSentryError("> Get firmware error", log))
      // The firmware lookup subscription is handed to the camera.
      camera.addSubs(subscribe)
    }
  }

  private fun unregisterCamera(key: String): ICamera? {
    val camera = connections.remove(key)
    log.debug("unregisterCamera {} {}", key, camera)
    return camera
  }

  // the camera's address as a little-endian int (151323914 for 10.5.5.9)
  private fun isCameraWifi(dw: DhcpWifi): Boolean {
    val gw = dw.gateway
    val dhcpServerAddress = dw.dhcpServerAddress

    // A network counts as a camera network when either its gateway or its DHCP server has a GoPro
    // camera's address, or when it is a pilot network.
    return gw == BacPacUrls.CameraAddressInt || dhcpServerAddress == BacPacUrls.CameraAddressInt || isPilotWifi(dw)
  }

  // the pilot camera's Wi-Fi, known the same way by its address (PilotUrls)
  private fun isPilotWifi(dw: DhcpWifi): Boolean =
      dw.gateway == PilotUrls.CameraAddressInt || dw.dhcpServerAddress == PilotUrls.CameraAddressInt

  class Connection(val isConnected: Boolean, val dhcpWifi: DhcpWifi) {
    val key: String

    init {
      // A null BSSID throws here. The emulated connection, for example, gets the key
      // "emulated-01:02:03:04:05:06".
      val bssid = Preconditions.checkNotNull(dhcpWifi.bssid, "null BSSID for dhcpWifi {}", dhcpWifi)
      this.key = "${dhcpWifi.ssid}-$bssid"
    }

    /**
     * Prints only the key rather than the whole DhcpWifi.
     */
    override fun toString(): String =
        "Connection{" +
            "isConnected=" + isConnected +
            ", dhcpWifi=" + key +
            '}'
  }
}
