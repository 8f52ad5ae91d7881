package com.obdera.pay;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Stand-in for the account-balance payer of the publisher's payment SDK (billing). Nothing is
 * charged: pay() only asks the app's server whether the order is paid (PayRequester.validateOrder)
 * and reports that answer, which stays "not paid" unless a test marked the order paid on the stub
 * server.
 */
public class AccountPayer {

    public interface AccountPayerCallback {
        void onAccountPaySuc();

        void onAccountPayFal();
    }

    private final Context context;
    private final PayManager.PayRequester requester;
    private AccountPayerCallback callback;

    public AccountPayer(Context context, PayManager.PayRequester requester) {
        this.context = context;
        this.requester = requester;
    }

    public void setCallback(AccountPayerCallback callback) {
        this.callback = callback;
    }

    public void pay(String orderId) {
        requester.validateOrder(context, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 11) {
                    callback.onAccountPaySuc();
                } else {
                    callback.onAccountPayFal();
                }
            }
        }, orderId);
    }
}
