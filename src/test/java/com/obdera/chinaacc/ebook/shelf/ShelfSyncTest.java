/*
 * Robolectric tests of the shelf sync. The first test builds the main screen, pulls the shelf list
 * down so the app fetches the logged-in user's books from the stub server, and waits until
 * ShelfDao holds both books with their download records. It then long-presses a book and follows
 * the menu to the details screen. The other two tests pass raw reply bodies straight through
 * BookShelfRequest's parsing, using the parse helper, with no network involved. ShelfTests.login
 * must run first, because it starts the stub server and sets the account that the sync reads.
 */
package com.obdera.chinaacc.ebook.shelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;

import com.android.volley.NetworkResponse;
import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.shelf.entity.Book;
import com.obdera.chinaacc.ebook.shelf.request.BookShelfRequest;
import com.obdera.chinaacc.ebook.shelf.service.ShelfDao;
import com.obdera.chinaacc.ebook.shelf.ui.BookshelfActivity;
import com.obdera.chinaacc.ebook.shelf.ui.MainActivity;
import com.obdera.chinaacc.ebook.shopping.book.BookCoverHolder;
import com.obdera.chinaacc.ebook.shopping.ui.BookDetailsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** 书架: pull to refresh brings the user's books with their download addresses; long press → details. */
@RunWith(RobolectricTestRunner.class)
public class ShelfSyncTest {

    @Test
    public void pullToRefreshThenBookMenu() throws Exception {
        ShelfTests.login();
        MainActivity a = ShelfTests.main();
        BookshelfActivity shelf = ShelfTests.shelf(a);
        ListView list = shelf.getView().findViewById(R.id.bookshelf_list);

        ShelfTests.pullDown(list, 400);
        ShelfDao dao = new ShelfDao(RuntimeEnvironment.getApplication());
        // The sync runs in the background, so await polls the DAO while advancing the main looper.
        // Both download records are checked, not just the size, because the rows can exist before
        // their downloads are attached.
        ShelfTests.await(() -> {
            List<Book> books = dao.getBooks(ShelfTests.UID);
            return books.size() == 2 && books.get(0).getDownLoadBook() != null && books.get(1).getDownLoadBook() != null;
        });
        Book book = dao.getBooks(ShelfTests.UID).get(0);
        assertEquals(1, book.getIsBuy());
        assertEquals("2099-12-31", book.getCloseTime());
        // A freshly synced book has load state 0; VideoBookDownloadTest later sees the same field
        // become 1 once its files are unpacked.
        assertEquals(0, book.getDownLoadBook().getLoadState());
        // two books on one row of the shelf, plus the add-book tile row
        ShelfTests.await(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 2);

        // long press → book menu → 图书详情 opens the details with the shelf's copy of the book
        ShelfTests.await(() -> list.getChildCount() > 1);
        // The test first waits for more than one child, then uses index 1; book_1 is the first
        // cell of that row.
        list.getChildAt(1).findViewById(R.id.book_1).performLongClick();
        // The long press shows the book menu as a plain Dialog, so the latest dialog Robolectric
        // recorded is that menu.
        Dialog menu = ShadowDialog.getLatestDialog();
        assertNotNull(menu);
        menu.findViewById(R.id.book_operation_detail).performClick();
        // Robolectric records the started activity's intent on the main activity's shadow instead
        // of launching it, so the intent can be inspected.
        Intent details = Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals(BookDetailsActivity.class.getName(), details.getComponent().getClassName());
        // listNum survives serialization into the extra, which shows that the details screen got
        // the shelf's stored Book and not a bare one.
        assertEquals("1", ((Book) details.getSerializableExtra("book")).getListNum());
        // BookCoverHolder.coverBitmap is static, so this checks shared state that opening the
        // details from the shelf must fill.
        assertNotNull(BookCoverHolder.coverBitmap);
    }

    @Test
    public void shelfReplyWithoutCharsetReadsAsUtf8() {
        // JSON names no charset of its own: a server may send "application/json" alone
        Map<String, List<Book>> books = parse("{\"code\":\"1\",\"userOrderList\":[{\"productID\":\"1001\",\"productName\":\"人体解剖学\"}]}");
        // The bytes are UTF-8 and the header names no charset, so the Chinese name comes back
        // intact only if the parser defaults to UTF-8. The user's order list ends up under the map
        // key "0".
        assertEquals("人体解剖学", books.get("0").get(0).getBookName());
    }

    /**
     * userOrderList holds a bare number where a book object belongs, so the whole reply must parse
     * to null. A map holding only recommendList would otherwise be taken as the full shelf.
     */
    @Test
    public void shelfReplyBrokenPartWayIsNoShelf() {
        // an entry that is no book: the fetcher must not take the rest for the whole shelf (and drop the user's books)
        assertNull(parse("{\"code\":\"1\",\"recommendList\":[{\"productID\":\"1003\"}],\"userOrderList\":[1001]}"));
    }

    /** What BookShelfRequest makes of a reply sent as application/json. */
    static Map<String, List<Book>> parse(String reply) {
        // The anonymous subclass reaches Volley's protected parseNetworkResponse. The request is
        // never queued, so only its parsing code runs.
        return new BookShelfRequest("http://member.ebook.example/shelf", null, null) {
            Map<String, List<Book>> parse() {
                // parseNetworkResponse returns a Volley Response, and its result field holds the
                // parsed map, or null when parsing fails; the cast is unchecked.
                return (Map<String, List<Book>>) parseNetworkResponse(new NetworkResponse(reply.getBytes(StandardCharsets.UTF_8),
                        Collections.singletonMap("Content-Type", "application/json"))).result;
            }
        }.parse();
    }
}
