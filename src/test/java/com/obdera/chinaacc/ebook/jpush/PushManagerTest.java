/*
 * Tests how push follows the account and what a pushed message changes on screen. Logging in
 * through LoginActivity against the stub server must resume JPush, set the alias and add tags for
 * the user's books. A message pushed with MsgActivityTest.push must show an unread count in
 * NewSettingAct and a dot in the main screen's side menu. The assertions read JPushInterface's
 * fields and state directly.
 */
package com.obdera.chinaacc.ebook.jpush;

import static com.obdera.chinaacc.ebook.scan.Await.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.ui.LoginActivity;
import com.obdera.chinaacc.ebook.shelf.ui.BookShelfLeftFragment;
import com.obdera.chinaacc.ebook.shelf.ui.MainActivity;
import com.obdera.chinaacc.ebook.shelf.ui.NewSettingAct;
import com.obdera.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.support.v4.app.Fragment;

import cn.jpush.android.api.JPushInterface;

/** Push on with login and the user's tags after the shelf sync; the unread count in settings and the side menu's dot. */
@RunWith(RobolectricTestRunner.class)
public class PushManagerTest {

    @Test
    public void loginResumesPushAndSetsTags() throws Exception {
        StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        // Starting logged out with push stopped means a resumed push, alias and tags can only come
        // from the login below.
        PageExtra.setLoggedIn(false);
        JPushInterface.stopPush(app);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.userNameEditText)).setText("zhangsan");
        ((EditText) login.findViewById(R.id.userPswEditText)).setText("123456");
        login.findViewById(R.id.login_btn).performClick();
        // Tags are set after the shelf sync, so polling until they appear means login and push
        // setup have both finished.
        await(() -> JPushInterface.tags != null);
        assertTrue(!JPushInterface.isPushStopped(app));
        assertEquals("1000001", JPushInterface.alias);
        // Tags for the user's books begin with "book"; the tag list itself is the failure message.
        assertTrue(JPushInterface.tags.toString(), JPushInterface.tags.stream().anyMatch(t -> t.startsWith("book")));
    }

    @Test
    public void unreadCountInSettingsAndSideMenu() throws Exception {
        StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        // The account is put straight into PageExtra instead of logging in, so both screens start
        // as a logged-in user with no messages.
        PageExtra.setAccountId("1000001");
        PageExtra.setAccountPsw("zhangsan");
        PageExtra.setLoggedIn(true);
        NewSettingAct settings = Robolectric.buildActivity(NewSettingAct.class).setup().get();
        TextView count = settings.findViewById(R.id.msg_count);
        assertEquals(View.GONE, count.getVisibility());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        BookShelfLeftFragment menu = null;
        // The side menu is found among the main screen's fragments by type; menu stays null if
        // none matches.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof BookShelfLeftFragment) menu = (BookShelfLeftFragment) f;
        }
        View dot = menu.getView().findViewById(R.id.setting_has_msg);
        assertEquals(View.GONE, dot.getVisibility());

        MsgActivityTest.push(app, "m9", "勘误通知", "{}");
        // Both views change only after the broadcast is handled, so they are polled together; one
        // unread message is then shown as "1".
        await(() -> count.getVisibility() == View.VISIBLE && dot.getVisibility() == View.VISIBLE);
        assertEquals("1", count.getText().toString());
    }
}
