/*
 * Thread factory that names each thread as the prefix plus a counter starting at 1, so a prefix of
 * w- gives w-1, w-2, and it sets daemon status as configured.
 */
package com.selmeto.async.content;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 按前缀加序号命名线程
 *
 */
public class NameThreadFactory implements ThreadFactory {

    /**
     * The atomic counter keeps numbers unique across concurrent calls.
     */
    private final AtomicInteger threadNumber = new AtomicInteger(1);

    private final String prefix;

    private final boolean daemon;

    public NameThreadFactory(String prefix, boolean daemon) {
        this.prefix = prefix;
        this.daemon = daemon;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, prefix + threadNumber.getAndIncrement());
        thread.setDaemon(daemon);
        return thread;
    }
}
