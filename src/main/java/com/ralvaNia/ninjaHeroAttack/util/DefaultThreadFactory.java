/*
 * Names pool threads "AsyncTask #1", "AsyncTask #2" and so on. The atomic counter keeps the
 * numbers unique when threads are created at the same time.
 */
package com.ralvaNia.ninjaHeroAttack.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

final class DefaultThreadFactory implements ThreadFactory {

    private final AtomicInteger threadCount = new AtomicInteger(1);

    DefaultThreadFactory() {
    }

    public final Thread newThread(Runnable runnable) {
        return new Thread(runnable, "AsyncTask #" + this.threadCount.getAndIncrement());
    }
}
