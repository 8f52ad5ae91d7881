/*
 * Robolectric tests of the 已购图书 and 更多应用 tabs against stub endpoints. Each bought-books test logs
 * in, builds the main activity and calls boughtList, which pulls the shelf until ShelfDao holds
 * two books and then opens tab 4 once its list has two rows. The tests then read ShelfDao directly
 * and compare it with the list's TextViews. This shows what a row click, a change of account or a
 * read started from the shop wrote to the database.
 */
package com.obdera.chinaacc.ebook.shelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.ui.AlreadyBuyBooksActivity;
import com.obdera.chinaacc.ebook.app.ui.LoginActivity;
import com.obdera.chinaacc.ebook.app.ui.SettingMoreAppActivity;
import com.obdera.chinaacc.ebook.faq.store.FaqStore;
import com.obdera.chinaacc.ebook.shelf.entity.Book;
import com.obdera.chinaacc.ebook.shelf.service.ShelfDao;
import com.obdera.chinaacc.ebook.shelf.ui.MainActivity;
import com.obdera.chinaacc.ebook.shopping.ui.BookDetailsActivity;
import com.obdera.stub.ShopEndpoints;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** 已购图书 (expiry, on-shelf switch) and 更多应用 (the server's list, tap offers to open or download). */
@RunWith(RobolectricTestRunner.class)
public class OtherTabsTest {

    @Test
    public void boughtBooksSwitchShelf() throws Exception {
        ShelfTests.login();
        MainActivity a = ShelfTests.main();
        ShelfDao dao = new ShelfDao(RuntimeEnvironment.getApplication());
        ListView list = boughtList(a, dao);
        // The first row shows the stored expiry date followed by " 到期".
        assertEquals("2099-12-31 到期", ((TextView) list.getChildAt(0).findViewById(R.id.tv_purchase_book_item_time)).getText().toString());
        String bookId = ((Book) list.getAdapter().getItem(0)).getBookId();

        // off the shelf, then back on
        list.getChildAt(0).findViewById(R.id.rl_shopping_recomm_book_list_item_root_view).performClick();
        // A click on the row's root view toggles the book's shelf state. Here the book leaves, so
        // the shelf drops from two books to one and its id is gone.
        assertEquals(1, dao.getBooks(ShelfTests.UID).size());
        assertFalse(dao.getBookIds(ShelfTests.UID).contains(bookId));
        // status is looked up once and read again after the second click, so this check relies on
        // the same row view being updated in place.
        TextView status = list.getChildAt(0).findViewById(R.id.tv_purchase_book_txt);
        assertEquals("未添加", status.getText().toString());
        list.getChildAt(0).findViewById(R.id.rl_shopping_recomm_book_list_item_root_view).performClick();
        // The second click puts the book back: there are two books again and the label reads 已添加.
        assertEquals(2, dao.getBooks(ShelfTests.UID).size());
        assertEquals("已添加", status.getText().toString());
    }

    @Test
    public void boughtBooksOfTheNextAccount() throws Exception {
        ShelfTests.login();
        MainActivity a = ShelfTests.main();
        ShelfDao dao = new ShelfDao(RuntimeEnvironment.getApplication());
        ListView list = boughtList(a, dao);
        // The stub shop gives book 1001 to the account id "2000001" before that account logs in.
        ShopEndpoints.bought("2000001").add("1001");

        // 设置 → 退出登录: zhangsan's books and new-answer count leave; then wangwu logs in: his own expiry
        FaqStore.save(a, "faq_all_answer_count", "2");
        // Pausing before the logout and resuming after it makes the list assertions run after the
        // main activity's resume.
        ShelfTests.controller.pause();
        ShelfTests.logout();
        ShelfTests.controller.resume();
        // The adapter is empty because the logged-out state has no bought books.
        assertEquals(0, list.getAdapter().getCount());
        assertEquals("0", FaqStore.getPreference(a, "faq_all_answer_count"));
        ShelfTests.controller.pause();
        // The main activity stays paused while the login screen is driven. It is resumed only
        // after that login finishes.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.userNameEditText)).setText("wangwu");
        ((EditText) login.findViewById(R.id.userPswEditText)).setText("123456");
        login.findViewById(R.id.login_btn).performClick();
        // Both conditions are needed: the login screen must be finishing and one bought book must
        // be stored under "2000001", so the resume reads the new account's data.
        ShelfTests.await(() -> login.isFinishing() && dao.getBoughtBooks("2000001").size() == 1);
        ShelfTests.controller.resume();
        ShelfTests.await(() -> list.getChildCount() == 1);
        // The expected text takes book 1001's expiry for "2000001" from ShelfDao, so the row must
        // show that account's date.
        assertEquals(dao.getExpireTime("1001", "2000001") + " 到期",
                ((TextView) list.getChildAt(0).findViewById(R.id.tv_purchase_book_item_time)).getText().toString());
    }

    @Test
    public void readingFromTheShopKeepsTheExpiry() throws Exception {
        ShelfTests.login();
        MainActivity a = ShelfTests.main();
        ShelfDao dao = new ShelfDao(RuntimeEnvironment.getApplication());
        // The pull-down refresh fills ShelfDao. The wait then requires both of the account's books
        // to be stored before the shop book is read.
        ShelfTests.pullDown(ShelfTests.shelf(a).getView().findViewById(R.id.bookshelf_list), 400);
        ShelfTests.await(() -> dao.getBooks(ShelfTests.UID).size() == 2);

        // a bought book as the shop list gives it (no expiry) → 阅读 on its details page
        Book book = new Book();
        book.setBookId("1001");
        book.setBookName("临床执业医师精讲（书城）");
        book.setIsBuy(1);
        book.setListNum("1");
        Intent intent = new Intent(a, BookDetailsActivity.class).putExtra("book", book);
        // The book is passed to BookDetailsActivity as the "book" extra, and bt_Read is pressed so
        // the shop's name is written over the shelf entry for 1001.
        Robolectric.buildActivity(BookDetailsActivity.class, intent).setup().get().findViewById(R.id.bt_Read).performClick();
        ShelfTests.await(() -> "临床执业医师精讲（书城）".equals(ShelfTests.book(dao, "1001").getBookName()));
        // The expiry saved by the earlier refresh must survive this rewrite, even though the shop
        // book carried none.
        assertEquals("2099-12-31", dao.getExpireTime("1001", ShelfTests.UID));
    }

    @Test
    public void moreAppsFromServer() throws Exception {
        ShelfTests.login();
        MainActivity a = ShelfTests.main();
        // Tab 5 hosts SettingMoreAppActivity. The wait also needs its view, because the list is
        // looked up inside that view.
        a.onNavigate(5);
        ShelfTests.await(() -> ShelfTests.fragment(a, SettingMoreAppActivity.class) != null
                && ShelfTests.fragment(a, SettingMoreAppActivity.class).getView() != null);
        ListView list = ShelfTests.fragment(a, SettingMoreAppActivity.class).getView().findViewById(R.id.more_app_list);
        // The stub server's app list has two entries.
        ShelfTests.await(() -> list.getChildCount() == 2);
        assertEquals("医学考试宝典", ((TextView) list.getChildAt(0).findViewById(R.id.more_app_name)).getText().toString());
        // Tapping the first app must show a dialog fragment tagged exitExamDialog.
        list.performItemClick(list.getChildAt(0), 0, 0);
        ShelfTests.await(() -> a.getSupportFragmentManager().findFragmentByTag("exitExamDialog") != null);
        assertNotNull(a.getSupportFragmentManager().findFragmentByTag("exitExamDialog"));
    }

    /** The shelf pulled (zhangsan's two books), then the 已购图书 tab's list once it shows both. */
    private static ListView boughtList(MainActivity a, ShelfDao dao) throws InterruptedException {
        // The helper needs a logged-in main activity. It returns only after the bought list has
        // two laid-out child rows, so callers can use getChildAt(0) at once.
        ShelfTests.pullDown(ShelfTests.shelf(a).getView().findViewById(R.id.bookshelf_list), 400);
        ShelfTests.await(() -> dao.getBooks(ShelfTests.UID).size() == 2);
        a.onNavigate(4);
        ShelfTests.await(() -> ShelfTests.fragment(a, AlreadyBuyBooksActivity.class) != null
                && ShelfTests.fragment(a, AlreadyBuyBooksActivity.class).getView() != null);
        ListView list = ShelfTests.fragment(a, AlreadyBuyBooksActivity.class).getView().findViewById(R.id.already_buy_list);
        ShelfTests.await(() -> list.getChildCount() == 2);
        return list;
    }
}
