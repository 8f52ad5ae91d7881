/*
 * Drives the cart screen, HasSelectedActivity, under Robolectric against the stub shop server.
 * Three books are saved through CartManager and the stub records one of them as already bought by
 * UID; the cart and stub are set up before the activity is built, so the screen's first load sees
 * them. The test then expects the screen to drop the owned book, show the count and total, delete
 * a row in delete mode, and pass the remaining book's id to OrderActivity on pay.
 */
package com.obdera.chinaacc.ebook.shopping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.shopping.db.CartManager;
import com.obdera.chinaacc.ebook.shopping.ui.HasSelectedActivity;
import com.obdera.chinaacc.ebook.shopping.ui.OrderActivity;
import com.obdera.stub.ShopEndpoints;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** 购物车: reconciled with the server (an owned book leaves), total, delete mode, pay → order. */
@RunWith(RobolectricTestRunner.class)
public class CartTest {

    @Test
    public void cartReconcileDeleteAndPay() throws Exception {
        ShopTests.login();
        CartManager cart = new CartManager(RuntimeEnvironment.getApplication());
        cart.saveBook("1003", "外科学精讲", "34.0", "44.0", "");
        cart.saveBook("1004", "妇产科学精讲", "36.0", "46.0", "");
        cart.saveBook("1005", "儿科学精讲", "38.0", "48.0", "");
        // This entry makes the awaited title 购物车(2): three books are saved and the server's answer
        // removes 1004.
        ShopEndpoints.bought(ShopTests.UID).add("1004");

        HasSelectedActivity a = Robolectric.buildActivity(HasSelectedActivity.class).setup().get();
        TextView title = a.findViewById(R.id.titleText);
        // The title changes only after the server answers, so it is polled rather than read at
        // once.
        ShopTests.await(() -> "购物车(2)".equals(title.getText().toString()));
        assertFalse(cart.isInCart("1004"));
        // The total sums the first price of each remaining book, 34.0 for 1003 plus 38.0 for 1005,
        // giving 72.0; the second price arguments (44.0, 48.0) play no part.
        assertEquals("72.0  元", ((TextView) a.findViewById(R.id.booktotal)).getText().toString());

        // delete mode, then delete the first book
        a.findViewById(R.id.actionButton).performClick();
        ListView list = a.findViewById(R.id.selectlist);
        // A null convertView makes the adapter build a fresh row, so the row reflects delete mode
        // after the click above; position 0 is 1003, as the check after the delete confirms.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.deletebutton).getVisibility());
        row.findViewById(R.id.deletebutton).performClick();
        // No wait here: the title is already updated when the delete click returns.
        assertEquals("购物车(1)", title.getText().toString());
        assertFalse(cart.isInCart("1003"));

        a.findViewById(R.id.topay).performClick();
        Intent order = ShopTests.next(a);
        assertEquals(OrderActivity.class.getName(), order.getComponent().getClassName());
        // Only 1005 is left, so selectBooks holds one id; OrderTest passes several ids joined by
        // commas.
        assertEquals("1005", order.getStringExtra("selectBooks"));
    }
}
