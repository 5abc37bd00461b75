/*
 * Accepts each ByteBuffer and returns at once, holding a directory and an AtomicInteger counter as
 * constructor fields.
 */
package io.live4.camera.pilot

import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicInteger

import rx.functions.Action1

class DownloadBufferSink(val finalDebugDir: File, val mseq: AtomicInteger) : Action1<ByteBuffer> {
	override fun call(buffer: ByteBuffer) { }
}
