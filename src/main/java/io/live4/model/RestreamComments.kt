/*
 * Maps a Restream chat message to a comment; missing author fields become empty strings.
 */
package io.live4.model

import io.live4.restream.RxRestreamApi
import rx.Observable

fun RxRestreamApi.ChatMessage.toComment() = RestreamComment(id, messageText,
        payload?.userId?.toString() ?: "", payload?.author ?: "", Observable.empty())
