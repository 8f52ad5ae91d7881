package com.obdera.pay;

import android.content.Context;
import android.os.Handler;

/**
 * Stand-in for the publisher's payment SDK (billing): the order check hook the app implements
 * (OrderNetwork). Handler protocol: 11 paid / 10 not paid.
 */
public class PayManager {

    public interface PayRequester {
        void validateOrder(Context context, Handler handler, String orderId);
    }
}
