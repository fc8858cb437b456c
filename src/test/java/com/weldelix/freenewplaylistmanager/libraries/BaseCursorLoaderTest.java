/*
 * Checks the caching behaviour of BaseCursorLoader with a counting subclass whose loadInBackground
 * returns the call number. After a stop and restart, the kept result is delivered again without a
 * second load. A content change then starts a new load whose result is delivered third.
 */
package com.weldelix.freenewplaylistmanager.libraries;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class BaseCursorLoaderTest {

    @Test
    public void aRestartGivesTheKeptResultAndAContentChangeLoadsAgain() throws Exception {
        AtomicInteger loads = new AtomicInteger();
        // The counter makes every load return a different string, so the delivered list shows
        // whether a result was reused or loaded again.
        BaseCursorLoader<String> loader = new BaseCursorLoader<String>(RuntimeEnvironment.getApplication()) {
            @Override
            public String loadInBackground() {
                return "load " + loads.incrementAndGet();
            }
        };
        List<String> delivered = new ArrayList<>();
        // Every delivery, whether fresh or repeated, is appended here in order.
        loader.registerListener(0, (l, data) -> delivered.add(data));

        loader.startLoading();
        // The load runs off the main thread, so the loop sleeps and drains the main looper for at
        // most 100 rounds of 20 ms until the first result arrives.
        for (int i = 0; i < 100 && delivered.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        loader.stopLoading();
        // Restarting delivers the kept result immediately, which is why no waiting is needed
        // before the assertions.
        loader.startLoading();
        assertEquals(List.of("load 1", "load 1"), delivered);
        // One load across two deliveries proves the restart reused the cached value.
        assertEquals(1, loads.get());

        // A change while the loader is started forces a new background load.
        loader.onContentChanged();
        for (int i = 0; i < 100 && delivered.size() < 3; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The third delivery is the fresh load, numbered 2.
        assertEquals("load 2", delivered.get(2));
    }
}
