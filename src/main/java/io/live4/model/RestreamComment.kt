/*
 * Mutable Restream chat comment; as a data class, equality compares all five fields, avatar
 * included.
 */
package io.live4.model

import android.graphics.drawable.Drawable
import rx.Observable

data class RestreamComment(
        override var id: String?,
        override var message: String?,
        override var authorId: String?,
        override var authorName: String?,
        override var avatar: Observable<Drawable>?
) : IComment
