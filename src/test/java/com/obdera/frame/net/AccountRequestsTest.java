/*
 * Drives the account requests through the app's real request queue against the in-process stub
 * server, then checks the codes and fields of the parsed replies. Waiter is both listener and
 * error listener: it queues a request, pumps the main looper until something is delivered, and
 * returns the result or rethrows the Volley error. Each test starts the stub first. The stub keeps
 * state, such as user devices and uploaded logs, in shared maps that the tests read or change
 * directly.
 */
package com.obdera.frame.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.ContentValues;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.frame.util.DeviceInfo;
import com.obdera.stub.FrameEndpoints;
import com.obdera.stub.StubServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The account requests against the stub member server: login codes (no user, wrong password, success,
 * device limit with its device list, then a device logged out with ChangeMidRequest), the name check
 * ("-2" = taken), and a registered user logging in.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountRequestsTest {

    @Test
    public void loginCodesAndDeviceLimit() throws Exception {
        StubServer server = StubServer.start();
        // The codes come from the stub's member server: -5 for an unknown name, -1 for a wrong
        // password and 0 for a successful login.
        assertEquals("-5", login("nobody", "x").getAsString("code"));
        assertEquals("-1", login("zhangsan", "wrong").getAsString("code"));
        ContentValues ok = login("zhangsan", "123456");
        assertEquals("0", ok.getAsString("code"));
        assertEquals("1000001", ok.getAsString("uid"));

        // the account is now on two other devices only: this one is refused with the list of devices
        @SuppressWarnings("unchecked")
        FrameEndpoints.User user = ((Map<String, FrameEndpoints.User>) server.state.get("frame.users")).get("zhangsan");
        // Replacing the account's devices with two others makes this device a new one, so the next
        // login runs into the stub's device limit.
        user.devices.clear();
        user.devices.put("pad-1", "平板");
        user.devices.put("phone-2", "手机");
        ContentValues refused = login("zhangsan", "123456");
        assertEquals("-12", refused.getAsString("code"));
        JSONObject result = new JSONObject(refused.getAsString("result"));
        // The device list keeps insertion order, so pad-1, put in first, is the first entry of
        // mlist.
        assertEquals("pad-1", result.getJSONArray("mlist").getJSONObject(0).getString("mid"));

        // the user logs the pad out, then the login goes through
        Waiter<ContentValues> change = new Waiter<>();
        // The ssouid from the refused reply identifies the account; code 1 means the stub removed
        // pad-1 from its devices.
        assertEquals("1", change.run(new ChangeMidRequest(BaseApplication.appContext, result.getString("ssouid"),
                "pad-1", change, change)).getAsString("code"));
        assertEquals("0", login("zhangsan", "123456").getAsString("code"));
        // A successful login records this device's id under the account, so it holds a device slot
        // from then on.
        assertEquals(true, user.devices.containsKey(DeviceInfo.getDeviceId(BaseApplication.appContext)));
    }

    @Test
    public void loginSendsPasswordInBody() throws Exception {
        StubServer.start();
        LoginRequest request = new LoginRequest(BaseApplication.appContext, "zhangsan", "wrong", null, null);
        // The password must not appear in the URL; the next assertion shows it still reaches the
        // server in the body.
        assertFalse(request.getUrl().contains("passwd"));
        // the member server reads the form from the body and answers on the password
        assertEquals("-1", login("zhangsan", "wrong").getAsString("code"));
    }

    @Test
    public void nameCheckRegisterThenLogin() throws Exception {
        StubServer.start();
        assertEquals("-2", checkName("zhangsan"));
        assertEquals("1", checkName("lisi_2024"));

        ContentValues reg = register("lisi_2024", "654321");
        assertEquals("0", reg.getAsString("code"));
        assertEquals("-2", checkName("lisi_2024"));
        // Registering a name that is already taken gives the same -2 as the name check, and no
        // second account is created.
        assertEquals("-2", register("lisi_2024", "111111").getAsString("code"));

        ContentValues ok = login("lisi_2024", "654321");
        assertEquals("0", ok.getAsString("code"));
        // The login returns the uid that registration assigned, which shows the new user was kept.
        assertEquals(reg.getAsString("uid"), ok.getAsString("uid"));
    }

    @Test
    public void logUploadAndOfflineTime() throws Exception {
        StubServer.start();
        Waiter<String> log = new Waiter<>();
        log.run(new LogUploadRequest(BaseApplication.appContext, "阅读页崩溃日志", log, log));
        // The stub's log list is static and grows across tests, so only its last entry is
        // compared.
        assertEquals("阅读页崩溃日志", FrameEndpoints.logs.get(FrameEndpoints.logs.size() - 1));
        Waiter<ContentValues> offline = new Waiter<>();
        // The offline time is the string the stub reads from its settings file.
        assertEquals("7", offline.run(new OfflineUseTimeRequest(BaseApplication.appContext, offline, offline))
                .getAsString("result"));
    }

    @Test
    public void offlineTimeNonJsonReplyIsFailure() throws Exception {
        // The listeners may be null because the request is never queued: parseNetworkResponse is
        // called directly.
        OfflineUseTimeRequest request = new OfflineUseTimeRequest(BaseApplication.appContext, null, null);
        NetworkResponse page = new NetworkResponse("<html>502 Bad Gateway</html>".getBytes("UTF-8"));
        // An HTML error page cannot be parsed as a reply, so the parsed response must be a failure
        // rather than an exception.
        assertFalse(request.parseNetworkResponse(page).isSuccess());
    }

    private static String checkName(String name) throws Exception {
        Waiter<String> w = new Waiter<>();
        return w.run(new CheckUserExistRequest(name, w, w));
    }

    private static ContentValues register(String name, String psw) throws Exception {
        Waiter<ContentValues> w = new Waiter<>();
        return w.run(new RegisterRequest(BaseApplication.appContext, name, psw, "李四", "13900139000", w, w));
    }

    private static ContentValues login(String name, String psw) throws Exception {
        Waiter<ContentValues> w = new Waiter<>();
        return w.run(new LoginRequest(BaseApplication.appContext, name, psw, w, w));
    }

    /** Listens to a request queued the way the screens queue it, and waits for what it delivers. */
    static class Waiter<T> implements Response.Listener<T>, Response.ErrorListener {
        /**
         * Holds either the delivered response or the VolleyError. Null means nothing has arrived
         * yet, so a null response cannot be told apart from a timeout.
         */
        private final AtomicReference<Object> got = new AtomicReference<>();

        public void onResponse(T response) {
            got.set(response);
        }

        public void onErrorResponse(VolleyError error) {
            got.set(error);
        }

        @SuppressWarnings("unchecked")
        T run(Request<?> request) throws Exception {
            BaseApplication.getInstance().addToRequestQueue(request);
            // Polls for at most 400 × 25 ms, that is 10 s. Each pass idles the main looper, where
            // Volley's delivery runs under Robolectric.
            for (int i = 0; i < 400 && got.get() == null; i++) {
                Thread.sleep(25);
                ShadowLooper.idleMainLooper();
            }
            // Rethrowing the error makes a failed request fail the test with Volley's own
            // exception.
            if (got.get() instanceof VolleyError) throw (VolleyError) got.get();
            // After a timeout this returns null, so the caller's assertion fails instead of this
            // method.
            return (T) got.get();
        }
    }
}
