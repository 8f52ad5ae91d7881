package com.obdera.pay;

import android.content.Context;
import android.os.Handler;

/**
 * Stand-in for the publisher's payment SDK (billing, not served by any registry): the order
 * submission hook the app implements (OrderNetwork). Handler protocol: 11 ok / 10 failed for
 * submitOrder, 21 ok / 20 failed for submitExternalOrder.
 */
public class PayClient {

    public interface OrderSubmitter {
        void submitOrder(Context context, Handler handler, String uid, String orderId, String totalMoney);

        void submitExternalOrder(Context context, Handler handler, String uid, String externalId);
    }
}
