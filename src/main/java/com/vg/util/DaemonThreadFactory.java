/*
 * Builds daemon threads named prefix-1, prefix-2 and so on from a shared atomic counter, so
 * executors using it do not keep the JVM alive; the Class overload uses the simple class name as
 * the prefix.
 */
package com.vg.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class DaemonThreadFactory implements ThreadFactory {
    private final String name;
    private final AtomicInteger count = new AtomicInteger();

    private DaemonThreadFactory(String name) {
        this.name = name;
    }

    public static ThreadFactory daemons(String name) {
        return new DaemonThreadFactory(name);
    }

    public static ThreadFactory daemons(Class<?> cls) {
        return daemons(cls.getSimpleName());
    }

    @Override
    public Thread newThread(Runnable r) {
        Thread t = new Thread(r, name + "-" + count.incrementAndGet());
        t.setDaemon(true);
        return t;
    }
}
