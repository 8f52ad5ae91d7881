/*
 * Contract for a response parser: parse turns the response text into an object, and getRequestType
 * gives the key ParserFactory stores it under.
 */
package com.obdera.frame.parser;

import android.content.Context;

import com.obdera.frame.request.ResponseParser;

/**
 * 数据解析器，按请求类型注册到ParserFactory
 */
public interface ResponseParserInterface {

	Object parse(Context context, ResponseParser parser, String data);

	String getRequestType();
}
