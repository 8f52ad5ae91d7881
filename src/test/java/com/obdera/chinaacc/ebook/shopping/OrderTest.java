/*
 * Runs OrderActivity against the stub shop server. The first test builds the main screen, so its
 * shop list exists, and shows book 1006 unmarked. It then orders 1006 and 1007 and sees a payment
 * attempt fail while the order is unpaid. After the stub marks the order paid, a second tap
 * empties the cart and the completion dialog's positive button leads back to the shelf, where the
 * same live list now marks 1006 bought. The second test takes the negative button back to the shop
 * tab. In both, the main screen is built first, so main.newIntent can hand it the intent
 * OrderActivity starts.
 */
package com.obdera.chinaacc.ebook.shopping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.config.AppPreferences;
import com.obdera.chinaacc.ebook.app.dao.AppStateManager;
import com.obdera.chinaacc.ebook.app.entity.MajorEntity;
import com.obdera.chinaacc.ebook.app.ui.BookShelfShopFragment;
import com.obdera.chinaacc.ebook.shelf.ui.BookshelfActivity;
import com.obdera.chinaacc.ebook.shelf.ui.MainActivity;
import com.obdera.chinaacc.ebook.shopping.db.CartManager;
import com.obdera.chinaacc.ebook.shopping.ui.BookListActivity;
import com.obdera.chinaacc.ebook.shopping.ui.ItemFragment;
import com.obdera.chinaacc.ebook.shopping.ui.OrderActivity;
import com.obdera.stub.ShopEndpoints;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * 支付: the order's amounts; Alipay answers unpaid (cart kept); once the order is paid the cart is cleared,
 * 去往书架 shows the shelf and the shop list shows the book bought.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderTest {

    /**
     * Returns null while no dialog exists, so await predicates can call it before the first dialog
     * appears.
     */
    static String title(AlertDialog dialog) {
        return dialog == null ? null : String.valueOf(Shadows.shadowOf(dialog).getTitle());
    }

    /** The row of the shop list that shows the book at index i. */
    static View row(ListView list, int i) {
        // Adapter positions count the list's header views, so the header count is added; index 5
        // is then the sixth book whatever the number of headers.
        return list.getAdapter().getView(list.getHeaderViewsCount() + i, null, list);
    }

    @Test
    public void orderStaysUnpaidUntilPaid() throws Exception {
        ShopTests.login();
        AppStateManager majors = new AppStateManager(RuntimeEnvironment.getApplication());
        // Clearing the stored majors leaves 11 as the only major; 11 is also the tag the
        // ItemFragment is looked up by below.
        majors.deleteAllMajors();
        MajorEntity major = new MajorEntity();
        major.setClassId("11");
        major.setClassName("执业医师");
        majors.insertMajor(major);
        AppPreferences.getInstance().setLeadMajorId("11");
        // the main screen's 书城 lists 生理学精讲 (1006, the sixth book) as not bought
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        BookShelfShopFragment host = main.get().bookShelfFragment;
        host.getView().findViewById(R.id.tab_shop).performClick();
        // Both the BookListActivity fragment and its ItemFragment tagged 11 appear only after the
        // tab click has been processed, so both are awaited before the list is read.
        ShopTests.await(() -> BrowseTest.child(host, BookListActivity.class, null) != null
                && BrowseTest.child(BrowseTest.child(host, BookListActivity.class, null), ItemFragment.class, "11") != null);
        ListView list = BrowseTest.child(BrowseTest.child(host, BookListActivity.class, null), ItemFragment.class, "11")
                .getView().findViewById(R.id.lv_book);
        ShopTests.await(() -> BrowseTest.rows(list) == 12);
        // Before the purchase, the bt_purchased marker on 1006's row is hidden; the last check of
        // the test expects it visible.
        assertEquals(View.GONE, row(list, 5).findViewById(R.id.bt_purchased).getVisibility());

        CartManager cart = new CartManager(RuntimeEnvironment.getApplication());
        cart.saveBook("1006", "生理学精讲", "40.0", "50.0", "");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderActivity.class)
                .putExtra("selectBooks", "1006,1007");
        OrderActivity a = Robolectric.buildActivity(OrderActivity.class, intent).setup().get();
        TextView pay = a.findViewById(R.id.orderMoneyTX);
        // The amount shows only once the order has been created, so it is polled.
        ShopTests.await(() -> "82.0 元".equals(pay.getText().toString()));
        // Whatever its id says, the text of totalMoneyTX is used as the order id, the key into
        // ShopEndpoints.orders.
        String orderId = ((TextView) a.findViewById(R.id.totalMoneyTX)).getText().toString();

        a.findViewById(R.id.zhifubao_pay).performClick();
        // The stub still holds the order as unpaid, so this tap yields the failure dialog; the
        // cart keeps 1006 and the order stays unpaid.
        ShopTests.await(() -> "支付宝支付失败".equals(title(ShadowAlertDialog.getLatestAlertDialog())));
        assertTrue(cart.isInCart("1006"));
        assertFalse(ShopEndpoints.orders.get(orderId).paid);

        // the test pays the order, as the provider would; the next tap finds it paid
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        ShopEndpoints.markPaid(orderId, ShopTests.UID);
        // 1100 ms puts the second tap past the one-second guard; a shorter step would leave the
        // tap ignored and the cart await below would time out.
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS); // a second tap within a second is ignored
        a.findViewById(R.id.zhifubao_pay).performClick();
        // The cart drops 1006 only after the server reports the order paid.
        ShopTests.await(() -> !cart.isInCart("1006"));

        // 去往书架 brings the main screen back on its shelf page; the shop list now shows the book bought
        ShopTests.await(() -> "购买完成，请到书架界面下载".equals(title(ShadowAlertDialog.getLatestAlertDialog())));
        Shadows.shadowOf(a).clearNextStartedActivities(); // the main screen's permission request
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the button click posted, so the start of MainActivity is recorded before
        // next reads it.
        ShadowLooper.idleMainLooper();
        Intent shelf = ShopTests.next(a);
        assertEquals(MainActivity.class.getName(), shelf.getComponent().getClassName());
        // Hands the intent to the existing controller rather than building a new MainActivity, so
        // host and list remain the objects the checks below read.
        main.newIntent(shelf);
        ShopTests.await(() -> host.getView().findViewById(R.id.tab_shelf).isSelected()
                && !BrowseTest.child(host, BookshelfActivity.class, null).isHidden());
        // The list object is the one read before the purchase, so this waits for it to refresh
        // itself; the marker of row 5 must become visible.
        ShopTests.await(() -> row(list, 5).findViewById(R.id.bt_purchased).getVisibility() == View.VISIBLE);
    }

    @Test
    public void continueShoppingShowsTheShop() throws Exception {
        ShopTests.login();
        // bought from the shelf page (a book's menu → 购买 → cart → order)
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        BookShelfShopFragment host = main.get().bookShelfFragment;
        new CartManager(RuntimeEnvironment.getApplication()).saveBook("1008", "病理学精讲", "44.0", "54.0", "");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderActivity.class).putExtra("selectBooks", "1008");
        OrderActivity a = Robolectric.buildActivity(OrderActivity.class, intent).setup().get();
        TextView id = a.findViewById(R.id.totalMoneyTX);
        // The order is created after setup returns; waiting until the stub knows the id shown
        // ensures markPaid targets an existing order.
        ShopTests.await(() -> ShopEndpoints.orders.containsKey(id.getText().toString()));
        ShopEndpoints.markPaid(id.getText().toString(), ShopTests.UID);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS); // past any earlier tap (the guard's time is shared)
        a.findViewById(R.id.zhifubao_pay).performClick();
        ShopTests.await(() -> "购买完成，请到书架界面下载".equals(title(ShadowAlertDialog.getLatestAlertDialog())));
        Shadows.shadowOf(a).clearNextStartedActivities();
        // The negative button, not the positive one used in the first test, must bring the main
        // screen back on its shop tab.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        main.newIntent(ShopTests.next(a));
        ShopTests.await(() -> host.getView().findViewById(R.id.tab_shop).isSelected());
    }
}
