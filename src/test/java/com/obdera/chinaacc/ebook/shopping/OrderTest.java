package com.obdera.chinaacc.ebook.shopping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.shopping.db.CartManager;
import com.obdera.chinaacc.ebook.shopping.ui.OrderActivity;
import com.obdera.stub.ShopEndpoints;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** 支付: the order's amounts; Alipay answers unpaid (cart kept); once the order is paid the cart is cleared. */
@RunWith(RobolectricTestRunner.class)
public class OrderTest {

    static String title(AlertDialog dialog) {
        return dialog == null ? null : String.valueOf(Shadows.shadowOf(dialog).getTitle());
    }

    @Test
    public void orderStaysUnpaidUntilPaid() throws Exception {
        ShopTests.login();
        CartManager cart = new CartManager(RuntimeEnvironment.getApplication());
        cart.saveBook("1006", "生理学精讲", "40.0", "50.0", "");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderActivity.class)
                .putExtra("selectBooks", "1006,1007");
        OrderActivity a = Robolectric.buildActivity(OrderActivity.class, intent).setup().get();
        TextView pay = a.findViewById(R.id.orderMoneyTX);
        ShopTests.await(() -> "82.0 元".equals(pay.getText().toString()));
        String orderId = ((TextView) a.findViewById(R.id.totalMoneyTX)).getText().toString();

        a.findViewById(R.id.zhifubao_pay).performClick();
        ShopTests.await(() -> "支付宝支付失败".equals(title(ShadowAlertDialog.getLatestAlertDialog())));
        assertTrue(cart.isInCart("1006"));
        assertFalse(ShopEndpoints.orders.get(orderId).paid);

        // the test pays the order, as the provider would; the next tap finds it paid
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        ShopEndpoints.markPaid(orderId, ShopTests.UID);
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS); // a second tap within a second is ignored
        a.findViewById(R.id.zhifubao_pay).performClick();
        ShopTests.await(() -> !cart.isInCart("1006"));
    }
}
