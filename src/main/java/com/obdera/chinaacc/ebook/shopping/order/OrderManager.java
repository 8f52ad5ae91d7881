/*
 * Runs an order-information request off the calling thread and reports the outcome to a single
 * listener on a Looper thread. The constructor binds a ResultHandler to the caller's Looper, or to
 * the main Looper if the caller has none. requestAsync then hands that handler to the
 * OrderRequester on a new thread, and handleMessage turns code 11 into onSuccess and code 10 into
 * onFailure.
 */
package com.obdera.chinaacc.ebook.shopping.order;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * 支付管理
 */
public class OrderManager {

    /**
     * 订单请求者
     */
    public static interface OrderRequester {
        void request(Context context, Handler handler, String uid,
                     String bookIds);
    }

    /**
     * 订单监听
     */
    public static interface OrderListener {
        void onSuccess(ResultBase data);

        void onFailure();
    }

    private ResultHandler handler;
    private Context context;
    private OrderListener listener;
    private OrderRequester requester;

    /**
     * 支付管理
     */
    public OrderManager(Context context, OrderRequester requester) {
        this.context = context;
        this.requester = requester;
        Looper looper = Looper.myLooper();
        if (looper != null) {
            // The constructing thread's Looper is preferred so callbacks come back on that same
            // thread, for example the UI thread.
            handler = new ResultHandler(OrderManager.this, looper);
        } else {
            looper = Looper.getMainLooper();
            if (looper != null) {
                handler = new ResultHandler(OrderManager.this, looper);
            } else {
                // When no Looper exists at all, the handler stays null and requesters receive a
                // null Handler.
                handler = null;
            }
        }
    }

    public void setListener(OrderListener listener) {
        this.listener = listener;
    }

    /**
     * 异步请求数据
     */
    public void requestAsync(final String uid, final String bookIds) {
        if (requester != null) {
            new Thread() {
                @Override
                public void run() {
                    // Each call starts a fresh thread. The listener is read only when the result
                    // message is handled, so setListener must run before the result arrives or the
                    // result is dropped.
                    requester.request(context, handler, uid, bookIds);
                }
            }.start();
        }

    }

    /**
     * 请求结果的异步处理
     */
    private class ResultHandler extends Handler {
        @SuppressWarnings("unused")
        private OrderManager owner;

        public ResultHandler(OrderManager owner, Looper looper) {
            super(looper);
            this.owner = owner;
        }

        @Override
        public void handleMessage(Message msg) {
            ResultBase data = null;
            switch (msg.what) {
                case 11:
                    // The cast throws ClassCastException unless the requester put a ResultBase in
                    // obj.
                    data = (ResultBase) msg.obj;
                    if (listener != null) {
                        listener.onSuccess(data);
                    }
                    break;
                case 10:
                    if (listener != null) {
                        listener.onFailure();
                    }
                    break;
                default:
                    break;
            }
        }


    }

}
