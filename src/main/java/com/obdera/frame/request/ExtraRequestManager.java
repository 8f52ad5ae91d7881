/*
 * Holds one shared RequestQueue2 for ExtraRequest objects. The queue starts when the single
 * instance is first created, so callers only need getInstance() before add().
 */
package com.obdera.frame.request;

/**
 * ExtraRequest的队列
 */
public class ExtraRequestManager {

	private static ExtraRequestManager instance;
	private final RequestQueue2 queue;

	private ExtraRequestManager() {
		queue = new RequestQueue2(2);
		queue.start();
	}

	public synchronized static ExtraRequestManager getInstance() {
		if (instance == null) {
			instance = new ExtraRequestManager();
		}
		return instance;
	}

	public void add(ExtraRequest<?> request) {
		queue.add(request);
	}
}
