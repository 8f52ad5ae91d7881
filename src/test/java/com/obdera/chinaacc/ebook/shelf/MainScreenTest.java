/*
 * Robolectric tests that drive the main activity through the ShelfTests helpers. One test walks
 * the side menu's 已购图书 row first logged out and then logged in, sends a new intent back to tab 1,
 * and checks the Back key's exit dialog. The other recreates the activity and counts the visible
 * content fragments. Both tests call ShelfTests.login() and then ShelfTests.main(). Later steps go
 * through the shared ShelfTests.controller, so newIntent and recreate act on the same activity the
 * assertions read.
 */
package com.obdera.chinaacc.ebook.shelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.ui.AlreadyBuyBooksActivity;
import com.obdera.chinaacc.ebook.app.ui.LoginActivity;
import com.obdera.chinaacc.ebook.shelf.ui.MainActivity;
import com.obdera.frame.net.UserPrefs;
import com.obdera.frame.util.DeviceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/** 主页面: the side menu opens and closes, its rows switch tabs (login first), back asks to exit. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void sideMenuTabsAndBack() throws Exception {
        ShelfTests.login();
        // The flag is cleared after ShelfTests.login(), so the first click below takes the
        // logged-out path. It is set back to true before the second click.
        PageExtra.setLoggedIn(false);
        MainActivity a = ShelfTests.main();
        ShelfTests.shelf(a);
        assertEquals(1, a.getCurrentTab());
        TextView user = a.findViewById(R.id.setting_user_info);
        // The test waits here instead of asserting at once, because the label may not be filled
        // yet when the activity is returned.
        ShelfTests.await(() -> "点击登录".equals(user.getText().toString()));

        // logged out, 已购图书 goes to the login screen with the tab to come back to
        a.findViewById(R.id.setting_my_book).performClick();
        Intent login = Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The extra carries tab 4, the tab the login screen is to return to. 0 is only the default
        // for a missing extra, so a missing extra fails this check.
        assertEquals(4, login.getIntExtra("target_name", 0));

        // logged in, the same row opens the tab and closes the open menu
        PageExtra.setLoggedIn(true);
        // The menu is opened first so that the later assertFalse can prove the click closed it.
        a.getSlidingMenu().showMenu();
        assertTrue(a.getSlidingMenu().isMenuShowing());
        a.findViewById(R.id.setting_my_book).performClick();
        ShelfTests.await(() -> ShelfTests.fragment(a, AlreadyBuyBooksActivity.class) != null);
        assertEquals(4, a.getCurrentTab());
        assertFalse(a.getSlidingMenu().isMenuShowing());
        assertTrue(a.findViewById(R.id.setting_my_book).isSelected());

        // back to the shelf through a new intent, then Back asks before leaving
        Intent toShelf = new Intent(a, MainActivity.class).putExtra("target_name", 1);
        // The intent is delivered through the same controller, so the existing activity a must
        // switch back to tab 1.
        ShelfTests.controller.newIntent(toShelf);
        assertEquals(1, a.getCurrentTab());
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("您真的要退出吗?", Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // four minutes later 确定 ends the run: its use time is stored for the next start's upload
        ShadowSystemClock.advanceBy(Duration.ofMinutes(4));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets work posted by the positive button run before the stored
        // values are read.
        ShadowLooper.idleMainLooper();
        assertTrue(UserPrefs.getUseTime() >= 240);
        // The run record is the app key, then "#", then the same use time as
        // UserPrefs.getUseTime(). For example, exactly four minutes gives key#240.
        assertEquals(DeviceInfo.getAppKey(a) + "#" + UserPrefs.getUseTime(), UserPrefs.getAppRun());
    }

    @Test
    public void recreatedMainShowsOneShelf() throws Exception {
        ShelfTests.login();
        MainActivity a = ShelfTests.main();
        ShelfTests.shelf(a);
        // Switching to tab 4 adds a second page to the content container, which is the case where
        // recreation could restore more than one visible page.
        a.onNavigate(4);
        ShelfTests.await(() -> ShelfTests.fragment(a, AlreadyBuyBooksActivity.class) != null);
        // turned: the system builds the main screen again from its saved state
        MainActivity b = ShelfTests.controller.recreate().get();
        ShelfTests.shelf(b);
        // Only fragments in R.id.content that are not hidden are counted. Exactly one must remain,
        // so restored pages and newly added pages must not both show.
        int shown = 0;
        for (android.support.v4.app.Fragment f : b.getSupportFragmentManager().getFragments()) {
            if (f.getId() == R.id.content && !f.isHidden()) shown++;
        }
        assertEquals(1, shown);
    }
}
