/*
 * Base for a task that builds one network request and hands it to a queue. The task holds the
 * request and its last error, and subclasses store the outcome through setResult.
 */
package com.obdera.frame.request;

import com.obdera.frame.activity.BaseApplication;

/**
 * 请求网络数据的基类
 */
public abstract class BaseTask<D> {

	/**
	 * 请求网络的对象
	 */
	protected ParseableRequest<D> request;
	/**
	 * 请求失败返回的错误信息
	 */
	protected Throwable error;

	private D result;
	
	protected BaseTask() {

	}

	protected void reset() {
		error = null;
	}
	
	/**
	 * 请求中抛出的异常中转存储变量
	 * 
	 * @param error
	 */
	protected final void setError(Throwable error) {
		this.error = error;
	}

	public D getResult() {
		return result;
	}

	public void setResult(D result) {
		this.result = result;
	}

	/**
	 * 创建一个请求对象的抽象方法
	 * 
	 * @return 返回请求对象
	 */
	protected abstract ParseableRequest<D> createRequest();

	protected void clearRequest() {
		
	}
	
	/**
	 * 执行网络请求
	 */
	public final void execute() {
		// clearRequest runs first so a subclass can drop the previous request before a new one is
		// created.
		clearRequest();
		request = createRequest();
		// Callback and plain requests go to the application's request queue and extra requests go
		// to ExtraRequestManager. Any other request type is created but never queued.
		if (request instanceof CallbackRequest) {
			BaseApplication.getInstance().getRequestQueue().add((CallbackRequest<D>) request);
		} else if (request instanceof PlainRequest) {
			BaseApplication.getInstance().getRequestQueue().add((PlainRequest<D>) request);
		} else if (request instanceof ExtraRequest) {
			ExtraRequestManager.getInstance().add((ExtraRequest<D>) request);
		}
	}

}
