/*
 * Checks that the application starts AppService and that the service's uploads reach the stub. A
 * five-minute stay on AboutActivity, timed on Robolectric's system clock, is stored as 300 seconds
 * of use time when the screen stops. Creating the service must then upload that value and clear
 * it, send a checkSign request and send a batch of base info whose content carries the same
 * runtime.
 */
package com.obdera.frame.analysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Intent;

import com.obdera.chinaacc.ebook.app.ui.AboutActivity;
import com.obdera.frame.net.UserPrefs;
import com.obdera.stub.StatsEndpoints;
import com.obdera.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;
import java.util.Map;

/**
 * The application starts AppService, whose statistics uploads reach the stub: the sign check, the phone
 * and app-run record, and the use time recorded when the app last left the foreground (cleared after the
 * upload).
 */
@RunWith(RobolectricTestRunner.class)
public class AppServiceTest {

    @Test
    public void uploadsRun() throws Exception {
        StubServer server = StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        // The application only records the service start, so the test builds the service itself
        // below from this same intent.
        Intent started = Shadows.shadowOf(app).getNextStartedService();
        assertEquals(AppService.class.getName(), started.getComponent().getClassName());

        // a user spends five minutes on a screen, then leaves the app
        ActivityController<AboutActivity> screen = Robolectric.buildActivity(AboutActivity.class).setup();
        // Advances Robolectric's system clock, not real time, so the stay measures exactly 300
        // seconds.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
        screen.pause().stop();
        assertEquals(300, UserPrefs.getUseTime());
        Robolectric.buildService(AppService.class, started).create();
        // Polls up to 200 times at 25 ms, about five seconds, until the upload has cleared the
        // stored use time.
        for (int i = 0; i < 200 && UserPrefs.getUseTime() != 0; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(0, UserPrefs.getUseTime());
        List<Map<String, String>> useTime = StatsEndpoints.received(server, "uploadUseTime");
        // The last entry is read because the stub may hold earlier uploads; the newest must carry
        // 300.
        assertEquals("300", useTime.get(useTime.size() - 1).get("totaltime"));
        for (int i = 0; i < 200 && StatsEndpoints.received(server, "checkSign").isEmpty(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertFalse(StatsEndpoints.received(server, "checkSign").isEmpty());
        List<Map<String, String>> phone = StatsEndpoints.received(server, "batchUploadBaseInfo");
        assertFalse(phone.isEmpty());
        // content is JSON text, so a substring check finds the runtime field.
        assertEquals(true, phone.get(phone.size() - 1).get("content").contains("\"runtime\":\"300\""));
    }
}
