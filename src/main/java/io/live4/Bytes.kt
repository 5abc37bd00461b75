package io.live4

import com.google.common.base.Preconditions
import java.nio.Buffer
import java.nio.ByteBuffer

/**
 * Provides Unsigned accessor for a Byte Buffer
 */
fun ByteBuffer.getUnsignedAt(index:Int) : Int {
    // Index is relative to position; masking gives 0..255, e.g. byte -1 reads as 255.
    return this[this.position() + index].toInt() and 0xFF
}

fun ByteBuffer.skip(bytes:Int) : ByteBuffer {
    // The Buffer cast avoids ByteBuffer's covariant position override, missing on older runtimes.
    return (this as Buffer).position(this.position() + bytes) as ByteBuffer
}

fun ByteBuffer.peekInt() : Int {
    return this.getInt(this.position())
}

fun ByteBuffer.first(byteCount: Int) : ByteBuffer {
    return safeSubBuf(this.position(), this.position() + byteCount)
}

@Suppress("unused")
fun ByteBuffer.dropLast(byteCount: Int) : ByteBuffer {
    return safeSubBuf(this.position(), this.limit() - byteCount)
}

@Suppress("unused")
fun ByteBuffer.last(byteCount: Int) : ByteBuffer {
    Preconditions.checkArgument(byteCount >= 0, "negative byteCount %s", byteCount)
    return subBuffer(this.limit() - byteCount)
}

private fun ByteBuffer.safeSubBuf(position: Int, limit: Int) : ByteBuffer {
    val newPos = Math.max(0, position)
    val newLimit = Math.min(this.capacity(), limit)
    // The duplicate shares content but leaves this buffer's position and limit unchanged; limit is
    // set first so the new position is checked against it.
    return (this.duplicate() as Buffer).limit(newLimit).position(newPos) as ByteBuffer
}

fun ByteBuffer.subBuffer(startIndex: Int) : ByteBuffer {
    Preconditions.checkArgument(startIndex >= 0, "negative startIndex %s", startIndex)
    return safeSubBuf(this.position() + startIndex, this.limit())
}


fun ByteBuffer.reset(position: Int, limit: Int) : ByteBuffer {
    return (this as Buffer).position(position).limit(limit) as ByteBuffer
}

/**
 * Sign-extends first, so (-1).toByte() and 0xFF is 255.
 */
infix fun Byte.and(other: Int): Int {
    return this.toInt() and other
}

infix fun Byte.shl(other: Int): Int {
    return this.toInt() shl other
}
