/*
 * Checks that AsyncTaskExecutor.execute returns the same task, passes both params through and runs
 * doInBackground off the main looper.
 */
package com.ralvaNia.ninjaHeroAttack.util;

import android.os.AsyncTask;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class AsyncTaskExecutorTest {

    @Test
    public void executeRunsTheTaskWithItsParamsOffTheMainThread() throws Exception {
        final AsyncTask<Object, Void, String> task = new AsyncTask<Object, Void, String>() {
            @Override
            protected String doInBackground(Object... params) {
                // Gives "pool" or "main" plus the params, so a background run with "a", "b" gives
                // "poolab".
                return (Looper.myLooper() == Looper.getMainLooper() ? "main" : "pool") + params[0] + params[1];
            }
        };
        assertSame(task, AsyncTaskExecutor.execute(task, "a", "b"));
        // get blocks until the background work is done and throws TimeoutException after 5 s.
        assertEquals("poolab", task.get(5, TimeUnit.SECONDS));
    }
}
