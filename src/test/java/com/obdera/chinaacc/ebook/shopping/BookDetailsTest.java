/*
 * Opens BookDetailsActivity on a hand-built Book passed in the "book" extra and checks the price
 * label. It waits for the catalog to arrive from the stub server, adds the book to the cart, and
 * then opens the last chapter. That chapter is not free, so each open, first and repeated, must
 * start ReadBuyActivity. Finally the buy screen is built from the intent the details page sent, to
 * show it can display the book even though the book is not on the local shelf.
 */
package com.obdera.chinaacc.ebook.shopping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.ui.ReadBuyActivity;
import com.obdera.chinaacc.ebook.read.model.CatalogItem;
import com.obdera.chinaacc.ebook.shelf.entity.Book;
import com.obdera.chinaacc.ebook.shopping.db.CartManager;
import com.obdera.chinaacc.ebook.shopping.ui.BookDetailsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** 图书详情 (tapped in the shop list): data, catalog from the server, add to cart, a locked chapter → buy. */
@RunWith(RobolectricTestRunner.class)
public class BookDetailsTest {

    @Test
    public void detailsCatalogCartAndLockedChapter() throws Exception {
        ShopTests.login();
        Book book = new Book();
        book.setBookId("1001");
        book.setBookName("临床执业医师精讲");
        book.setBookPrice("30.0");
        book.setBookInitPrice("40.0");
        book.setListNum("1");
        // The book travels as a Serializable extra under "book", the same key the shelf's details
        // menu fills.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookDetailsActivity.class).putExtra("book", book);
        BookDetailsActivity a = Robolectric.buildActivity(BookDetailsActivity.class, intent).setup().get();
        // The label uses bookPrice and not bookInitPrice.
        assertEquals("优惠价30.0元", ((TextView) a.findViewById(R.id.tv_price)).getText().toString());

        ExpandableListView catalog = a.findViewById(R.id.catalog_list);
        // The catalog adapter is set only after the server replies, so the test waits for at least
        // one group.
        ShopTests.await(() -> catalog.getExpandableListAdapter() != null
                && catalog.getExpandableListAdapter().getGroupCount() > 0);

        // The click stores the book in CartManager and shows the already-in-cart button in place
        // of the add button.
        a.findViewById(R.id.bt_putShoppingCar).performClick();
        assertTrue(new CartManager(a).isInCart("1001"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.bt_alreadyInCar).getVisibility());

        // the last chapter is past the free ones: opening it leads to the buy prompt
        int last = catalog.getExpandableListAdapter().getGroupCount() - 1;
        assertTrue(!((CatalogItem) catalog.getExpandableListAdapter().getGroup(last)).isFree());
        catalog.expandGroup(last);
        // If the chapter has sub-entries, the first one is clicked. Either way, the next started
        // activity must be the buy prompt.
        if (catalog.getExpandableListAdapter().getChildrenCount(last) > 0) {
            // ExpandableListView clicks take flat list positions, so the packed group and child
            // position is converted first.
            int flat = catalog.getFlatListPosition(ExpandableListView.getPackedPositionForChild(last, 0));
            catalog.performItemClick(catalog.getExpandableListAdapter().getChildView(last, 0, false, null, catalog), flat, 0);
        }
        Intent next;
        next = ShopTests.next(a);
        assertEquals(ReadBuyActivity.class.getName(), next.getComponent().getClassName());
        // back from the buy prompt, tapping the entry again asks again
        catalog.performItemClick(null, catalog.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(last)), last);
        assertEquals(ReadBuyActivity.class.getName(), ShopTests.next(a).getComponent().getClassName());
        // the book is not on the local shelf: the buy prompt shows it from what the details page passed
        ReadBuyActivity buy = Robolectric.buildActivity(ReadBuyActivity.class, next).setup().get();
        assertFalse(buy.isFinishing());
        assertEquals("￥30.0", ((TextView) buy.findViewById(R.id.tv_preferential_price_txt)).getText().toString());
    }
}
