package com.obdera.frame.request;

/**
 * 可由BaseTask执行的请求
 */
public interface ParseableRequest<T> {
}
