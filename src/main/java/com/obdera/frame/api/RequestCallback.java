/*
 * Callback with a start signal, a typed success result and a failure message.
 */
package com.obdera.frame.api;

/**
 * 接口请求的回调
 */
public interface RequestCallback<T> {

	void onStart();

	void onSuccess(T result);

	void onFailure(String msg);
}
