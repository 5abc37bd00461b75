/*
 * Pools MINA IoBuffers by capacity rounded up to a power of two, keeping separate queues for heap
 * and direct buffers. allocate takes a pooled wrapper for the rounded size or makes a new one and
 * limits it to the requested size; freeing a root buffer offers its ByteBuffer back to the
 * matching queue unless it is read-only, too large, still has live children, has no matching
 * queue, or the queue is full. Duplicates, slices and read-only views raise their parent's
 * refcount, and freeing them lowers it. The four AtomicLong counters add up bytes reused,
 * allocated, returned and spilled.
 */
package io.live4.rtmp;

import com.carrotsearch.hppc.ObjectIntHashMap;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.core.buffer.AbstractIoBuffer;
import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.buffer.IoBufferAllocator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pool for ByteBuffer objects
 * Pooled buffers can be freed only once - on last reference
 */
public
class FramePoolIoAllocator
    implements IoBufferAllocator
{
    static final Logger log = LoggerFactory.getLogger(FramePoolIoAllocator.class);

    private final static boolean traceAllocation = false;

    /**
     * bytes of buffers reused from the pool
     */
    public final AtomicLong reused = new AtomicLong();

    /**
     * bytes of buffers that could not be returned to the pool
     */
    public final AtomicLong spilled = new AtomicLong();

    /**
     * bytes of buffers newly allocated for the pool
     */
    public final AtomicLong allocated = new AtomicLong();

    /**
     * bytes of buffers returned to the pool
     */
    public final AtomicLong freed = new AtomicLong();

    final public ObjectIntHashMap<String> allocationSites = new ObjectIntHashMap<String>();

    /**
     * Queue bound per capacity; 0 makes every queue unbounded.
     */
    final int maxPoolSize;

    /**
     * Buffers larger than this bypass the pool in allocate and count as spilled when freed; 0
     * removes the limit.
     */
    final int maxCachedBufferSize;

    /**
     * Keyed by normalised capacity; the key set is built once by newPoolMap and never changes.
     */
    final Map<Integer, Queue<CachedBuffer>> heapBuffers;

    final Map<Integer, Queue<CachedBuffer>> directBuffers;

    /**
     * Defaults to 256 pooled buffers per size and a 1 MiB cache limit.
     */
    public FramePoolIoAllocator()
    {
        this(DEFAULT_MAX_POOL_SIZE, DEFAULT_MAX_CACHED_BUFFER_SIZE);
    }

    public FramePoolIoAllocator(int maxPoolSize, int maxCachedBufferSize)
    {
        if (maxPoolSize < 0) {
            throw new IllegalArgumentException("maxPoolSize: " + maxPoolSize);
        }
        if (maxCachedBufferSize < 0) {
            throw new IllegalArgumentException("maxCachedBufferSize: " + maxCachedBufferSize);
        }

        this.maxPoolSize = maxPoolSize;
        this.maxCachedBufferSize = maxCachedBufferSize;

        heapBuffers = newPoolMap();
        directBuffers = newPoolMap();
    }

    public int getMaxPoolSize()
    {
        return maxPoolSize;
    }

    public int getMaxCachedBufferSize()
    {
        return maxCachedBufferSize;
    }

    /**
     * Keys 1 << 0 to 1 << 30 plus 0 and Integer.MAX_VALUE are exactly the values normalizeCapacity
     * can return, so the pool lookup in allocate always finds a queue.
     */
    private Map<Integer, Queue<CachedBuffer>> newPoolMap()
    {
        Map<Integer, Queue<CachedBuffer>> poolMap = new ConcurrentHashMap<Integer, Queue<CachedBuffer>>();

        for (int i = 0; i < 31; i++) {
            // a pool size of 0 means the pool is unbounded
            poolMap.put(1 << i, maxPoolSize == 0
                    ? new ConcurrentLinkedQueue<CachedBuffer>()
                    : new ArrayBlockingQueue<CachedBuffer>(maxPoolSize));
        }
        poolMap.put(0, new ConcurrentLinkedQueue<CachedBuffer>());
        poolMap.put(Integer.MAX_VALUE, new ConcurrentLinkedQueue<CachedBuffer>());

        return poolMap;
    }

    /**
     * Rounds up to a power of two: 1000 gives 1024, 1024 stays 1024, 0 gives 0, and anything above
     * 1 << 30 overflows negative and becomes Integer.MAX_VALUE.
     */
    static
    int normalizeCapacity(int requestedCapacity)
    {
        if (requestedCapacity < 0) {
            return Integer.MAX_VALUE;
        }

        int newCapacity = Integer.highestOneBit(requestedCapacity);

        // multiply by 2 if highestOneBit is less than requested
        newCapacity <<= newCapacity < requestedCapacity ? 1 : 0;

        return newCapacity < 0 ? Integer.MAX_VALUE : newCapacity;
    }

    @Override
    public
    IoBuffer allocate(int requestedCapacity, boolean direct)
    {
        int capacity = normalizeCapacity(requestedCapacity);

        IoBuffer buffer;

        // Oversize buffers are made fresh and not counted in any statistic.
        if (maxCachedBufferSize != 0 && capacity > maxCachedBufferSize) {

            if (direct) {
                buffer = wrap(ByteBuffer.allocateDirect(capacity));
            } else {
                buffer = wrap(ByteBuffer.allocate(capacity));
            }

        } else {

            Queue<CachedBuffer> pool;

            if (direct) {
                pool = directBuffers.get(capacity);
            } else {
                pool = heapBuffers.get(capacity);
            }

            if ((buffer = pool.poll()) != null) {

                // Resets state a previous user may have changed, since the pooled wrapper is
                // handed out again as is.
                buffer.clear();
                buffer.setAutoExpand(false);
                buffer.order(ByteOrder.BIG_ENDIAN);
                reused.addAndGet(capacity);

            } else {

                if (direct) {
                    buffer = wrap(ByteBuffer.allocateDirect(capacity));
                } else {
                    buffer = wrap(ByteBuffer.allocate(capacity));
                }
                allocated.addAndGet(capacity);

            }

        }

        // Capacity may exceed the request, e.g. a request of 1000 gives capacity 1024 with limit
        // 1000.
        buffer.limit(requestedCapacity);

        return buffer;
    }

    @Override
    public
    ByteBuffer allocateNioBuffer(int capacity, boolean direct)
    {
        return allocate(capacity, direct).buf();
    }

    @Override
    public
    IoBuffer wrap(ByteBuffer byteBuffer)
    {
        // Each wrap creates a root wrapper, which free may later return to the pool.
        return new CachedBuffer(byteBuffer);
    }

    @Override
    public
    void dispose()
    {
    }

    /**
     * A root wraps a pooled ByteBuffer directly; a child has a parent and only holds a view of the
     * parent's memory.
     */
    private
    class CachedBuffer
        extends AbstractIoBuffer
    {
        private ByteBuffer buf;

        private CachedBuffer parent;

        /**
         * Count of live children; a root is pooled on free only while it is zero.
         */
        AtomicInteger refcount = new AtomicInteger(0);

        private
        List<StackTraceElement[]> childrenFrom;

        private
        StackTraceElement[] freedFrom;

        protected
        CachedBuffer(ByteBuffer buf)
        {
            // Root buffers are set to big-endian so every pooled buffer starts in the same byte
            // order.
            super(FramePoolIoAllocator.this, buf.capacity());
            this.buf = buf;
            buf.order(ByteOrder.BIG_ENDIAN);
        }

        protected
        CachedBuffer(CachedBuffer parent, ByteBuffer buf)
        {
            super(parent);
            this.parent = parent;
            this.buf = buf;
        }

        @Override
        public
        ByteBuffer buf()
        {
            // Freed wrappers hold null, so any later access fails here instead of touching memory
            // that may be in use again.
            if (buf == null) {
                throw new IllegalStateException("Buffer has been freed already.");
            }
            return buf;
        }

        @Override
        protected
        void buf(ByteBuffer buf)
        {
            // Swaps in the new buffer and passes the old one to free, which may return it to the
            // pool.
            ByteBuffer oldBuf = this.buf;
            this.buf = buf;
            free(oldBuf);
        }

        @Override
        protected
        IoBuffer duplicate0()
        {
            // Raising the refcount keeps the parent's memory out of the pool while this duplicate
            // is alive.
            return new CachedBuffer(this, retain(buf().duplicate()));
        }

        private
        ByteBuffer retain(ByteBuffer buf)
        {
            refcount.incrementAndGet();
            return buf;
        }

        @Override
        protected
        IoBuffer slice0()
        {
            return new CachedBuffer(this, retain(buf().slice()));
        }

        @Override
        protected
        IoBuffer asReadOnlyBuffer0()
        {
            return new CachedBuffer(this, retain(buf().asReadOnlyBuffer()));
        }

        @Override
        public
        byte[] array()
        {
            return buf().array();
        }

        @Override
        public
        int arrayOffset()
        {
            return buf().arrayOffset();
        }

        @Override
        public
        boolean hasArray()
        {
            return buf().hasArray();
        }

        @Override
        public
        void free()
        {
            if (buf != null) {
                log.trace("free {}", buf);
            }
            free(buf);
            buf = null;
        }

        private
        void free(ByteBuffer oldBuf)
        {
            // A child's release lowers the parent's count before the child itself is rejected by
            // the derived check below.
            if (parent != null) {
                parent.refcount.decrementAndGet();
            }

            // Children built with the parent constructor are derived in MINA's AbstractIoBuffer,
            // so only roots ever reach the pool.
            if (oldBuf == null || oldBuf.isReadOnly() || isDerived()) {
                log.debug("cant release buffer {}", this);
                return;
            }

            if (maxCachedBufferSize != 0 && oldBuf.capacity() > maxCachedBufferSize) {
                log.debug("spill: buffer too large {}", this);
                spilled.addAndGet(oldBuf.capacity());
                return;
            }

            // A root freed while children are alive is neither pooled nor counted as spilled.
            if (refcount.get() != 0) {
                log.debug("cant release buffer. child buffers exist {}", this);
                return;
            }

            Queue<CachedBuffer> pool;

            if (oldBuf.isDirect()) {
                pool = directBuffers.get(oldBuf.capacity());
            } else {
                pool = heapBuffers.get(oldBuf.capacity());
            }

            // Happens when a wrapped buffer's capacity is not one of the pool keys.
            if (pool == null) {

                log.warn("cant find pool for {}", this);
                spilled.addAndGet(oldBuf.capacity());

            } else if (maxPoolSize == 0 || pool.size() < maxPoolSize) {

                // A new wrapper goes into the queue so the freed wrapper, which now holds null,
                // cannot reach the pooled memory; offer can still fail on a bounded queue if
                // others filled it after the size check.
                if (pool.offer(new CachedBuffer(oldBuf))) {

                    freed.addAndGet(oldBuf.capacity());

                } else {

                    log.debug("spill: no space in pool {}", this);
                    spilled.addAndGet(oldBuf.capacity());

                }

            } else {
                log.debug("spill: no space in pool {}", this);
                spilled.addAndGet(oldBuf.capacity());
            }
        }

        @Override
        public
        String toString()
        {
            if (buf == null) {
                return "CachedBuffer[released]";
            }

            return super.toString();
        }
    }

    private static final int DEFAULT_MAX_POOL_SIZE = 256;

    private static final int DEFAULT_MAX_CACHED_BUFFER_SIZE = 1024 * 1024;

}
