/*
 * Carries one WebSocket callback as a value: the socket, its event type, and whichever optional
 * payload fields that event has.
 */
package io.live4.network

import okhttp3.Response
import okhttp3.WebSocket
import okio.ByteString

data class WebSocketEvent(
        val webSocket: WebSocket,
        val type: WebSocketEventType,
        val code: Int? = null,
        val reason: String? = null,
        val error: Throwable? = null,
        val response: Response? = null,
        val bytes: ByteString? = null,
        val text: String? = null
)
