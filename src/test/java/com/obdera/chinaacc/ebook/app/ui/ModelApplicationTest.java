/*
 * Checks what ModelApplication sets up when Robolectric creates it from the manifest: the config
 * properties, the shared context, preference storage, the per-api cache timer and the storage
 * folders named in the config. The second test checks that exactly one ConnectionChangeReceiver is
 * registered in code. It also checks that one connectivity broadcast, with a user logged in, leads
 * to exactly one more checkLogin call at the stub server.
 */
package com.obdera.chinaacc.ebook.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.os.Environment;

import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.receiver.ConnectionChangeReceiver;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.frame.net.ApiCache;
import com.obdera.frame.net.AppConfig;
import com.obdera.frame.net.AppPrefs;
import com.obdera.frame.net.UserPrefs;
import com.obdera.stub.StatsEndpoints;
import com.obdera.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

/** The application's start-up, as the manifest starts it, sets up what its own config names. */
@RunWith(RobolectricTestRunner.class)
public class ModelApplicationTest {

    @Test
    public void startUpReadsConfigAndPreparesStorage() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof ModelApplication);
        Properties props = AppConfig.getInstance().getProperties();
        assertEquals("@med66.example", props.getProperty("domain"));
        // Both static getters resolve to the same application context.
        assertEquals(BaseApplication.getInstance().getApplicationContext(), ModelApplication.getContext().getApplicationContext());

        AppPrefs.getInstance().putString("probe", "kept");
        assertEquals("kept", AppPrefs.getInstance().getString("probe", null));
        // isCacheValid says whether the api is due to be called again
        ApiCache.updateCacheTime("/probe");
        // Right after updateCacheTime the interval of 5 has not passed, so the call is not due; an
        // api that was never called has no stored time and is due at once.
        assertFalse(ApiCache.isCacheValid(5, "/probe"));
        assertTrue(ApiCache.isCacheValid(5, "/never-called"));

        // the folders are made on the external storage when it is mounted
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ((ModelApplication) RuntimeEnvironment.getApplication()).createStorageDirs();
        File root = Environment.getExternalStorageDirectory();
        // Each folder path is read from the config's properties and resolved against the external
        // storage root, so the check follows whatever paths the config names.
        for (String key : new String[]{"dbpath", "downloadpath", "imagepath", "bookpath", "trypath", "hidepath"}) {
            assertTrue(key, new File(root, props.getProperty(key)).isDirectory());
        }
    }

    @Test
    public void networkBackRestartsWatchdogOfLoggedInUser() throws Exception {
        StubServer server = StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        // as on Android 7.0+ (the app targets 28): receivers the manifest declares get no CONNECTIVITY_ACTION
        for (ResolveInfo declared : app.getPackageManager().queryBroadcastReceivers(change, 0)) {
            // Receivers declared in the manifest are matched to registered instances by class name
            // and unregistered, which leaves only those registered in code.
            for (BroadcastReceiver r : Shadows.shadowOf(app).getReceiversForIntent(change)) {
                if (r.getClass().getName().equals(declared.activityInfo.name)) app.unregisterReceiver(r);
            }
        }
        int registered = 0;
        for (BroadcastReceiver r : Shadows.shadowOf(app).getReceiversForIntent(change)) {
            if (r instanceof ConnectionChangeReceiver) registered++;
        }
        // Exactly one registration is required, because a second one would start a second check
        // per broadcast and break the count below.
        assertEquals(1, registered);

        UserPrefs.setUid("1000001");
        PageExtra.setLoggedIn(true);
        // The count before the broadcast is the baseline, since earlier work may already have
        // called checkLogin.
        int checks = StatsEndpoints.received(server, "checkLogin").size();
        app.sendBroadcast(change);
        // Idling two minutes of looper time lets any delayed restart posted by the receiver run.
        ShadowLooper.idleMainLooper(2, TimeUnit.MINUTES);
        // The request completes off the main thread, so this polls up to 200 times, 25 ms apart
        // (about 5 s), idling the looper between tries.
        for (int i = 0; i < 200 && StatsEndpoints.received(server, "checkLogin").size() == checks; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        // Exactly one more call is expected: one broadcast leads to one check.
        assertEquals(checks + 1, StatsEndpoints.received(server, "checkLogin").size());
    }
}
