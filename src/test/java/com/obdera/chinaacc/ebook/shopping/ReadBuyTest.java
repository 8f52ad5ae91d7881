/*
 * Opens ReadBuyActivity for book 1017, passed both as a bookid extra and as a Book extra with its
 * prices, and taps the add-to-cart button. One click must do two things: store the book through
 * CartManager and start HasSelectedActivity. Both checks run right after the click with no
 * waiting, so the test expects the activity to do both before the click returns.
 */
package com.obdera.chinaacc.ebook.shopping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.ui.ReadBuyActivity;
import com.obdera.chinaacc.ebook.shelf.entity.Book;
import com.obdera.chinaacc.ebook.shopping.db.CartManager;
import com.obdera.chinaacc.ebook.shopping.ui.HasSelectedActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** 购买提示 (from the reader): add the book to the cart and go to the cart. */
@RunWith(RobolectricTestRunner.class)
public class ReadBuyTest {

    @Test
    public void buyFromReader() throws Exception {
        ShopTests.login();
        Book book = new Book();
        book.setBookId("1017");
        book.setBookName("护理实务精讲");
        book.setBookPrice("30.0");
        book.setBookInitPrice("40.0");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReadBuyActivity.class)
                .putExtra("bookid", "1017").putExtra("book", book);
        ReadBuyActivity a = Robolectric.buildActivity(ReadBuyActivity.class, intent).setup().get();
        a.findViewById(R.id.btn_shopping_not_to_buy_book_shopping_cart).performClick();
        // A new CartManager over the activity's context reads the stored cart, so it sees the
        // entry the click wrote.
        assertTrue(new CartManager(a).isInCart("1017"));
        assertEquals(HasSelectedActivity.class.getName(), ShopTests.next(a).getComponent().getClassName());
    }
}
