/*
 * Turns an HTTP MJPEG stream into an Observable of raw JPEG frames. The response body stream is
 * wrapped as a multipart/x-mixed-replace DataSource and handed to MimeMultipart, whose per-part
 * callback emits each part's bytes. concatMap handles each body stream in turn, and unsubscribing
 * clears a shared flag that the callback returns after every part.
 */
package io.live4.camera.pilot

import io.live4.apiclient.internal.HttpUtils
import io.live4.logSubscribe
import io.live4.network.byteStream
import io.live4.network.ok
import io.live4.network.responseRx
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.atomic.AtomicBoolean
import javax.activation.DataSource
import javax.mail.MessagingException
import okhttp3.OkHttpClient
import org.apache.commons.io.IOUtils
import org.slf4j.LoggerFactory
import rx.Emitter
import rx.Observable
import rx.functions.Cancellable

object Mjpeg {

    private val log = LoggerFactory.getLogger(Mjpeg::class.java)

    /** mjpeg frames as bytes (jpegs) */
    fun mjpegBuffers(client: OkHttpClient, url: String): Observable<ByteArray> {

        val request = HttpUtils.GET(url)

        // Each body stream becomes a frame Observable with BUFFER backpressure, which queues the
        // frames a slow subscriber has not yet taken.
        val obs = client.responseRx(request).ok().byteStream().concatMap { inputStream ->
            Observable.create<ByteArray>({ emitter ->
                try {
                    val dataSource = toDataSource(inputStream)
                    val keepParsing = AtomicBoolean(true)

                    // Cancellation does not close the stream; it only clears the flag that the
                    // part callback returns.
                    emitter.setCancellation(Cancellable { keepParsing.set(false) })

                    val mimeMP = MimeMultipart(dataSource)
                    mimeMP.parse { part ->
                        try {
                            val content = part.content

                            if (content is InputStream) {
                                // Reads the whole part into memory, so each emitted array holds
                                // one complete JPEG.
                                emitter.onNext(IOUtils.toByteArray(content))
                            } else {
                                emitter.onError(IllegalStateException("not jpeg buffer? what?"))
                            }
                        } catch (e: IOException) {
                            // Errors are signalled to the emitter, but the callback still returns
                            // the flag instead of throwing, so these exceptions never reach the
                            // outer catch.
                            emitter.onError(e)
                        } catch (e: MessagingException) {
                            emitter.onError(e)
                        }

                        keepParsing.get()
                    }
                    log.debug("mjpegBuffers done")
                    emitter.onCompleted()
                } catch (e: MessagingException) {
                    emitter.onError(e)
                }
            }, Emitter.BackpressureMode.BUFFER)
        }.doOnCompleted { log.debug("mjpegBuffers completed") }

        return obs.logSubscribe("mjpegBuffers", log)
    }

    internal fun toDataSource(inputStream: InputStream): DataSource {
        val ds = object : DataSource {
            override fun getOutputStream(): OutputStream {
                throw RuntimeException("TODO DataSource.getOutputStream")
            }

            override fun getInputStream(): InputStream {
                return inputStream
            }

            override fun getContentType(): String {
                // The content type is fixed here rather than taken from the response headers.
                return "multipart/x-mixed-replace"
            }

            override fun getName(): String {
                return "mjpeg"
            }
        }
        return ds
    }
}
