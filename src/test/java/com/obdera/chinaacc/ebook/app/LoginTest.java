/*
 * Three login tests, run against the stub server or offline. The first tries a wrong password and
 * then the right one. It checks the login state, the avatar, the target screen taken from
 * classStr, and the stored account with its encrypted password. The second fills the account's
 * device list to bring up the device dialog and confirms it. The third turns the network off and
 * logs in from locally stored accounts only.
 */
package com.obdera.chinaacc.ebook.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.ListView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.config.AppConstants;
import com.obdera.chinaacc.ebook.app.config.AppPreferences;
import com.obdera.chinaacc.ebook.app.dao.UserDao;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.entity.UserAccount;
import com.obdera.chinaacc.ebook.app.ui.LoginActivity;
import com.obdera.chinaacc.ebook.shelf.ui.MainActivity;
import com.obdera.frame.crypto.CipherUtil;
import com.obdera.stub.FrameEndpoints;
import com.obdera.stub.ShelfEndpoints;
import com.obdera.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** Login: a wrong password is refused; the right one stores the account and goes where classStr says. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void loginStoresAccountAndOpensTarget() throws Exception {
        StubServer.start();
        PageExtra.setLoggedIn(false);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)
                .putExtra("classStr", MainActivity.class);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();

        fill(login, "zhangsan", "wrong");
        // The refusal shows up as a toast, and the account must still be logged out.
        AppTests.await(() -> ShadowToast.shownToastCount() > 0);
        assertTrue(!PageExtra.isLoggedIn());

        // the avatar the user set (on another device) comes with the login
        ShelfEndpoints.userAvatars.put("1000001", "http://img.med66.example/head/7.jpg");
        fill(login, "zhangsan", "123456");
        Intent next = AppTests.awaitNext(login);
        assertEquals("http://img.med66.example/head/7.jpg", AppPreferences.getInstance().getImageUrl("1000001"));
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(PageExtra.isLoggedIn());
        assertEquals("1000001", PageExtra.getAccountId());
        UserAccount stored = new UserDao(login).getUserById("1000001");
        assertEquals("zhangsan", stored.getName());
        // The stored password is encrypted with AppConstants.appName and must decrypt back to what
        // was typed.
        assertEquals("123456", CipherUtil.decrypt(AppConstants.appName, stored.getPsw()));
    }

    @Test
    public void deviceLimitOpensDeviceDialogAndRetries() throws Exception {
        StubServer server = StubServer.start();
        PageExtra.setLoggedIn(false);
        @SuppressWarnings("unchecked")
        FrameEndpoints.User u = ((Map<String, FrameEndpoints.User>) server.state.get("frame.users")).get("zhangsan");
        // The account's devices are replaced with exactly these two, and the dialog's list must
        // show both of them.
        u.devices.clear();
        u.devices.put("mid-a", "手机A");
        u.devices.put("mid-b", "手机B");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        fill(login, "zhangsan", "123456");
        AppTests.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView devices = (ListView) dialog.findViewById(R.id.lv_dialog_kick);
        assertEquals(2, devices.getCount());
        // Confirming in the dialog retries the login, and success must leave mid-a removed from
        // the server's list.
        dialog.findViewById(R.id.tv_ok_dialog_kick).performClick();
        AppTests.await(PageExtra::isLoggedIn);
        assertTrue(!u.devices.containsKey("mid-a"));
        AppTests.await(login::isFinishing);
    }

    @Test
    public void offlineLoginNeedsThatAccountsPassword() throws Exception {
        PageExtra.setLoggedIn(false);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With a null active network the screen can check only the accounts held in UserDao.
        Shadows.shadowOf(cm).setActiveNetworkInfo(null);
        UserDao users = new UserDao(RuntimeEnvironment.getApplication());
        users.addUser("2001", "wangwu", CipherUtil.encrypt(AppConstants.appName, "111111"));
        // a stored password that does not decrypt (not a whole cipher block)
        users.addUser("2002", "zhaoliu", "MTIz");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The assertions follow each click with no waiting. zhaoliu is refused because the stored
        // value does not decrypt, and wangwu logs in as 2001.
        fill(login, "zhaoliu", "111111");
        assertTrue(!PageExtra.isLoggedIn());
        fill(login, "wangwu", "111111");
        assertEquals("2001", PageExtra.getAccountId());
    }

    private static void fill(LoginActivity login, String name, String psw) {
        ((EditText) login.findViewById(R.id.userNameEditText)).setText(name);
        ((EditText) login.findViewById(R.id.userPswEditText)).setText(psw);
        login.findViewById(R.id.login_btn).performClick();
    }
}
