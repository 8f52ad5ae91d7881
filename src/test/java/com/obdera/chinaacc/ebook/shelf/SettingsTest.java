/*
 * Robolectric tests for NewSettingAct and the side menu's avatar. The settings test flips the
 * mistake-collection and debug switches, opens 关于, and checks that 退出登录 raises its confirm dialog.
 * The avatar tests pass a one-colour 200×200 bitmap to BookShelfLeftFragment.onActivityResult as a
 * crop result and wait for the stub server to record the upload. They then compare the centre
 * pixel of the shown image before and after logout.
 */
package com.obdera.chinaacc.ebook.shelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.config.AppPreferences;
import com.obdera.chinaacc.ebook.app.ui.AboutActivity;
import com.obdera.chinaacc.ebook.shelf.ui.BookShelfLeftFragment;
import com.obdera.chinaacc.ebook.shelf.ui.NewSettingAct;
import com.obdera.frame.log.LogHelper;
import com.obdera.stub.ShelfEndpoints;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** 设置 (switches, about, logout confirm) and the side menu's avatar: crop result → upload → set as avatar. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void settingsSwitchesAndLogout() throws Exception {
        ShelfTests.login();
        // The preference is forced to false so that a single click proves it turns true.
        AppPreferences.getInstance().setAutoCollectMistake(false);
        NewSettingAct s = Robolectric.buildActivity(NewSettingAct.class).setup().get();
        s.findViewById(R.id.is_auto_collect_misq_rl).performClick();
        assertEquals(true, AppPreferences.getInstance().isAutoCollectMistake());

        // The current debug flag is read first, because the click toggles it whatever its starting
        // value.
        boolean debug = LogHelper.enabled;
        s.findViewById(R.id.tv_open_debug).performClick();
        assertEquals(!debug, LogHelper.enabled);

        s.findViewById(R.id.about_app_rl).performClick();
        Intent about = Shadows.shadowOf(s).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());

        assertEquals("退出登录", ((TextView) s.findViewById(R.id.login_state)).getText().toString());
        s.findViewById(R.id.login_state).performClick();
        // Only the dialog's appearance is checked here. Confirming it is exercised in
        // ShelfMenuTest.settingsItems.
        ShelfTests.await(() -> s.getSupportFragmentManager().findFragmentByTag("cancelLoginDialog") != null);
    }

    @Test
    public void avatarUpload() throws Exception {
        uploadAvatar(0xFF336699);
        // The test first waits for the stub to hold an avatar for the account, then for the stored
        // image URL to match it, so the final check does not run too early.
        ShelfTests.await(() -> ShelfEndpoints.userAvatars.containsKey(ShelfTests.UID));
        ShelfTests.await(() -> ShelfEndpoints.userAvatars.get(ShelfTests.UID)
                .equals(AppPreferences.getInstance().getImageUrl(ShelfTests.UID)));
        assertNotNull(ShelfEndpoints.userAvatars.get(ShelfTests.UID));
    }

    /** 设置 → 退出登录: the side menu drops the account's avatar with its name, so the next account does not get it. */
    @Test
    public void avatarLeavesWithTheAccount() throws Exception {
        BookShelfLeftFragment menu = uploadAvatar(Color.BLUE);
        ImageView photo = menu.getView().findViewById(R.id.user_photo);
        TextView name = menu.getView().findViewById(R.id.setting_user_info);
        // Sampling the centre of a one-colour image tells which image is shown without comparing
        // whole bitmaps.
        ShelfTests.await(() -> centre(photo) == Color.BLUE); // uploaded and shown

        ShelfTests.controller.pause();
        ShelfTests.logout();
        ShelfTests.controller.resume();
        ShelfTests.await(() -> "点击登录".equals(name.getText().toString()));
        // After logout, the photo must no longer show the uploaded blue.
        assertNotEquals(Color.BLUE, centre(photo));
    }

    /** zhangsan on the main screen picks a cropped photo of one colour in the side menu. */
    private static BookShelfLeftFragment uploadAvatar(int color) throws Exception {
        ShelfTests.login();
        BookShelfLeftFragment menu = ShelfTests.fragment(ShelfTests.main(), BookShelfLeftFragment.class);
        Bitmap cropped = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        cropped.eraseColor(color);
        // The bitmap is delivered as request code 8 with a "data" extra and RESULT_OK, the form of
        // crop result this fragment is given in these tests.
        menu.onActivityResult(8, android.app.Activity.RESULT_OK, new Intent().putExtra("data", cropped));
        return menu;
    }

    private static int centre(ImageView photo) {
        Bitmap shown = ((BitmapDrawable) photo.getDrawable()).getBitmap();
        // The cast throws a ClassCastException if the photo's drawable is not a BitmapDrawable.
        return shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
    }
}
