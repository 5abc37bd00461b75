/*
 * Classifies RTMP failures by the root cause of the throwable chain, found with Guava's
 * Throwables.getRootCause. Three checks match on type alone. The connect-timeout and cellular-off
 * checks also need a fixed phrase in the root cause's toString, so a matching type with other text
 * returns false.
 */
package io.live4.rtmp

import com.google.common.base.Throwables
import org.apache.mina.core.write.WriteTimeoutException
import java.io.IOException
import java.net.ConnectException

fun isStreamUnpublished(e: Throwable): Boolean {
    val root = Throwables.getRootCause(e)
    return root is UnpublishedException
}

fun isCantPublish(e: Throwable): Boolean {
    val root = Throwables.getRootCause(e)
    return root is CantPublishException
}

fun isConnectTimeout(e: Throwable): Boolean {
    val root = Throwables.getRootCause(e)
    return root is ConnectException && root.toString().contains("Connection timed out")
}

fun isWriteTimeout(e: Throwable): Boolean {
    val root = Throwables.getRootCause(e)
    return root is WriteTimeoutException
}

fun isCellularOff(e: Throwable): Boolean {
    val root = Throwables.getRootCause(e)
    return root is IOException && root.toString().contains("Software caused connection abort")
}
