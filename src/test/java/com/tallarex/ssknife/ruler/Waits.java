/*
 * Polls for up to 10 seconds. Each pass runs pending main-looper work, checks the condition, then
 * sleeps 20 ms so background threads can progress; the test fails if time runs out.
 */
package com.tallarex.ssknife.ruler;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Runs the main looper until work from a background thread has made the condition true. */
final class Waits {
    static void until(BooleanSupplier condition) throws InterruptedException {
        // Uses real time, not the looper's fake clock, because the awaited work runs on real
        // threads.
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }
}
