/*
 * Builds comments generated by the app rather than by viewers. They default to a fixed system
 * author and an empty avatar stream, and carry an onClick callback that receives the comment
 * itself. The companion holds the string ids for the kinds of system comment and builds the
 * business-page prompt.
 */
package io.live4.model

import android.graphics.drawable.Drawable
import rx.Observable
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ThreadLocalRandom

open class SystemComment(
        override val id: String,
        override val message: String,
        override val authorName: String? = "LIVE4 GoPro",
        override val authorId: String? = "_live4system",
        override var avatar: Observable<Drawable>? = Observable.empty(),
        val onClick: (SystemComment) -> Unit = {}
) : IComment {
    companion object {
        const val FBUSERVIDEOS = "fbuservideos"
        const val BUSINESSPAGE = "businesspage"
        const val TAKESURVEY = "takesurvey"
        const val CELLULARTYPE = "cellulartype"
        const val BADRESOLUTION = "badresolution"
        const val NOTVIDEOMODE = "notvideomode"
        const val ENABLE720 = "enable720"
        const val LOGINTOSTREAM = "logintostream"
        const val PRIVACYMISMATCH = "privacymismatch"
        const val PROTUNE = "protune"
        const val STREAM_THEM_ALL = "streamthemall"
        const val WILLNOTRECORD = "camerawillnotrecord"

        /**
         * Page kinds that businessPageComment picks from at random.
         */
        private val BIZPAGES = arrayOf("Business", "Brand", "Community", "Public")

        /**
         * Formats the current time to milliseconds, creating a new SimpleDateFormat on each call
         * because instances are not thread-safe to share.
         */
        private fun getCurrentTimeStamp(): String {
            val sdfDate = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
            return sdfDate.format(Date())
        }

        fun businessPageComment(): String {
            // nextInt(size) returns 0..3, so each of the four kinds is equally likely; for
            // example, 2 gives "Stream to <a>Community Page</a>?".
            return "Stream to <a>" + BIZPAGES[ThreadLocalRandom.current().nextInt(BIZPAGES.size)] + " Page</a>?"
        }
    }

    override fun toString(): String {
        return "SystemComment{id='$id', message='$message'}"
    }
}
