/*
 * Simulates a later launch of the app. The preferences and user database are seeded as an earlier
 * run would leave them, then SplashActivity is started and the test waits for the activity it
 * starts next. It then checks four things: the splash routed to MainActivity, logged in with the
 * stored id, recovered the plain password, and left AppStateManager reporting its data ready.
 */
package com.obdera.chinaacc.ebook.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.obdera.chinaacc.ebook.app.config.AppConstants;
import com.obdera.chinaacc.ebook.app.config.AppPreferences;
import com.obdera.chinaacc.ebook.app.dao.AppStateManager;
import com.obdera.chinaacc.ebook.app.dao.UserDao;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.ui.SplashActivity;
import com.obdera.chinaacc.ebook.shelf.ui.MainActivity;
import com.obdera.frame.crypto.CipherUtil;
import com.obdera.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A later start with a stored account: it logs in online, refreshes the majors and opens the shelf. */
@RunWith(RobolectricTestRunner.class)
public class StoredAccountStartTest {

    @Test
    public void storedAccountLogsInAndOpensMain() throws Exception {
        StubServer.start();
        PageExtra.setLoggedIn(false);
        // what an earlier run left: consent, this version seen, the account with its encrypted password
        AppPreferences prefs = AppPreferences.getInstance();
        // Granting consent and storing the current versionCode lets the splash take the
        // stored-account path rather than a first-run path.
        prefs.setPrivacyAllowed(true);
        prefs.setVersion(RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), 0).versionCode);
        // The password is stored encrypted with the app name as key, and getAccountPsw is later
        // expected to read back the plain value.
        new UserDao(RuntimeEnvironment.getApplication()).addUser("1000001", "zhangsan",
                CipherUtil.encrypt(AppConstants.appName, "123456"));
        // The stored uid must match the id passed to addUser, because it is what selects the
        // stored account.
        prefs.setUid("1000001");

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // awaitNext blocks until the splash starts its next activity, then returns that intent.
        Intent next = AppTests.awaitNext(splash);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(PageExtra.isLoggedIn());
        assertEquals("1000001", PageExtra.getAccountId());
        assertEquals("zhangsan", PageExtra.getAccountPsw());
        assertTrue(new AppStateManager(splash).isDataReady());
    }
}
