/*
 * Maps a request type string to the parser that turns that request's response text into an object.
 * The single instance registers the login, register, check-name and recommend parsers, plus a
 * NO_TYPE parser that returns the text unchanged. Callers look one up with getParser and get null
 * for a type that was never registered.
 */
package com.obdera.frame.parser;

import android.content.Context;

import com.obdera.frame.request.ResponseParser;

import java.util.HashMap;
import java.util.Map;

/**
 * 数据解析器工厂：按请求类型取得解析器，"NO_TYPE"返回原始字符串
 */
public class ParserFactory {

	public static final String NO_TYPE = "NO_TYPE";

	private static ParserFactory instance;
	private final Map<String, ResponseParserInterface> parsers = new HashMap<String, ResponseParserInterface>();

	private ParserFactory() {
		register(new LoginParser());
		register(new RegisterParser());
		register(new CheckNameParser());
		register(new RecommendParser());
		register(new ResponseParserInterface() {
			@Override
			public Object parse(Context context, ResponseParser parser, String data) {
				return data;
			}

			@Override
			public String getRequestType() {
				return NO_TYPE;
			}
		});
	}

	public synchronized static ParserFactory getInstance() {
		if (instance == null) {
			instance = new ParserFactory();
		}
		return instance;
	}

	private void register(ResponseParserInterface parser) {
		// Keyed by getRequestType(), so a parser with a type that is already taken replaces the
		// earlier one.
		parsers.put(parser.getRequestType(), parser);
	}

	/**
	 * 取得请求类型对应的解析器，没有时为null
	 */
	public ResponseParserInterface getParser(String requestType) {
		return parsers.get(requestType);
	}
}
