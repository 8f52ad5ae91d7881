/*
 * Polls a condition for at most about four seconds, each round letting the main looper's clock
 * advance ten milliseconds and then sleeping ten real milliseconds.
 */
package com.obdera.chinaacc.ebook.scan;

import static org.junit.Assert.assertTrue;

import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Runs the main looper (its clock going on) until the stub server's answers have been delivered and the condition holds. */
public class Await {

    public static void await(BooleanSupplier done) throws InterruptedException {
        // 400 rounds of 10 ms each, and the loop stops as soon as the condition holds.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        // The condition is checked once more after the loop, so one met on the last round still
        // passes.
        assertTrue("timed out", done.getAsBoolean());
    }
}
