/*
 * Exercises the request framework in two ways. An upload and a login go through the app's task
 * classes to the stub server, and the test checks what the server received or what it changed.
 * Queued ExtraRequests are held inside parseNetworkResponse with latches, which shows the order in
 * which waiting requests reach a freed dispatcher. waitFor polls a condition while pumping the
 * main looper, where results are delivered.
 */
package com.obdera.frame.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obdera.frame.analysis.TokenUploader;
import com.obdera.frame.api.ApiRequestType;
import com.obdera.frame.api.RequestCallback;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.frame.model.AccountInfo;
import com.obdera.frame.model.UserInfo;
import com.obdera.frame.net.ApiRequestBuilder;
import com.obdera.frame.request.params.ParamsBuilder;
import com.obdera.frame.util.DeviceInfo;
import com.obdera.stub.FrameEndpoints;
import com.obdera.stub.StatsEndpoints;
import com.obdera.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The request framework: an upload through RequestTask, RequestFactory and ParserFactory reaches the stub
 * with the URL ApiRequestBuilder built; an ExtraRequest runs on RequestQueue2 and is delivered by priority.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestTaskTest {

    @Test
    public void tokenUploadReachesServer() throws Exception {
        StubServer server = StubServer.start();
        final List<String> results = new ArrayList<>();
        new TokenUploader(BaseApplication.appContext).uploadToken("u1001", new RequestCallback<String>() {
            public void onStart() {
            }

            public void onSuccess(String result) {
                results.add(result);
            }

            public void onFailure(String msg) {
                results.add("failed: " + msg);
            }
        });
        // waitFor does not fail on timeout; if nothing arrived, the get(0) below throws instead.
        waitFor(() -> !results.isEmpty());
        assertTrue(results.get(0), results.get(0).contains("\"code\":\"1\""));
        // The stub keeps every token upload it received, so the newest one is the entry to check.
        List<Map<String, String>> got = StatsEndpoints.received(server, "uploadToken");
        assertEquals("u1001", got.get(got.size() - 1).get("userid"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void loginTaskPostsPassword() throws Exception {
        StubServer server = StubServer.start();
        AccountInfo account = new AccountInfo();
        account.userName = "wangwu";
        account.password = "123456";
        // The login arguments are set on the shared enum constant, and both URL building and the
        // task read them from there.
        ApiRequestType.REQUEST_LOGIN.arg = new ParamsBuilder().setData(account).build();
        // The built URL must not carry the password, because the login form goes in the request
        // body.
        assertTrue(!new ApiRequestBuilder(BaseApplication.appContext).buildUrl(ApiRequestType.REQUEST_LOGIN).contains("passwd"));
        final List<Object> results = new ArrayList<>();
        final RequestTask<UserInfo> task = new RequestTask<>(ApiRequestType.REQUEST_LOGIN);
        task.addListener(new TaskListener() {
            public void onSuccess() {
                results.add(task.getResult());
            }

            public void onFailure(Throwable t) {
                results.add(t);
            }
        });
        task.execute();
        waitFor(() -> !results.isEmpty());
        // The message shows the Throwable when the task failed instead of producing a UserInfo.
        assertTrue(String.valueOf(results.get(0)), results.get(0) instanceof UserInfo);
        // the member server took the login: this device is now on the account
        assertTrue(((Map<String, FrameEndpoints.User>) server.state.get("frame.users")).get("wangwu").devices
                .containsKey(DeviceInfo.getDeviceId(BaseApplication.appContext)));
    }

    @Test
    public void extraRequestsDeliveredByPriority() throws Exception {
        final List<String> delivered = new ArrayList<>();
        // Counts down once for each of a and b when it starts parsing, which tells the test both
        // dispatchers are occupied.
        final CountDownLatch busy = new CountDownLatch(2);
        final CountDownLatch releaseA = new CountDownLatch(1);
        final CountDownLatch releaseB = new CountDownLatch(1);
        class Query extends ExtraRequest<String> {
            final String name;
            final Priority priority;
            final CountDownLatch release;

            Query(String name, Priority priority, CountDownLatch release) {
                this.name = name;
                this.priority = priority;
                this.release = release;
            }

            @Override
            public Priority getPriority() {
                return priority;
            }

            @Override
            public RequestResult<String> parseNetworkResponse(Object response) {
                // Only a and b carry a release latch; they block here on a dispatcher thread until
                // the test opens it.
                if (release != null) {
                    busy.countDown();
                    try {
                        release.await();
                    } catch (InterruptedException e) {
                        // An interrupted wait yields a null result instead of a delivered value.
                        return null;
                    }
                }
                // Upper-casing the name makes each delivered value traceable to its query, for
                // example "e" → "E".
                return new RequestResult<>(name.toUpperCase());
            }

            @Override
            public void deliver(String result) {
                delivered.add(result);
            }
        }
        // a and b keep both dispatchers busy while c, d and e wait in the queue
        execute(new Query("a", PriorityRequest.Priority.NORMAL, releaseA));
        execute(new Query("b", PriorityRequest.Priority.NORMAL, releaseB));
        // Waits up to 5 s for a and b to start. The return value is ignored, so a timeout shows up
        // later as a wrong order.
        busy.await(5, TimeUnit.SECONDS);
        execute(new Query("c", PriorityRequest.Priority.LOW, null));
        Query d = new Query("d", PriorityRequest.Priority.NORMAL, null);
        execute(d);
        execute(new Query("e", PriorityRequest.Priority.IMMEDIATE, null));
        // d is canceled while it still waits in the queue, so it must never be parsed or
        // delivered.
        d.cancel();
        // Freeing a's dispatcher delivers A; that dispatcher then takes E (IMMEDIATE) before C
        // (LOW), which gives three deliveries.
        releaseA.countDown();
        waitFor(() -> delivered.size() >= 3);
        // b is released only after three deliveries, so B is last even though it started first.
        releaseB.countDown();
        waitFor(() -> delivered.size() >= 4);
        // the freed dispatcher takes e (immediate) before c (low); d was canceled
        assertEquals(Arrays.asList("A", "E", "C", "B"), delivered);
    }

    /**
     * Wraps the query in an anonymous BaseTask whose only request is the given query, so it runs
     * the way the app's tasks run.
     */
    private static void execute(final ExtraRequest<String> query) {
        new BaseTask<String>() {
            @Override
            protected ParseableRequest<String> createRequest() {
                return query;
            }
        }.execute();
    }

    static void waitFor(Callable<Boolean> done) throws Exception {
        // Polls at most 200 × 25 ms, that is 5 s, idling the main looper each time. It returns
        // silently on timeout and leaves the failure to the caller's assertions.
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
    }
}
