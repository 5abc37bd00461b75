/*
 * Wraps Restream's REST API and chat WebSocket in RxJava 1 streams. Each REST call builds an
 * OkHttp request through request(), adding a Bearer header from the token's accessToken when
 * authorized. apiObjectRequest then runs the call on the IO scheduler and parses the body into a
 * model class, turning non-2xx replies into RestreamHttpError and malformed JSON into
 * RestreamBadJsonError. Token refresh and revoke go unauthenticated to a separate functions host.
 * liveComments subscribes over a WebSocket once it opens and passes on only chat messages.
 */
package io.live4.restream

import com.google.gson.JsonSyntaxException
import io.live4.gson
import io.live4.network.WebSocketEventType
import io.live4.network.syncResponseRx
import io.live4.network.webSocket
import io.live4.parseJson
import io.live4.parseJsonOrNull
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import rx.Observable
import rx.Single
import rx.schedulers.Schedulers
import java.text.SimpleDateFormat
import java.util.Locale

open class RxRestreamApi {
    /**
     * One client serves every REST call and the WebSocket.
     */
    private val client = OkHttpClient()

    /**
     * PATCH sends params as a JSON body, while GET puts them in the query string.
     */
    private enum class HttpMethod { GET, PATCH }

    class RestreamStreamKey(
        var streamKey: String = ""
    )

    class RestreamHttpError(val body: HttpErrorBody) : Exception(body.toString())

    class RestreamBadJsonError(body: String) : Exception("bad json: $body")

    class HttpErrorBody {
        var error: HttpError? = null
        /**
         * Prints "null" when the error body had no error object.
         */
        override fun toString(): String = error.toString()
    }

    class HttpError {
        var code = 0
        var status = 0
        var statusCode = 0
        var message = ""
        var name = ""
        /**
         * For example, statusCode 400 and name UnableToUpdateChannelError with other fields at
         * defaults print as "400 0 0  UnableToUpdateChannelError".
         */
        override fun toString() = "$statusCode $status $code $message $name"
    }

    /**
     * A concrete ArrayList subclass gives the parser a Class for a top-level JSON array, which a
     * generic List<Channel> type cannot supply at runtime.
     */
    class Channels : ArrayList<Channel>()

    class Channel {
        var id: Int = 0
        var streamingPlatformId: Int = 0
        var embedUrl: String = ""
        var url: String = ""
        var identifier: String = ""
        var displayName: String = ""
        var enabled: Boolean = false
        /**
         * These nullable fields stay null when the JSON omits them.
         */
        var channelIdentifier: String? = null
        var eventIdentifier: String? = null
        var viewers: Int? = null
        var followers: Int? = null
        var title: String? = null
        var gameTitle: String? = null
    }

    class Stream {
        var live: Boolean = false
        var channels: Channels = Channels()
    }

    class Platforms : ArrayList<Platform>()

    class Platform {
        var id: Int = 0
        var name: String = ""
        var url: String = ""
        var image: PlatformImage = PlatformImage()
    }

    class PlatformImage(
        var png: String = "",
        var svg: String = ""
    )

    /**
     * Marker for replies without content; apiObjectRequest reads an empty body as "{}" only for
     * this class.
     */
    class EmptyJson

    private val log: Logger = LoggerFactory.getLogger(RxRestreamApi::class.java)

    private val jsonMediaType = "application/json".toMediaTypeOrNull()

    /**
     * The header is "Bearer " plus accessToken, so an empty token sends "Bearer " alone.
     */
    private fun <T : Any> authorizedApiObjectRequest(
        method: HttpMethod,
        url: String,
        params: Map<String, Any>,
        accessToken: RestreamAccessToken,
        clazz: Class<T>
    ): Observable<T> =
        apiObjectRequest(
            request(
                method,
                url,
                params,
                mapOf("Authorization" to "Bearer ${accessToken.accessToken}")
            ),
            clazz
        )

    private fun <T : Any> nonAuthorizedApiObjectRequest(
        method: HttpMethod,
        url: String,
        params: Map<String, Any>,
        clazz: Class<T>
    ): Observable<T> =
        apiObjectRequest(
            request(
                method,
                url,
                params
            ),
            clazz
        )

    /**
     * request() runs eagerly when an API method is called, so any exception here is thrown to the
     * caller instead of arriving as onError.
     */
    private fun request(
        method: HttpMethod,
        url: String,
        params: Map<String, Any> = mapOf(),
        headers: Map<String, String> = mapOf()
    ): Request {
        val builder = Request.Builder()
        when (method) {
            HttpMethod.PATCH ->
                builder.url(url).patch(
                    gson.toJson(params).toRequestBody(jsonMediaType)
                )
            HttpMethod.GET -> {
                // The non-null assertion throws if url is not a valid http or https URL.
                val urlBuilder = url.toHttpUrlOrNull()!!.newBuilder()
                for ((key, value) in params.entries) {
                    // Each value is stringified, so mapOf("token" to "abc") adds ?token=abc,
                    // percent-encoded as needed.
                    urlBuilder.addQueryParameter(key, "$value")
                }
                builder.url(urlBuilder.build()).get()
            }
        }
        for ((key, value) in headers.entries) {
            // Headers are appended after the method and body are set; addHeader adds a value
            // without replacing an existing one.
            builder.addHeader(key, value)
        }
        return builder.build()
    }

    /**
     * Parses the HTTP reply into clazz, or into HttpErrorBody for non-2xx status codes.
     */
    private fun <T : Any> apiObjectRequest(
        request: Request,
        clazz: Class<T>
    ): Observable<T> =
        client.syncResponseRx(request)
            .subscribeOn(Schedulers.io())
            .concatMap { response ->
                log.debug("response {}", response)
                // A missing body becomes "{}"; string() consumes the body, so it is read only this
                // once.
                val responseBody = response.body?.string() ?: "{}"
                log.debug("response.body {}", responseBody)
                // an empty body is read as an empty JSON object when no content is expected
                val body = if (responseBody.isEmpty() && clazz == EmptyJson::class.java) "{}" else responseBody
                try {
                    // isSuccessful means status 200 through 299.
                    if (response.isSuccessful) {
                        Observable.just(body.parseJson(clazz))
                    } else {
                        // Falls back to an empty HttpErrorBody when parsing yields null, so the
                        // error still carries a body.
                        Observable.error(RestreamHttpError(body.parseJson(HttpErrorBody::class.java) ?: HttpErrorBody()))
                    }
                } catch (e: JsonSyntaxException) {
                    // A JsonSyntaxException from either parse becomes this error with the raw body
                    // text; other exception types are not converted here.
                    Observable.error(RestreamBadJsonError(body))
                }
            }

    /**
     * Goes to the functions host without authorization, passing the refresh token as the token
     * query parameter; toSingle fails if upstream completes without an item or emits more than
     * one.
     */
    open fun refreshToken(refreshToken: String): Single<RestreamAccessToken> =
        nonAuthorizedApiObjectRequest(
            HttpMethod.GET,
            urlRefreshToken,
            mapOf("token" to refreshToken),
            RestreamAccessToken::class.java
        ).toSingle()

    /**
     * Unwraps the streamKey field, which is "" if the JSON lacks it.
     */
    fun streamKey(accessToken: RestreamAccessToken): Observable<String> =
        authorizedApiObjectRequest(
            HttpMethod.GET,
            "$apiUrl/v2/user/streamKey",
            mapOf(),
            accessToken,
            RestreamStreamKey::class.java
        ).map { sk -> sk.streamKey }

    /**
     * The reply body is parsed as a String rather than as an object.
     */
    fun revokeToken(refreshToken: String): Single<String> =
        nonAuthorizedApiObjectRequest(
            HttpMethod.GET,
            urlRevokeToken,
            mapOf("token" to refreshToken),
            String::class.java
        ).toSingle()

    open fun profile(accessToken: RestreamAccessToken): Observable<RestreamProfile> =
        authorizedApiObjectRequest(
            HttpMethod.GET,
            "$apiUrl/v2/user/profile",
            mapOf(),
            accessToken,
            RestreamProfile::class.java
        )

    class BrandingSettings {
        // Nullable, so an absent setting stays distinguishable from false.
        var brandingChannelDescription: Boolean? = null
        var brandingSocialAlerts: Boolean? = null
    }

    open fun brandingSettings(accessToken: RestreamAccessToken): Observable<BrandingSettings> =
        authorizedApiObjectRequest(
            HttpMethod.GET,
            "$apiUrl/v2/user/brandingSettings",
            mapOf(),
            accessToken,
            BrandingSettings::class.java
        )

    /**
     * This is the only call to a Restream API path that sends no token.
     */
    fun platforms(): Observable<out List<Platform>> =
        nonAuthorizedApiObjectRequest(
            HttpMethod.GET,
            "$apiUrl/v2/platform/all",
            mapOf(),
            Platforms::class.java
        )

    fun channels(accessToken: RestreamAccessToken): Observable<out List<Channel>> =
        authorizedApiObjectRequest(
            HttpMethod.GET,
            "$apiUrl/v2/user/channel/all",
            mapOf(),
            accessToken,
            Channels::class.java
        )


    fun stream(accessToken: RestreamAccessToken): Observable<Stream> =
        authorizedApiObjectRequest(
            HttpMethod.GET,
            "$apiUrl/v2/user/stream",
            mapOf(),
            accessToken,
            Stream::class.java
        )

    /**
     * Sends the PATCH body {"title": title} to a URL carrying the channel id, for example
     * /v2/user/channel-meta/42.
     */
    fun updateChannelMeta(accessToken: RestreamAccessToken, channelId: Int, title: String): Observable<EmptyJson> =
        authorizedApiObjectRequest(
            HttpMethod.PATCH,
            "$apiUrl/v2/user/channel-meta/$channelId",
            mapOf("title" to title),
            accessToken,
            EmptyJson::class.java
        ).onErrorResumeNext {
            // channels whose platform can't take a custom title are ignored
            if (it is RestreamHttpError) {
                // Both the 400 status and the error name must match; any other HTTP error or
                // non-HTTP failure is passed on unchanged.
                if (it.body.error?.statusCode == 400 &&
                    it.body.error?.name == "UnableToUpdateChannelError"
                ) {
                    log.debug("ignored titles_not_supported_for_this_platform for channel $channelId error $it")
                    Observable.just(EmptyJson())
                } else
                    Observable.error(it)
            } else {
                Observable.error(it)
            }
        }

    class UnsubscribeMessage {
        var action = "unsubscribe"
        var userId: String = ""
        var subscriptions = arrayOf<String>()
    }

    class RestreamEvent {
        var subscription: String = ""
    }

    class StreamStatusPayload {
        var channels: Array<Channel>? = null
        var live: Boolean? = null
        var userId: Int? = null
    }

    class StreamStatus {
        var payload: StreamStatusPayload? = null
        var subscription: String? = null
    }

    /**
     * Sent on socket open with the token and the stream and chat subscription names.
     */
    class SubscribeMessage(
        var action: String = "subscribe",
        var token: String = "",
        var subscriptions: Array<String> = arrayOf()
    )

    class ChatMessagePayload {
        var timestamp: String? = null
        /**
         * The defaults apply only when a field is absent; an explicit JSON null still leaves it
         * null.
         */
        var userId: Int? = 0
        var channelId: Int? = 0
        var platformId: Int? = 0
        var author: String? = ""
        var contents: Array<ChatMessageContent>? = arrayOf()
        var own: Boolean? = false
    }

    class ChatMessageContent {
        var type: String? = null
        var subtype: String? = null
        var url: String? = null
        var content: String? = null
    }

    class ChatMessage {

        var payload: ChatMessagePayload? = null
        var subscription: String? = null

        /**
         * The current time is appended, so each read yields a new value even for the same message;
         * with no payload it reads "rs-null-null-null-" plus millis.
         */
        val id get() = "rs-${payload?.userId}-${payload?.channelId}-${payload?.timestamp}-${System.currentTimeMillis()}"

        /**
         * Joins content pieces with single spaces, using "" for a null piece, so "hi", null,
         * "there" gives "hi  there"; a missing payload or contents gives "".
         */
        val messageText: String
            get() = payload?.contents?.joinToString(separator = " ") {
                it.content ?: ""
            } ?: ""

        /**
         * Stable across reads, unlike id: timestamp, userId and channelId joined by dashes.
         */
        val messageId: String
            get() = "${payload?.timestamp}-${payload?.userId}-${payload?.channelId}"
    }

    /**
     * Each call returns a new formatter, since a SimpleDateFormat is not thread-safe to share; Z
     * expects offsets written like +0000.
     */
    fun chatMessageDateFormat() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US)

    /**
     * Forwards WebSocket events as chat messages; the subscribe request goes out as a side effect
     * of the open event.
     */
    fun liveComments(accessToken: RestreamAccessToken): Observable<ChatMessage> =
        client.webSocket(restreamWsUrl)
            .concatMap { wse ->
                log.debug("wse: {}", wse)
                when (wse.type) {
                    WebSocketEventType.messageText -> {
                        // Unparseable text gives null, whose subscription is not chat, so that
                        // message is dropped, as are stream status messages.
                        val chatMessage = wse.text?.parseJsonOrNull(ChatMessage::class.java)
                        if (chatMessage?.subscription == chat) {
                            Observable.just(chatMessage)
                        } else {
                            Observable.empty()
                        }
                    }
                    WebSocketEventType.open -> {
                        wse.webSocket.send(
                            gson.toJson(
                                SubscribeMessage(token = accessToken.accessToken, subscriptions = arrayOf(stream, chat))
                            ).replace("\\/", "/")
                        )
                        Observable.empty()
                    }
                    WebSocketEventType.failure -> {
                        // A socket failure ends the stream with the socket's error.
                        Observable.error(wse.error)
                    }
                    else -> {
                        // Every other event type, including close, emits nothing here.
                        Observable.empty()
                    }
                }
            }

    companion object {
        /** The settings live4.restream.apiUrl, .functionsUrl and .wsUrl point these at another host (a stand-in). */
        private val apiUrl get() = System.getProperty("live4.restream.apiUrl", "https://api.restream.io")
        private val functionsUrl get() = System.getProperty("live4.restream.functionsUrl", "https://functions-host.example")
        private val urlRefreshToken get() = "$functionsUrl/restream/refresh-token"
        private val urlRevokeToken get() = "$functionsUrl/restream/revoke-token"

        /**
         * Subscription names sent on open; incoming messages are matched against chat.
         */
        private const val stream = "user/stream"
        private const val chat = "user/chat"

        private val restreamWsUrl get() = System.getProperty("live4.restream.wsUrl", "wss://api.restream.io/v2/ws")

        private const val cmtype_text = "text"
        private const val cmtype_link = "link"
        private const val cmsubtype_link = "link"
        private const val cmsubtype_normalText = "normalText"
    }
}
