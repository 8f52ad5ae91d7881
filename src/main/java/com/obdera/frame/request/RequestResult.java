/*
 * Immutable wrapper for the value a PriorityRequest produced.
 */
package com.obdera.frame.request;

/**
 * PriorityRequest的处理结果
 */
public class RequestResult<T> {

	public final T result;

	public RequestResult(T result) {
		this.result = result;
	}
}
