package io.live4.rtmp

import com.carrotsearch.hppc.procedures.ObjectIntProcedure
import com.vg.util.DaemonThreadFactory
import org.apache.mina.core.buffer.IoBufferAllocator
import org.slf4j.LoggerFactory
import rx.Scheduler
import rx.schedulers.Schedulers
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong

object RtmpHacks {
    private val log = LoggerFactory.getLogger(RtmpHacks::class.java)

    /**
     * This is one allocator shared by everything that uses RtmpHacks.
     */
    val ioalloc: IoBufferAllocator = FramePoolIoAllocator()

    val frameBytes = AtomicLong()

    fun allocatorStats() {
        (ioalloc as? FramePoolIoAllocator)?.also {
            // Each counter is divided by 1024 before logging.
            log.debug("frames:alloc:reuse:spill:free {}:{}:{}:{}:{}",
                    frameBytes.get() / 1024,
                    it.allocated.get() / 1024,
                    it.reused.get() / 1024,
                    it.spilled.get() / 1024,
                    it.freed.get() / 1024)

            // Logs each recorded allocation site with its count.
            it.allocationSites.forEach(ObjectIntProcedure<String> { site, count -> log.debug("{}\n{}", count, site) })
        }
    }

    /**
     * A cached pool creates threads on demand and reuses idle ones.
     */
    val rtmpScheduler: Scheduler = Schedulers.from(
            Executors.newCachedThreadPool(DaemonThreadFactory.daemons("rtmp")))
}
