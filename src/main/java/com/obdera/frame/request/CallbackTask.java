/*
 * A task that is itself the Volley success and error listener for its request. Each callback
 * stores the outcome, calls the onResult hook, then notifies every registered TaskListener in the
 * order they were added.
 */
package com.obdera.frame.request;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;

public abstract class CallbackTask<D> extends BaseTask<D> implements
		Response.ErrorListener, Response.Listener<D> {

	private List<TaskListener> listeners = new ArrayList<TaskListener>();

	protected CallbackTask() {
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		// The error is stored before onResult and the listeners run, so they can read it.
		setError(error);
		onResult(null, error);
		notifyFailure(error);
	}

	/**
	 * 请求成功的回调
	 * 
	 * @param response
	 */
	@Override
	public void onResponse(D response) {
		// reset clears any error left from an earlier failed run, so a success never carries a
		// stale error.
		reset();
		setResult(response);
		onResult(response, null);
		notifySuccess();
	}

	/**
	 * 请求返回的回调
	 * 
	 * @param result
	 * @param error
	 */
	protected void onResult(D result, Throwable error) {

	}

	public final void addListener(TaskListener listener) {
		listeners.add(listener);
	}

	/**
	 * 成功的通知更新问题
	 */
	protected void notifySuccess() {
		int N = listeners.size();
		for (int i = 0; i < N; i++) {
			listeners.get(i).onSuccess();
		}
	}

	/**
	 * 失败的通知更新问题
	 * 
	 * @param error
	 */
	protected void notifyFailure(Throwable error) {
		int N = listeners.size();
		for (int i = 0; i < N; i++) {
			listeners.get(i).onFailure(error);
		}
	}

}
