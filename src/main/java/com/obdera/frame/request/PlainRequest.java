/*
 * A parseable Volley request built with a null URL and a null error listener.
 */
package com.obdera.frame.request;

import com.android.volley.Request;

public abstract class PlainRequest<T> extends Request<T> implements
		ParseableRequest<T> {

	protected PlainRequest() {
		super(null, null);
	}

}
