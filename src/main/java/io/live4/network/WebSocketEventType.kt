/*
 * Lists the kinds of WebSocket callback a WebSocketEvent can report.
 */
package io.live4.network

enum class WebSocketEventType {
    open,
    closed,
    closing,
    failure,
    messageBytes,
    messageText,
}
