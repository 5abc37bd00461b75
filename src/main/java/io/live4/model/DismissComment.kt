/*
 * Fixed id "dimisscomment"; the constructor's argument becomes the system comment's message.
 */
package io.live4.model

class DismissComment(id: String) : SystemComment("dimisscomment", id) {
    override fun toString(): String {
        return "DismissComment{" +
                "message='" + message + "'" +
                "}"
    }
}
