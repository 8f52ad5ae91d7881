/*
 * Tests the shop page hosted by BookShelfShopFragment on the main screen. The majors table is
 * seeded, which gives one tab of ItemFragment pages per major. The test checks paging at 12 books
 * and then 14, and that the shop list ignores pull-to-refresh. It also covers opening details,
 * adding to the cart, and switching majors by tab or by menu, which stores the lead major. It then
 * checks when the sliding menu is enabled. The second test restarts the main screen after a login
 * and after a logout, and checks that the list's bought flags follow the account. child and rows
 * are the lookups both tests use to find pages and count data rows.
 */
package com.obdera.chinaacc.ebook.shopping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.config.AppPreferences;
import com.obdera.chinaacc.ebook.app.dao.AppStateManager;
import com.obdera.chinaacc.ebook.app.entity.MajorEntity;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.ui.BookShelfShopFragment;
import com.obdera.chinaacc.ebook.shelf.entity.Book;
import com.obdera.chinaacc.ebook.shelf.ui.MainActivity;
import com.obdera.chinaacc.ebook.shelf.ShelfTests;
import com.obdera.chinaacc.ebook.shopping.db.CartManager;
import com.obdera.chinaacc.ebook.shopping.ui.BookListActivity;
import com.obdera.chinaacc.ebook.shopping.ui.ItemFragment;
import com.obdera.chinaacc.ebook.view.viewPageindicator.TabPageIndicator;
import com.obdera.chinaacc.ebook.view.xlist.XListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** 书城 on the shelf tab: a tab per major, 12 books a page then more, switching majors, add to cart. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    /**
     * Searches only the direct child fragments of parent. A null classId matches any instance of
     * type; otherwise the fragment's "classID" argument must equal it. Returns null when nothing
     * matches.
     */
    static <T> T child(Fragment parent, Class<T> type, String classId) {
        for (Fragment f : parent.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f) && (classId == null || classId.equals(f.getArguments().getString("classID")))) {
                return type.cast(f);
            }
        }
        return null;
    }

    static int rows(ListView list) {
        // Counts only data rows, leaving out headers and footers; the result is 0 until an adapter
        // is set.
        return list.getAdapter() == null ? 0 : list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    @Test
    public void browseMajorsPagesAndCart() throws Exception {
        ShopTests.login();
        AppStateManager majors = new AppStateManager(RuntimeEnvironment.getApplication());
        // The majors table is cleared and refilled with three entries, which fixes the tab count
        // at 3.
        majors.deleteAllMajors();
        String[][] names = {{"11", "执业医师"}, {"12", "执业药师"}, {"13", "护士资格"}};
        for (String[] n : names) {
            MajorEntity m = new MajorEntity();
            m.setClassId(n[0]);
            m.setClassName(n[1]);
            majors.insertMajor(m);
        }
        AppPreferences.getInstance().setLeadMajorId("11");
        // Removes the cart's selected entries, so the badge reads "1" after a single add.
        new CartManager(RuntimeEnvironment.getApplication()).deleteHasSelect();

        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        BookShelfShopFragment host = null;
        // Looks up the host among the activity's fragments; if there were several, the last one
        // wins.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof BookShelfShopFragment) host = (BookShelfShopFragment) f;
        }
        host.showShopPage();
        BookShelfShopFragment h = host;
        ShopTests.await(() -> child(h, BookListActivity.class, null) != null
                && child(child(h, BookListActivity.class, null), ItemFragment.class, "11") != null);
        BookListActivity shop = child(host, BookListActivity.class, null);
        TabPageIndicator tabs = shop.getView().findViewById(R.id.indicator);
        assertEquals(3, ((ViewGroup) tabs.getIcsLinearLayout()).getChildCount());

        ItemFragment page = child(shop, ItemFragment.class, "11");
        ListView list = page.getView().findViewById(R.id.lv_book);
        // The first page holds 12 books.
        ShopTests.await(() -> rows(list) == 12);
        // a pull down does not leave the list at 正在刷新: the shop's lists have no pull-to-refresh
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 400, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 400, 0));
        assertFalse(((XListView) list).isRefreshing());
        // onLoadMore posts its request 2 s later, so the looper clock is moved 2 s before waiting.
        // 14 rows means the second page added 2 books.
        page.onLoadMore(); // what the list calls when pulled up; the page asks 2 s later
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        ShopTests.await(() -> rows(list) == 14);
        // tapping the first book opens its details
        int first = list.getHeaderViewsCount();
        list.performItemClick(list.getAdapter().getView(first, null, list), first, 0);
        assertEquals("1001", ((Book) ShopTests.next(a).getSerializableExtra("book")).getBookId());

        // add the third book (the user owns the first two): the tip, the fly to the cart, the badge
        View row = list.getAdapter().getView(list.getHeaderViewsCount() + 2, null, list);
        row.findViewById(R.id.bt_putShoppingCar).performClick();
        // Gives the fly-to-cart animation 800 ms of virtual time before the cart is checked.
        ShadowLooper.idleMainLooper(800, TimeUnit.MILLISECONDS);
        ShopTests.await(() -> new CartManager(a).isInCart("1003"));
        // The badge is refreshed directly before its text is read.
        shop.refreshCartCount();
        assertEquals("1", ((TextView) shop.getView().findViewById(R.id.shopping_cart_book_count)).getText().toString());

        // switching tab stores the lead major; the major menu jumps to a tab
        ((ViewGroup) tabs.getIcsLinearLayout()).getChildAt(1).performClick();
        ShopTests.await(() -> "12".equals(AppPreferences.getInstance().getLeadMajorId()));
        shop.getView().findViewById(R.id.open_major_menu).performClick();
        GridView grid = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.major_menu);
        // Position 2 in the major menu's grid is the third major, so the lead major becomes "13"
        // and the third tab is selected.
        grid.performItemClick(null, 2, 2);
        ShopTests.await(() -> "13".equals(AppPreferences.getInstance().getLeadMajorId()));
        assertTrue(((ViewGroup) tabs.getIcsLinearLayout()).getChildAt(2).isSelected());

        // the shop shown again (from the shelf page, or back from another tab): a swipe turns its
        // pages, it does not slide the menu out
        assertFalse(a.getSlidingMenu().isSlidingEnabled());
        host.getView().findViewById(R.id.tab_shelf).performClick();
        assertTrue(a.getSlidingMenu().isSlidingEnabled());
        host.getView().findViewById(R.id.tab_shop).performClick();
        assertFalse(a.getSlidingMenu().isSlidingEnabled());
        // Navigating to 4 and then back to 1 must leave sliding disabled again.
        a.onNavigate(4);
        a.onNavigate(1);
        assertFalse(a.getSlidingMenu().isSlidingEnabled());
    }

    @Test
    public void shopFollowsLoginAndLogout() throws Exception {
        ShopTests.login();
        // Logged out, the shop's lists are those of no account, so the first book is not marked
        // bought.
        PageExtra.setLoggedIn(false);
        AppStateManager majors = new AppStateManager(RuntimeEnvironment.getApplication());
        majors.deleteAllMajors();
        MajorEntity m = new MajorEntity();
        m.setClassId("11");
        m.setClassName("执业医师");
        majors.insertMajor(m);
        AppPreferences.getInstance().setLeadMajorId("11");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // The host is read from MainActivity's bookShelfFragment field instead of being searched
        // for.
        BookShelfShopFragment host = c.get().bookShelfFragment;
        host.showShopPage();
        ShopTests.await(() -> child(host, BookListActivity.class, null) != null
                && child(child(host, BookListActivity.class, null), ItemFragment.class, "11") != null);
        ListView list = child(child(host, BookListActivity.class, null), ItemFragment.class, "11").getView().findViewById(R.id.lv_book);
        ShopTests.await(() -> rows(list) > 0);
        assertEquals(0, ((Book) list.getAdapter().getItem(list.getHeaderViewsCount())).getIsBuy());

        // logged in (as LoginActivity leaves it), back on the main screen: the shop marks 1001 bought
        c.pause().stop();
        ShopTests.login();
        // Sets PageExtra's shelf-changed flag before the main screen is restarted with
        // "target_name" 1; the shop must then show 1001 as bought.
        PageExtra.setShelfChanged(true);
        c.newIntent(new Intent(c.get(), MainActivity.class).putExtra("target_name", 1)).restart().resume();
        ShopTests.await(() -> rows(list) > 0 && ((Book) list.getAdapter().getItem(list.getHeaderViewsCount())).getIsBuy() == 1);

        // 设置 → 退出登录 → 确定, back: the shop's lists are those of no account again
        c.pause().stop();
        // ShelfTests.logout goes through the settings screen's dialog. After restart and resume,
        // the same list must go back to isBuy 0.
        ShelfTests.logout();
        c.restart().resume();
        ShopTests.await(() -> rows(list) > 0 && ((Book) list.getAdapter().getItem(list.getHeaderViewsCount())).getIsBuy() == 0);
    }
}
