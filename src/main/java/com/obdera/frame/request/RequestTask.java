/*
 * A callback task whose request comes from RequestFactory for the given API request, with the task
 * itself as both error and success listener.
 */
package com.obdera.frame.request;

import com.obdera.frame.activity.BaseApplication;
import com.obdera.frame.api.ApiRequest;

public class RequestTask<D> extends CallbackTask<D> {
	
	protected ApiRequest params;
	protected ResponseParser parser;

	public RequestTask(ApiRequest params) {
		this.params = params;
	}
	

	@Override
	protected ParseableRequest<D> createRequest() {
		RequestFactory factory = RequestFactory.getInstance();
		return (ParseableRequest<D>) factory.createRequest(
				BaseApplication.context, params, this,
				this,parser);
	}

	@Override
	protected void clearRequest() {
		// Drops the previous request so that execute builds a new one.
		request = null;
	}
	
}
