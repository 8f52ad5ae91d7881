package com.obdera.chinaacc.ebook.shelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.shelf.entity.Book;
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

import java.util.List;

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
        ShelfTests.await(() -> {
            List<Book> books = dao.getBooks(ShelfTests.UID);
            return books.size() == 2 && books.get(0).getDownLoadBook() != null && books.get(1).getDownLoadBook() != null;
        });
        Book book = dao.getBooks(ShelfTests.UID).get(0);
        assertEquals(1, book.getIsBuy());
        assertEquals("2099-12-31", book.getCloseTime());
        assertEquals(0, book.getDownLoadBook().getLoadState());
        // two books on one row of the shelf, plus the add-book tile row
        ShelfTests.await(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 2);

        // long press → book menu → 图书详情 opens the details with the shelf's copy of the book
        ShelfTests.await(() -> list.getChildCount() > 1);
        list.getChildAt(1).findViewById(R.id.book_1).performLongClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        assertNotNull(menu);
        menu.findViewById(R.id.book_operation_detail).performClick();
        Intent details = Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals(BookDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("1", ((Book) details.getSerializableExtra("book")).getListNum());
        assertNotNull(BookCoverHolder.coverBitmap);
    }
}
