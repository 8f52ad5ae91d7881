/*
 * Two independent checks. The first taps the privacy link on the login screen and opens the
 * WebActivity it starts. It then verifies the title text, the address given to the WebView, and
 * that this address answers HTTP 200 through the stub server. The second requests a storage
 * permission through PermissionRequester, which starts PermissionsActivity. After the permission
 * is granted on the shadow application and that activity is created, the callback must have seen
 * only onGranted and the activity must be finishing.
 */
package com.obdera.chinaacc.ebook.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.ui.LoginActivity;
import com.obdera.chinaacc.ebook.jpush.WebActivity;
import com.obdera.chinaacc.ebook.permison.PermissionRequester;
import com.obdera.chinaacc.ebook.permison.PermissionsActivity;
import com.obdera.chinaacc.ebook.permison.callback.PermissionCallback;
import com.obdera.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.net.HttpURLConnection;
import java.net.URL;

/** The in-app web page opened from the login screen shows its title and loads its address, which is served; a permission request ends in onGranted. */
@RunWith(RobolectricTestRunner.class)
public class WebAndPermissionTest {

    @Test
    public void webPageShowsTitleAndUrl() throws Exception {
        StubServer.start();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.tv_ys).performClick();
        // The login screen only records the intent it started, so AppTests.open builds the
        // WebActivity from that intent.
        WebActivity web = AppTests.open(Shadows.shadowOf(login).getNextStartedActivity());
        assertEquals("梦想成真电子书", ((TextView) web.findViewById(R.id.head_title)).getText().toString());
        // The shadow WebView records the address given to it without fetching it, which is why the
        // address is fetched separately below.
        String url = Shadows.shadowOf((android.webkit.WebView) web.findViewById(R.id.web_webview)).getLastLoadedUrl();
        assertEquals("http://member.ebook.example/agreement/privacy.html", url);
        // the page is served (through the stub server, as the device's WebView would load it)
        assertEquals(200, ((HttpURLConnection) new URL(url).openConnection()).getResponseCode());
    }

    @Test
    public void grantedPermissionReportsGranted() {
        Activity reader = Robolectric.buildActivity(Activity.class).setup().get();
        // Slot 0 is set by onGranted and slot 1 by onDenied; an array is used because the
        // anonymous class can only capture effectively final locals.
        final boolean[] result = new boolean[2];
        PermissionCallback callback = new PermissionCallback() {
            @Override
            public void onGranted() {
                result[0] = true;
            }

            @Override
            public void onDenied() {
                result[1] = true;
            }
        };
        PermissionRequester.request(reader, callback, "存储权限", "需要存储权限来保存图书",
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The permission is not yet granted at this point, so the request is expected to go
        // through PermissionsActivity instead of calling back at once.
        Intent ask = Shadows.shadowOf(reader).getNextStartedActivity();
        assertEquals(PermissionsActivity.class.getName(), ask.getComponent().getClassName());

        // The permission is granted before the activity is built, so its check during setup
        // already finds it granted.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<PermissionsActivity> c = Robolectric.buildActivity(PermissionsActivity.class, ask).setup();
        // The flags are read right after setup returns, so the callback must have run while the
        // activity was being created, not later.
        assertTrue(result[0]);
        assertTrue(!result[1]);
        assertTrue(c.get().isFinishing());
    }
}
