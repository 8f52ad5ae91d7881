/*
 * Polling helpers for the Robolectric tests. await advances the main looper until a condition
 * holds, awaitNext builds on it to catch the next screen started, and open creates that screen's
 * activity.
 */
package com.obdera.chinaacc.ebook.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** What the start-up and account tests share: waiting on the stub server and the next screen. */
final class AppTests {

    static void await(BooleanSupplier done) throws InterruptedException {
        // Runs at most 500 rounds, each idling 100 ms of looper time and sleeping 10 ms of real
        // time. A last check then fails the test with "timed out".
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Waits until the activity starts another one and returns that intent. */
    static Intent awaitNext(Activity a) throws InterruptedException {
        // A one-element array carries the intent out of the lambda, which can capture only
        // effectively final variables. A start for a result is preferred over a plain start.
        final Intent[] next = new Intent[1];
        await(() -> {
            ShadowActivity.IntentForResult forResult = Shadows.shadowOf(a).getNextStartedActivityForResult();
            next[0] = forResult != null ? forResult.intent : Shadows.shadowOf(a).getNextStartedActivity();
            return next[0] != null;
        });
        return next[0];
    }

    /** Opens the screen the intent names, as the system would. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(Intent intent) throws Exception {
        assertNotNull(intent);
        Class<T> c = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(c, intent).setup().get();
    }
}
