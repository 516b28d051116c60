/*
 * Gives each test class that extends it one StubSite on port 8089, started before its first test
 * and stopped after its last, plus a polling helper that keeps Robolectric's main looper running
 * while answers arrive.
 */
package com.renrilor.anime9;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import stubsite.StubSite;

/** Runs the stub site where BASE_URL points while a test class runs, and waits for answers. */
public abstract class SiteTest {

    private static StubSite site;

    @BeforeClass
    public static void startSite() throws Exception {
        site = StubSite.start(8089);
    }

    @AfterClass
    public static void stopSite() {
        site.stop();
    }

    /** Idles the main looper until the condition holds; answers come from other threads. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 15 seconds; fail throws, so the loop ends there.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // Idling runs main-thread work that worker threads posted, so the condition can
            // change.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }
}
