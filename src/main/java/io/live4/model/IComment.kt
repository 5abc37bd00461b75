/*
 * Read-only view of a chat comment, shared by Facebook, Restream and system comments.
 */
package io.live4.model

import android.graphics.drawable.Drawable
import rx.Observable

interface IComment {
    val id: String?
    val message: String?
    val authorName: String?
    val authorId: String?
    val avatar: Observable<Drawable>?
}
