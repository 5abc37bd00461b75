/*
 * Holds a Facebook comment with its author nested in from, and exposes that author's id and name
 * through the shared comment interface. fromJson passes the raw string to parseJsonOrNull with
 * this class as the target type.
 */
package io.live4.model

import android.graphics.drawable.Drawable
import io.live4.parseJsonOrNull
import rx.Observable

open class FacebookComment (
        override var id: String?,
        override var message: String?,
        var from: CommentFrom?,
        private val created_time: String?,
        override var avatar: Observable<Drawable>?
) : IComment {

    /**
     * Author id and name are read through from, so both are null whenever from is null.
     */
    override val authorId: String?
        get() = from?.id

    override val authorName: String?
        get() = from?.name

    override fun toString(): String {
        return ("FacebookComment{" +
                "id='" + id + "'" +
                ", from=" + (from?.name ?: "") +
                ", message='" + message + "'" +
                ", created_time='" + created_time + "'" +
                "}")
    }

    class Picture(var url: String?)

    class CommentFrom(var name: String?, var id: String?, var picture: Picture? = null)

    companion object {
        fun fromJson(message: String) = message.parseJsonOrNull(FacebookComment::class.java)
    }
}
