/*
 * Worker thread that takes PriorityRequest objects from a shared PriorityBlockingQueue in priority
 * order, lets each one produce its own result, and passes that result to a ResponseDelivery.
 */
package com.obdera.frame.request;

import com.obdera.frame.log.LogHelper;

import java.util.concurrent.PriorityBlockingQueue;

/**
 * 从优先级队列中取出请求并在本线程处理，结果交给ResponseDelivery
 */
public class RequestDispatcher extends Thread {

	private final PriorityBlockingQueue<PriorityRequest> queue;
	private final ResponseDelivery delivery;
	private volatile boolean quit = false;

	public RequestDispatcher(PriorityBlockingQueue<PriorityRequest> queue, ResponseDelivery delivery) {
		this.queue = queue;
		this.delivery = delivery;
	}

	/**
	 * The flag is set before interrupt(), so when take() wakes the loop sees it and ends. An
	 * interrupt without quit() is ignored.
	 */
	public void quit() {
		quit = true;
		interrupt();
	}

	@Override
	public void run() {
		while (true) {
			PriorityRequest request;
			try {
				request = queue.take();
			} catch (InterruptedException e) {
				if (quit) {
					return;
				}
				continue;
			}
			if (request.isCanceled()) {
				continue;
			}
			try {
				// 请求自己完成处理，没有网络层交给它的原始响应
				RequestResult result = request.parseNetworkResponse(null);
				delivery.postResponse(request, result);
			} catch (Exception e) {
				LogHelper.error("RequestDispatcher", e.toString());
			}
		}
	}
}
