package com.obdera.pay;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.json.JSONObject;

/**
 * Stand-in for the UnionPay payer of the publisher's payment SDK (billing). pay() submits the order
 * to the app's server (OrderSubmitter.submitOrder); there is no UnionPay plugin to hand it to, so it
 * goes straight on to verify(), which asks the server (submitExternalOrder) whether the order is
 * paid. The server keeps orders unpaid, so the answer is onUnionPayFal unless a test marked the
 * order paid on the stub server itself.
 */
public class UnionPayer {

    public interface UnionPayerCallback {
        void onUnionPaySuc();

        void onUnionPayFal();

        void onUnionPayCancelInstall();
    }

    private final Context context;
    private final PayClient.OrderSubmitter submitter;
    private UnionPayerCallback callback;
    private String orderId;

    public UnionPayer(Context context, PayClient.OrderSubmitter submitter) {
        this.context = context;
        this.submitter = submitter;
    }

    public void setCallback(UnionPayerCallback callback) {
        this.callback = callback;
    }

    public void pay(final String sid, String orderId, String money) {
        this.orderId = orderId;
        submitter.submitOrder(context, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 11) {
                    verify(sid);
                } else {
                    callback.onUnionPayFal();
                }
            }
        }, sid, orderId, money);
    }

    public void verify(String sid) {
        submitter.submitExternalOrder(context, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                boolean paid = false;
                try {
                    paid = msg.what == 21 && "1".equals(new JSONObject((String) msg.obj).optString("code"));
                } catch (Exception e) {
                    paid = false;
                }
                if (paid) {
                    callback.onUnionPaySuc();
                } else {
                    callback.onUnionPayFal();
                }
            }
        }, sid, orderId);
    }
}
