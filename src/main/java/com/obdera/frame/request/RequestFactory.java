/*
 * Builds Volley requests for the app's API. One shared instance turns an ApiRequestType into a
 * URL. It uses POST with form parameters for login and registration and GET otherwise, and returns
 * a CallbackRequest whose parsing step looks up a parser by request type name in ParserFactory.
 * Parse failures become Volley errors, so they reach the error listener instead of the success
 * listener.
 */
package com.obdera.frame.request;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.obdera.frame.api.ApiRequest;
import com.obdera.frame.api.ApiRequestType;
import com.obdera.frame.net.ApiRequestBuilder;
import com.obdera.frame.parser.ParserFactory;
import com.obdera.frame.parser.ResponseParserInterface;

import java.util.Map;

public abstract class RequestFactory {

	private static RequestFactory instance = null;

	protected RequestFactory() {
	}

	/**
	 * 获取一个RequestFactory实例
	 */
	public synchronized static RequestFactory getInstance() {
		if (instance == null) {
			// The class is abstract, so the shared instance is an empty anonymous subclass. The
			// method is synchronized so that concurrent first calls create only one instance.
			instance = new RequestFactory() {
			};
		}
		return instance;
	}

	/**
	 * 构造请求的方法
	 * 
	 * @param request
	 *            请求参数
	 * @param pErrorListener
	 *            请求失败的事件
	 * @param pListener
	 *            请求成功的事件
	 * @param parser
	 *            所用的数据解析器
	 */
	public <T> Request<T> createRequest(final Context pContext,
			ApiRequest request, Response.ErrorListener pErrorListener,
			Response.Listener<T> pListener, final ResponseParser parser) {
		CallbackRequest<T> callbackRequest = null;
		try {
			// The request must be an ApiRequestType. Any other ApiRequest fails this cast, which
			// is logged, and the method returns null.
			final ApiRequestType reqType = (ApiRequestType) request;
			// 创建URL
			ApiRequestBuilder builder = new ApiRequestBuilder(pContext);
			String url = builder.buildUrl(reqType);
			// 登录、注册含密码，参数放在POST请求体中
			boolean post = reqType == ApiRequestType.REQUEST_LOGIN
					|| reqType == ApiRequestType.REQUEST_RESGITER;
			// GET requests get null params, so no form body is built for them.
			final Map<String, String> params = post ? builder.buildParams(reqType) : null;
			callbackRequest = new CallbackRequest<T>(post ? Request.Method.POST : Request.Method.GET,
					pContext, url, pErrorListener, pListener) {

				@Override
				protected Map<String, String> getParams() {
					return params;
				}

				@Override
				protected Response<T> parseNetworkResponse(
						NetworkResponse response) {
					T result = null;
					try {
						String requestType = reqType.name();
						// These four types are parsed by the parser registered under NO_TYPE
						// instead of one named after the type.
						if (reqType == ApiRequestType.REQUEST_FEEDBACK
								|| reqType == ApiRequestType.REQUEST_TOKEN
								|| reqType == ApiRequestType.REQUEST_MEMBERLEVEL
								|| reqType == ApiRequestType.REQUEST_USEITME) {
							requestType = ParserFactory.NO_TYPE;
						}
						ResponseParserInterface parserInstance = ParserFactory
								.getInstance().getParser(requestType);
						// The parser's Object result is cast unchecked to T, so a type mismatch
						// only shows where the listener uses the result.
						result = (T) parserInstance.parse(pContext, parser,
								decodeBody(response));
					} catch (Exception e) {
						e.printStackTrace();
						return Response.error(new VolleyError());
					}
					// Cache metadata for the result is taken from the response headers.
					return Response.success(result,
							HttpHeaderParser.parseCacheHeaders(response));
				}

			};
		} catch (Exception e) {
			e.printStackTrace();
		}
		return callbackRequest;
	}
}
