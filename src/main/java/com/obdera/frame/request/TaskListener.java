/*
 * Callback for a request task: success, or failure with its cause.
 */
package com.obdera.frame.request;

/**
 * 请求任务的监听
 */
public interface TaskListener {

	void onSuccess();

	void onFailure(Throwable t);
}
