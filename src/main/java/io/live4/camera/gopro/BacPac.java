/*
 * Talks to the camera's bacpac HTTP endpoints through the given OkHttpClient. The password is
 * requested once and cached. Every status or power call first takes the password from that cache,
 * then sends its own GET with it. Status is also polled continuously into one shared stream that
 * emits only changes.
 */
package io.live4.camera.gopro;

import io.live4.apiclient.internal.HttpUtils;
import io.live4.network.RxHttpKt;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import okhttp3.OkHttpClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;

public class BacPac  {

    private static final Logger log = LoggerFactory.getLogger(BacPac.class);

    private OkHttpClient http;

    private Observable<String> password;

    private final Observable<BacPacStatus> statusUpdates;

    public BacPac(OkHttpClient http) {
        this.http = http;
        // cache() runs the password request on first subscription and replays its result to every
        // later subscriber.
        this.password = passwd().cache();
        // repeatWhen resubscribes 500 ms after each completed status request, distinctUntilChanged
        // drops a status equal to the previous one, and share runs one polling loop for all
        // current subscribers.
        this.statusUpdates = getStatus()
                .repeatWhen(o -> o.delay(500, TimeUnit.MILLISECONDS))
                .distinctUntilChanged()
                .share();
    }

    public Observable<String> getPassword() {
        return password;
    }

    @Nonnull
    private Observable<String> passwd() {
        return RxHttpKt.requestBytesPooled(http, HttpUtils.GET(BacPacUrls.GetPassword), log)
                .map(BacPac::parsePassword);
    }

    public Observable<BacPacStatus> getStatus() {
        return getPassword()
                .concatMap(passwd -> RxHttpKt.requestBytesPooled(http, HttpUtils.GET(BacPacUrls.getStatus(passwd)), log))
                .map(bytes -> BacPacStatus.Companion.fromBytes(bytes));
    }

    public Observable<BacPacStatus> getSharedStatusUpdates() {
        return statusUpdates;
    }

    /**
     * Emits the first byte of the response as an unsigned value in 0..255.
     */
    public Observable<Integer> setPower(boolean value) {
        return getPassword()
                .concatMap(passwd -> RxHttpKt.requestBytesPooled(http, HttpUtils.GET(BacPacUrls.setPower(passwd, value)), log))
                .doOnNext(ba -> log.debug("setPower {} {}", value ? "ON" : "OFF", hex(ba)))
                .map(array -> array[0] & 0xff);
    }

    /**
     * The first two bytes give the password length big-endian, so 0x00,0x03 followed by three
     * bytes yields a three-character string; null input gives null.
     */
    public static String parsePassword(byte[] passwdWithTrim2Bytes) {
        if (passwdWithTrim2Bytes != null) {
            int length = (((passwdWithTrim2Bytes[0] & 0xff) << 8) | (passwdWithTrim2Bytes[1] & 0xff));
            return new String(passwdWithTrim2Bytes, 2, length);
        }
        return null;
    }

    /**
     * Writes two lowercase hex digits per byte, so {0x0a, 0xff} gives "0aff".
     */
    static String hex(byte[] array) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < array.length; ++i) {
            sb.append(padToTwoDigits(Integer.toHexString(array[i] & 0xff)));
        }
        return sb.toString();
    }

    private static String padToTwoDigits(String s) {
        return s.length() == 1 ? "0" + s : s;
    }


}
