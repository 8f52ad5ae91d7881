/*
 * Drives the registration screen under Robolectric against the stub server, in two steps. First, a
 * name the server already holds is rejected with a toast when the name field loses focus. Then a
 * new name is submitted with a password, a real name and a phone number. The test checks both
 * sides: the screen finishes, the static PageExtra login state is set, and the server's state map
 * holds the new user and a session id.
 */
package com.obdera.chinaacc.ebook.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.ui.RegisterActivity;
import com.obdera.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

/** Registration: a taken name is reported on leaving the field; a new one registers and logs in. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    @Test
    public void takenNameIsReportedAndNewUserRegistersAndLogsIn() throws Exception {
        StubServer server = StubServer.start();
        // PageExtra is static and can carry a login over from another test in the same process, so
        // it is reset first; otherwise the isLoggedIn assertion at the end could pass without any
        // registration.
        PageExtra.setLoggedIn(false);
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        EditText name = (EditText) register.findViewById(R.id.userRegisterNameEditText);

        name.setText("zhangsan");
        // Calling onFocusChange with false acts as the user leaving the name field, which is where
        // the name check starts; setText alone does not start it.
        register.onFocusChange(name, false);
        // The name check completes asynchronously, so the test polls until the latest toast
        // carries the server's taken-name message.
        AppTests.await(() -> "用户名已被占用，请更换用户名".equals(ShadowToast.getTextOfLatestToast()));

        name.setText("lisi_2024");
        ((EditText) register.findViewById(R.id.userRegisterPswEditText)).setText("abc123");
        ((EditText) register.findViewById(R.id.userTrueNameEditText)).setText("李四");
        ((EditText) register.findViewById(R.id.userPhoneEditText)).setText("13900139000");
        register.findViewById(R.id.register_btn).performClick();

        // The activity finishes only after the registration round trip, so the login state is read
        // only once isFinishing turns true.
        AppTests.await(register::isFinishing);
        assertTrue(PageExtra.isLoggedIn());
        // The value read back by getAccountPsw is expected to equal the name just registered.
        assertEquals("lisi_2024", PageExtra.getAccountPsw());
        // server.state is an untyped map, and the casts follow what the stub keeps under each key.
        assertTrue(((Map<?, ?>) server.state.get("frame.users")).containsKey("lisi_2024"));
        assertTrue(!((List<?>) server.state.get("app.sids")).isEmpty());
    }
}
