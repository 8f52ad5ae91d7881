package com.obdera.frame.api;

/**
 * 接口请求的标识，由ApiRequestType实现
 */
public interface ApiRequest {
}
