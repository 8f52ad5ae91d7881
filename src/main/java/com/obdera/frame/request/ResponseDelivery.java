/*
 * Callback that RequestDispatcher uses to hand each request and its result back.
 */
package com.obdera.frame.request;

/**
 * 把PriorityRequest的结果交回请求方
 */
public interface ResponseDelivery {

	void postResponse(PriorityRequest request, RequestResult result);
}
