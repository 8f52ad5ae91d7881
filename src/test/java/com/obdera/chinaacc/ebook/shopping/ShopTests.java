/*
 * Helpers the shop tests share. login runs first in each test: it starts the stub server and sets
 * the logged-in account to UID, the id the tests also use with ShopEndpoints. await polls a
 * condition while running the main looper, and next takes the last screen an activity started.
 */
package com.obdera.chinaacc.ebook.shopping;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.stub.StubServer;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

/** What the shop tests share: waiting on the stub server, a logged-in user, the next screen. */
final class ShopTests {

    static final String UID = "1000001";

    static void await(BooleanSupplier done) throws InterruptedException {
        boolean ok = false;
        // Up to 2000 rounds of idling the main looper and sleeping 10 ms, about 20 seconds; the
        // assignment in the loop condition keeps the last result for the assertion.
        for (int i = 0; i < 2000 && !(ok = done.getAsBoolean()); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue("timed out", ok);
    }

    /** Starts the stub server and marks the user logged in, as LoginActivity does. */
    static void login() throws Exception {
        StubServer.start();
        PageExtra.setAccountId(UID);
        PageExtra.setAccountName("sid-" + UID);
        PageExtra.setLoggedIn(true);
    }

    static Intent next(Activity a) {
        // The shadow hands each recorded start out once, so a second call does not return the same
        // intent.
        return Shadows.shadowOf(a).getNextStartedActivity();
    }
}
