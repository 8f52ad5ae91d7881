package com.obdera.frame.request;

/**
 * 不走Volley、由ExtraRequestManager的优先级队列处理的请求
 */
public abstract class ExtraRequest<D> extends PriorityRequest<D> implements ParseableRequest<D> {
}
