/*
 * Helpers shared by the shelf and shop tests. login starts the stub server and fills the PageExtra
 * and AppPreferences statics. main builds MainActivity and keeps its controller in a static field.
 * fragment and shelf find fragments on that screen, and pullDown and pullShelf send a synthetic
 * drag. await polls a condition while moving the main looper's clock forward, which is how every
 * test waits for background work. Tests call login before main so that the account is already set
 * when the screen starts.
 */
package com.obdera.chinaacc.ebook.shelf;

import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.config.AppPreferences;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.ui.BookShelfShopFragment;
import com.obdera.chinaacc.ebook.shelf.entity.Book;
import com.obdera.chinaacc.ebook.shelf.service.ShelfDao;
import com.obdera.chinaacc.ebook.shelf.ui.BookshelfActivity;
import com.obdera.chinaacc.ebook.shelf.ui.MainActivity;
import com.obdera.chinaacc.ebook.shelf.ui.NewSettingAct;
import com.obdera.stub.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** What the shelf tests share: the stub server, a logged-in user, the main screen, waiting. */
public final class ShelfTests {

    /** zhangsan: owns books 1001 and 1002 (stubs/data/shelf/orders.tsv) */
    static final String UID = "1000001";

    /**
     * Polls up to 1000 rounds. Each round advances the main looper by 100 ms of virtual time and
     * sleeps 10 ms of real time, so the condition gets about 10 s of real time and 100 s of
     * virtual time.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            // the app's delayed posts (refresh, menus) need the clock to move on
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            // The real sleep lets background threads, such as stub server replies and database
            // writes, make progress between polls.
            Thread.sleep(10);
        }
        // The condition is checked once more after the loop, so a loop that ran out of rounds
        // fails with "timed out" instead of returning quietly.
        assertTrue("timed out", done.getAsBoolean());
    }

    /** 设置 → 退出登录 → 确定 */
    public static void logout() throws Exception {
        // setup() takes the settings screen through create, start and resume, so its views can be
        // clicked.
        NewSettingAct s = Robolectric.buildActivity(NewSettingAct.class).setup().get();
        s.findViewById(R.id.login_state).performClick();
        // The confirm dialog is added as a fragment asynchronously. Without this wait,
        // findFragmentByTag below could return null and the cast call would throw a
        // NullPointerException.
        await(() -> s.getSupportFragmentManager().findFragmentByTag("cancelLoginDialog") != null);
        ((DialogFragment) s.getSupportFragmentManager().findFragmentByTag("cancelLoginDialog")).getDialog()
                .findViewById(R.id.dialog_confirm).performClick();
    }

    static void login() throws Exception {
        // The server is started before anything else, so requests made by later steps always have
        // a stub to answer them.
        StubServer.start();
        PageExtra.setAccountId(UID);
        // The account name is derived from UID; with this UID it is "sid-1000001".
        PageExtra.setAccountName("sid-" + UID);
        PageExtra.setAccountPsw("zhangsan");
        PageExtra.setLoggedIn(true);
        // Lead major "11" is the first major that BrowseTest sets up as a tab.
        AppPreferences.getInstance().setLeadMajorId("11");
    }

    /**
     * Static so a test can drive the lifecycle of the last screen built; each call to main()
     * replaces it.
     */
    static ActivityController<MainActivity> controller;

    static MainActivity main() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /**
     * Searches the activity's fragments and then one level of their child fragments, returning the
     * first instance of type. Deeper nesting is not searched, and null means none was found.
     */
    static <T extends Fragment> T fragment(MainActivity a, Class<T> type) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
            for (Fragment c : f.getChildFragmentManager().getFragments()) {
                if (type.isInstance(c)) return type.cast(c);
            }
        }
        return null;
    }

    /** The shelf page of the first tab, once its list is shown. */
    static BookshelfActivity shelf(MainActivity a) throws InterruptedException {
        // Waits for both the host fragment and the shelf fragment's view. getView() is null until
        // the shelf has created its view, and callers go straight to findViewById.
        await(() -> fragment(a, BookShelfShopFragment.class) != null && fragment(a, BookshelfActivity.class) != null
                && fragment(a, BookshelfActivity.class).getView() != null);
        return fragment(a, BookshelfActivity.class);
    }

    /** The user's shelf copy of a book, or null. */
    static Book book(ShelfDao dao, String id) {
        // Linear scan over the user's stored shelf books; returns null when id is absent.
        for (Book b : dao.getBooks(UID)) if (id.equals(b.getBookId())) return b;
        return null;
    }

    /** The shelf's list, pulled down so that the shelf fetches the user's books. */
    static ListView pullShelf(BookshelfActivity shelf) {
        ListView list = shelf.getView().findViewById(R.id.bookshelf_list);
        pullDown(list, 400);
        return list;
    }

    /** A finger pulling the view down by dy pixels and letting go. */
    static void pullDown(View v, int dy) {
        // Every event uses the same down and event time t; only the y coordinate changes.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Moves go in 20 px steps from y=10 to 10+dy inclusive. For dy=400 that is 21 moves (10,
        // 30, … 410), followed by the release at 410.
        for (int y = 10; y <= 10 + dy; y += 20) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, y, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 10 + dy, 0));
    }
}
