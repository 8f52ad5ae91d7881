package com.obdera.chinaacc.ebook.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.jpush.WebActivity;
import com.obdera.chinaacc.ebook.permison.PermissionRequester;
import com.obdera.chinaacc.ebook.permison.PermissionsActivity;
import com.obdera.chinaacc.ebook.permison.callback.PermissionCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/** The in-app web page shows its title and loads its address; a permission request ends in onGranted. */
@RunWith(RobolectricTestRunner.class)
public class WebAndPermissionTest {

    @Test
    public void webPageShowsTitleAndUrl() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class)
                .putExtra("Title", "梦想成真电子书").putExtra("Url", "http://member.ebook.example/agreement/privacy.html");
        WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        assertEquals("梦想成真电子书", ((TextView) web.findViewById(R.id.head_title)).getText().toString());
        assertEquals("http://member.ebook.example/agreement/privacy.html",
                Shadows.shadowOf((android.webkit.WebView) web.findViewById(R.id.web_webview)).getLastLoadedUrl());
    }

    @Test
    public void grantedPermissionReportsGranted() {
        Activity reader = Robolectric.buildActivity(Activity.class).setup().get();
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
        Intent ask = Shadows.shadowOf(reader).getNextStartedActivity();
        assertEquals(PermissionsActivity.class.getName(), ask.getComponent().getClassName());

        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<PermissionsActivity> c = Robolectric.buildActivity(PermissionsActivity.class, ask).setup();
        assertTrue(result[0]);
        assertTrue(!result[1]);
        assertTrue(c.get().isFinishing());
    }
}
