/*
 * Runs AsyncTasks on a shared thread pool and passes the given params to doInBackground.
 */
package com.ralvaNia.ninjaHeroAttack.util;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class AsyncTaskExecutor {

    private static final int CORE_POOL_SIZE = 5;
    private static final int MAXIMUM_POOL_SIZE = 128;
    /**
     * Idle threads above the 5 core threads exit after one second.
     */
    private static final int KEEP_ALIVE_SECONDS = 1;
    private static final ThreadPoolExecutor EXECUTOR;
    private static final TimeUnit KEEP_ALIVE_UNIT = TimeUnit.SECONDS;
    /**
     * With 5 core threads and a queue of 10, more threads, up to 128, start only when the queue is
     * full. Past that, the executor rejects the task.
     */
    private static final BlockingQueue POOL_QUEUE = new LinkedBlockingQueue(10);
    private static final ThreadFactory THREAD_FACTORY = new DefaultThreadFactory();

    static {
        EXECUTOR = new ThreadPoolExecutor(
                CORE_POOL_SIZE,
                MAXIMUM_POOL_SIZE,
                KEEP_ALIVE_SECONDS,
                KEEP_ALIVE_UNIT,
                POOL_QUEUE,
                THREAD_FACTORY
        );
    }

    @SuppressLint("NewApi")
    public static AsyncTask execute( AsyncTask task, Object... params) {
        // executeOnExecutor doesn't exist before Honeycomb, so AsyncTask's own execute is used
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) {
            //noinspection unchecked
            task.executeOnExecutor(EXECUTOR, params);
        } else {
            task.execute( params );
        }

        return task;
    }
}
