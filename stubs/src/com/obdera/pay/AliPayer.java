package com.obdera.pay;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Stand-in for the Alipay payer of the publisher's payment SDK (billing). There is no Alipay client
 * here, so nothing is paid: pay() only asks the app's server whether the order is paid
 * (PayRequester.validateOrder) and reports that answer. The server keeps orders unpaid, so the
 * answer is onAliPayFailure unless a test has marked the order paid on the stub server itself.
 */
public class AliPayer {

    public interface AliPayerCallback {
        void onAliPaySuccess();

        void onAliPayFailure();

        void onCancelInstall();
    }

    private final Context context;
    private final PayManager.PayRequester requester;
    private AliPayerCallback callback;

    public AliPayer(Context context, PayManager.PayRequester requester) {
        this.context = context;
        this.requester = requester;
    }

    public void setCallback(AliPayerCallback callback) {
        this.callback = callback;
    }

    public void pay(String orderId, String money) {
        requester.validateOrder(context, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 11) {
                    callback.onAliPaySuccess();
                } else {
                    callback.onAliPayFailure();
                }
            }
        }, orderId);
    }
}
