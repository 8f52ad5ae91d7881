/*
 * Builds AboutActivity under Robolectric and checks its version and about texts. It then checks
 * that the proxy-play preference starts true and turns false, with a toast, after exactly six logo
 * clicks, and that the call item starts an ACTION_CALL intent.
 */
package com.obdera.chinaacc.ebook.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.config.AppPreferences;
import com.obdera.chinaacc.ebook.app.ui.AboutActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

/** About: the version, the about text, six quick logo taps turn proxy play off, the call button dials. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    @Test
    public void aboutShowsVersionTextHiddenSwitchAndCalls() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("版本：3.3.0", ((TextView) about.findViewById(R.id.version_info)).getText().toString());
        assertTrue(((TextView) about.findViewById(R.id.about_text)).getText().toString().startsWith("梦想成真电子书"));

        // Proxy play must be on before the taps, so the later false can come only from them.
        assertTrue(AppPreferences.getProxyPlay());
        for (int i = 0; i < 6; i++) {
            about.findViewById(R.id.iv_logo).performClick();
        }
        assertFalse(AppPreferences.getProxyPlay());
        assertEquals("已开启隐藏功能", ShadowToast.getTextOfLatestToast());

        about.findViewById(R.id.ll_call_company).performClick();
        // Robolectric records the started intent instead of dialing, so its action and number can
        // be read back.
        Intent call = Shadows.shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:4008100120", call.getDataString());
    }
}
