/*
 * A priority request queue served by a fixed number of dispatcher threads. add stamps each request
 * with a rising sequence number and its start time, then puts it into one shared
 * PriorityBlockingQueue. All dispatchers read from that queue and share one ResponseDelivery.
 */
package com.obdera.frame.request;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class RequestQueue2 {
	private AtomicInteger sequenceGenerator = new AtomicInteger();
	private final PriorityBlockingQueue<PriorityRequest> networkQueue = new PriorityBlockingQueue<PriorityRequest>();
	private RequestDispatcher[] dispatchers;
	private final ResponseDelivery delivery;

	public RequestQueue2(int threadPoolSize, ResponseDelivery delivery) {
		dispatchers = new RequestDispatcher[threadPoolSize];
		this.delivery = delivery;
	}

	public RequestQueue2(int threadPoolSize) {
		// By default, results are delivered through a Handler on the main thread's looper.
		this(threadPoolSize, new HandlerDelivery(new Handler(Looper.getMainLooper())));
	}

	public void start() {
		// Quits any dispatchers from an earlier start before creating fresh ones. The constructor
		// starts none, so requests wait in the queue until start is called.
		stop();
		for (int i = 0; i < dispatchers.length; i++) {
			RequestDispatcher dispatcher = new RequestDispatcher(networkQueue, delivery);
			dispatchers[i] = dispatcher;
			dispatcher.start();
		}
	}

	public void stop() {
		for (int i = 0; i < dispatchers.length; i++) {
			if (dispatchers[i] != null) {
				dispatchers[i].quit();
			}
		}
	}

	public PriorityRequest add(PriorityRequest request) {
		request.setSequence(getSequenceNumber());
		request.markStart("start");
		networkQueue.add(request);
		return request;
	}

	public int getSequenceNumber() {
		// Numbers start at 1 and rise atomically, so concurrent adds get distinct sequences.
		return sequenceGenerator.incrementAndGet();
	}

}
