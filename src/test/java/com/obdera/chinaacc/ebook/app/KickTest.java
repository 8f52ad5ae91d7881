/*
 * Two tests of the kick broadcast. The first sends SessionTimer.ACTION_KICK to a logged-in screen
 * and checks that the message dialog shows the broadcast text and closes on its button. The second
 * logs in through the stub server, logs out and clears the account's devices on the server. It
 * then runs the looper past two minutes of timed work and checks that no kick broadcast was ever
 * sent.
 */
package com.obdera.chinaacc.ebook.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.ui.AboutActivity;
import com.obdera.chinaacc.ebook.app.ui.LoginActivity;
import com.obdera.chinaacc.ebook.shelf.ShelfTests;
import com.obdera.frame.analysis.SessionTimer;
import com.obdera.stub.FrameEndpoints;
import com.obdera.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;
import java.util.concurrent.TimeUnit;

/** The watchdog's kick broadcast shows the "logged in elsewhere" dialog over the open screen; none after 退出登录. */
@RunWith(RobolectricTestRunner.class)
public class KickTest {

    @Test
    public void kickBroadcastShowsMessageDialog() {
        PageExtra.setAccountId("1000001");
        PageExtra.setLoggedIn(true);
        AboutActivity screen = Robolectric.buildActivity(AboutActivity.class).setup().get();

        // The extras carry the package name under the key exactly as spelled here, along with the
        // text the dialog must show.
        Intent kick = new Intent(SessionTimer.ACTION_KICK).setPackage(screen.getPackageName())
                .putExtra("pakagename", screen.getPackageName())
                .putExtra("WatchDog_message", "您的账号已在其他设备登录，您已被迫下线");
        screen.sendBroadcast(kick);
        // Idling the main looper delivers the broadcast and lets the receiver show its dialog.
        ShadowLooper.idleMainLooper();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("您的账号已在其他设备登录，您已被迫下线",
                ((TextView) dialog.findViewById(R.id.message_dialog_message)).getText().toString());
        dialog.findViewById(R.id.message_dialog_button).performClick();
        assertTrue(!dialog.isShowing());
    }

    @Test
    public void noKickForAccountLoggedOut() throws Exception {
        StubServer server = StubServer.start();
        PageExtra.setLoggedIn(false);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.userNameEditText)).setText("zhangsan");
        ((EditText) login.findViewById(R.id.userPswEditText)).setText("123456");
        login.findViewById(R.id.login_btn).performClick();
        AppTests.await(login::isFinishing);

        // 设置 → 退出登录 → 确定; later a login elsewhere takes this device off zhangsan's account
        ShelfTests.logout();
        @SuppressWarnings("unchecked")
        Map<String, FrameEndpoints.User> users = (Map<String, FrameEndpoints.User>) server.state.get("frame.users");
        // Clears the devices the stub server holds for zhangsan, which is the change a login
        // elsewhere would make.
        users.get("zhangsan").devices.clear();
        // Two minutes of main-looper time run any timed work posted within that span. The twenty
        // short sleeps with idles that follow let work finishing on other threads post back.
        ShadowLooper.idleMainLooper(2, TimeUnit.MINUTES);
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        // Every broadcast the application sent during the test is checked, so a kick at any point
        // fails it.
        for (Intent i : Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            assertTrue(!SessionTimer.ACTION_KICK.equals(i.getAction()));
        }
    }
}
