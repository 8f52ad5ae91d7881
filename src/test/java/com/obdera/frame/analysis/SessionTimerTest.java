/*
 * Tests SessionTimer, the login watchdog BaseApplication holds. Each test logs in through a
 * LoginRequest on the application's request queue, sets the timer's interval to 1000 and starts
 * it. The first test sends a ChangeMidRequest naming this device and then expects the ACTION_KICK
 * broadcast. The second logs in an account the stub holds a warning for, then follows the
 * UserWarningWebActivity that opens until its page closes through the JavaScript interface.
 * waitFor moves the main looper's clock forward, which is what lets the timer's periodic checks
 * run.
 */
package com.obdera.frame.analysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.webkit.WebView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.ui.UserWarningWebActivity;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.frame.net.ChangeMidRequest;
import com.obdera.frame.net.LoginRequest;
import com.obdera.frame.util.DeviceInfo;
import com.obdera.stub.StatsEndpoints;
import com.obdera.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * The login watchdog: after a login it keeps checking; once a login on another device puts this one off
 * line (change of device), it broadcasts the kick action that KickReceiver handles; while the member server
 * has a warning for the account, it opens the warning page, which the user closes.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionTimerTest {

    @Test
    public void deviceChosenElsewhereGetsKickBroadcast() throws Exception {
        StubServer server = StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        final List<ContentValues> answers = new ArrayList<>();
        BaseApplication.getInstance().addToRequestQueue(new LoginRequest(app, "zhangsan", "123456",
                error -> answers.add(new ContentValues()), answers::add));
        waitFor(() -> answers.size() == 1);
        assertEquals("0", answers.get(0).getAsString("code"));

        SessionTimer timer = BaseApplication.getInstance().getSessionTimer();
        timer.setInterval(1000);
        timer.start();
        // Counting from the checkLogin requests already received, two more show that the checks
        // repeat; no kick yet shows that an ordinary check broadcasts nothing.
        final int checks = StatsEndpoints.received(server, "checkLogin").size();
        waitFor(() -> StatsEndpoints.received(server, "checkLogin").size() >= checks + 2);
        assertEquals(0, kicks(app).size());

        // another device of the same account, at its device limit, chooses this device to go off line
        BaseApplication.getInstance().addToRequestQueue(new ChangeMidRequest(app, answers.get(0).getAsString("uid"),
                DeviceInfo.getDeviceId(app), error -> answers.add(new ContentValues()), answers::add));
        waitFor(() -> !kicks(app).isEmpty());
        Intent kick = kicks(app).get(0);
        // The extra key is spelled pakagename, and the test reads it exactly so.
        assertEquals(app.getPackageName(), kick.getStringExtra("pakagename"));
        assertEquals("您的账号已在其他设备登录，您已被迫下线", kick.getStringExtra("WatchDog_message"));
    }

    @Test
    public void warnedAccountSeesWarningPageAndClosesIt() throws Exception {
        StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        final List<ContentValues> answers = new ArrayList<>();
        BaseApplication.getInstance().addToRequestQueue(new LoginRequest(app, "wangwu", "123456",
                error -> answers.add(new ContentValues()), answers::add));
        waitFor(() -> answers.size() == 1);
        SessionTimer timer = BaseApplication.getInstance().getSessionTimer();
        timer.setInterval(1000);
        timer.start();
        final Intent[] opened = new Intent[1];
        // The assignment in the predicate keeps the intent, because the shadow hands each recorded
        // start out only once.
        waitFor(() -> (opened[0] = Shadows.shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(UserWarningWebActivity.class.getName(), opened[0].getComponent().getClassName());

        UserWarningWebActivity page = Robolectric.buildActivity(UserWarningWebActivity.class, opened[0]).setup().get();
        WebView web = page.findViewById(R.id.exam_web_webview);
        String html;
        // The loaded URL is opened directly to read the page the WebView was given; the \A
        // delimiter makes the whole stream one token.
        try (Scanner in = new Scanner(new URL(Shadows.shadowOf(web).getLastLoadedUrl()).openStream(), "UTF-8")) {
            html = in.useDelimiter("\\A").next();
        }
        assertTrue(html, html.contains("wangwu：您的账号存在多人共用的情况，请勿将账号转借他人"));
        assertTrue(html.contains("exam.close()"));
        // the page's button calls exam.close()
        Object exam = Shadows.shadowOf(web).getJavascriptInterface("exam");
        // The interface object is reached by reflection, and setAccessible lets the call through
        // even when its class is not public.
        Method close = exam.getClass().getMethod("close");
        close.setAccessible(true);
        close.invoke(exam);
        // Runs any work close posted before checking that the page is finishing.
        ShadowLooper.idleMainLooper();
        assertTrue(page.isFinishing());
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        // Up to 200 rounds of sleeping 25 ms and moving the looper clock 100 ms, about 20 seconds
        // of looper time; unlike ShopTests.await it never fails itself, leaving the caller's
        // assertions to report a timeout.
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    private static List<Intent> kicks(Application app) {
        List<Intent> out = new ArrayList<>();
        for (Intent i : Shadows.shadowOf(app).getBroadcastIntents()) {
            // Only ACTION_KICK broadcasts count; any other broadcast the app sends is ignored.
            if (SessionTimer.ACTION_KICK.equals(i.getAction())) out.add(i);
        }
        return out;
    }
}
