/*
 * Names the framework's request kinds; each constant is one shared instance, so its arg field
 * holds the last parameters set for that kind.
 */
package com.obdera.frame.api;

import com.obdera.frame.request.params.ParamsBuilder;

/**
 * 框架的接口请求类型，地址和参数由ApiRequestBuilder按类型生成
 */
public enum ApiRequestType implements ApiRequest {
	REQUEST_FEEDBACK, REQUEST_LOGIN, REQUEST_RESGITER, REQUEST_PHONE, REQUEST_CHECKSIGN,
	REQUEST_TOKEN, REQUEST_MEMBERLEVEL, REQUEST_USEITME, REQUEST_CHECKNAME, REQUEST_RECOMMEND;

	/**
	 * 本次请求的参数，请求前设置
	 */
	public ParamsBuilder.Params arg;
}
