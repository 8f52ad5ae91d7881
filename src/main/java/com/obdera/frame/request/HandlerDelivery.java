/*
 * Hands a request's result back on the Handler's thread by posting a Runnable that delivers it and
 * logs the time taken.
 */
package com.obdera.frame.request;

import android.os.Handler;

/**
 * 在Handler所在线程（一般为主线程）上交付结果
 */
public class HandlerDelivery implements ResponseDelivery {

	private final Handler handler;

	public HandlerDelivery(Handler handler) {
		this.handler = handler;
	}

	@Override
	public void postResponse(final PriorityRequest request, final RequestResult result) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Checked again on the handler thread, so a request cancelled after it was
				// processed gets no delivery.
				if (request.isCanceled()) {
					return;
				}
				request.deliver(result.result);
				request.logTimeCost("done");
			}
		});
	}
}
