/*
 * Tests the message inbox fed by JPush custom messages. push sends the same broadcast the JPush
 * SDK sends, addressed to the app's own package, and PushManager stores and counts what arrives
 * while MsgActivity lists it. The single test follows messages through their life: two are stored
 * and counted unread, the newest is listed first and opened, a third arrives after the activity is
 * recreated, and one is deleted from the long-press menu. PushManagerTest reuses push.
 */
package com.obdera.chinaacc.ebook.jpush;

import static com.obdera.chinaacc.ebook.scan.Await.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.jpush.manager.PushManager;
import com.obdera.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import cn.jpush.android.api.JPushInterface;

/** A custom message broadcast as JPush sends it is stored, listed newest first, counted unread, marked read when opened and deleted from the long-press menu. */
@RunWith(RobolectricTestRunner.class)
public class MsgActivityTest {

    /**
     * The broadcast carries the id, the title, a body made from the title plus a fixed suffix, and
     * the extras JSON; extras holding a url make opening the message start a page with that link.
     */
    static void push(Application app, String id, String title, String extras) {
        Intent intent = new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED).addCategory(app.getPackageName()).setPackage(app.getPackageName());
        intent.putExtra(JPushInterface.EXTRA_MSG_ID, id).putExtra(JPushInterface.EXTRA_TITLE, title)
                .putExtra(JPushInterface.EXTRA_MESSAGE, title + "的内容").putExtra(JPushInterface.EXTRA_EXTRA, extras);
        app.sendBroadcast(intent);
    }

    @Test
    public void messagesListedReadAndCounted() throws Exception {
        StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        // m2 is pushed after m1, so it is the newest and must come first in the list.
        push(app, "m1", "勘误通知", "{}");
        push(app, "m2", "新书上架", "{\"url\":\"http://www.ebook.example/new.html\"}");
        // Both broadcasts are handled after sendBroadcast returns, so the unread count is polled
        // until it reaches 2.
        await(() -> PushManager.getUnreadCount(app) == 2);

        ActivityController<MsgActivity> c = Robolectric.buildActivity(MsgActivity.class).setup();
        ListView list = c.get().findViewById(R.id.lv_msg);
        assertEquals(2, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("新书上架", ((TextView) first.findViewById(R.id.tv_msg_title)).getText().toString());
        assertEquals(View.VISIBLE, first.findViewById(R.id.iv_msg_unread).getVisibility());

        // opening the newest marks it read and opens its link; the list refreshes from the provider
        list.performItemClick(first, 0, 0);
        Intent web = Shadows.shadowOf(c.get()).getNextStartedActivity();
        // The opened message's url from its extras is handed on under the Url extra.
        assertEquals("http://www.ebook.example/new.html", web.getStringExtra("Url"));
        await(() -> PushManager.getUnreadCount(app) == 1);
        // Row 0 is rebuilt from the adapter on each poll, so the dot turning INVISIBLE shows the
        // adapter has reloaded the read flag from the provider.
        await(() -> list.getAdapter().getView(0, null, list).findViewById(R.id.iv_msg_unread).getVisibility() == View.INVISIBLE);

        // after the screen is recreated the restored list still follows new messages
        c.recreate();
        push(app, "m3", "活动提醒", "{}");
        // recreate replaces the activity, so the list is looked up on the new instance before
        // waiting for m3.
        ListView restored = c.get().findViewById(R.id.lv_msg);
        await(() -> restored.getAdapter().getCount() == 3);

        // a long press on the newest (unread) message opens the menu; 删除 removes it from the list and the count
        assertTrue(restored.getChildAt(0).performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("请选择操作", String.valueOf(Shadows.shadowOf(menu).getTitle()));
        // Item 0 of the menu is 删除. Before it, m1 and m3 are unread and m2 is read; removing m3
        // leaves two rows with 新书上架 first and an unread count of 1.
        Shadows.shadowOf(menu).clickOnItem(0);
        await(() -> restored.getAdapter().getCount() == 2);
        assertEquals("新书上架", ((TextView) restored.getAdapter().getView(0, null, restored).findViewById(R.id.tv_msg_title)).getText().toString());
        assertEquals(1, PushManager.getUnreadCount(app));
    }
}
