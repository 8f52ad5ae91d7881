/*
 * Turns an XML registration response into a UserInfo, registered under REQUEST_RESGITER. It uses
 * the same pull-parser loop as the name check but reads the code, ssouid and sid elements.
 */
package com.obdera.frame.parser;

import android.content.Context;
import android.util.Xml;

import java.io.ByteArrayInputStream;

import org.xmlpull.v1.XmlPullParser;

import com.obdera.frame.api.ApiRequestType;
import com.obdera.frame.model.UserInfo;
import com.obdera.frame.request.ResponseParser;

public class RegisterParser implements ResponseParserInterface {

	@Override
	public Object parse(Context context, ResponseParser parser, String data) {
		return parseRegister(context, parser, data);
	}

	@Override
	public String getRequestType() {
		return ApiRequestType.REQUEST_RESGITER.name();
	}
	
	/**
	 * 注册数据解析器
	 */
	public UserInfo parseRegister(Context pContext, ResponseParser parser, String data) {
		UserInfo userInfo = new UserInfo();
		// data must be non-null: it is turned into bytes before the try, so a null throws out of
		// this method instead of being logged.
		ByteArrayInputStream input = new ByteArrayInputStream(data.getBytes());
		XmlPullParser xmlParser = Xml.newPullParser();
		try {
			xmlParser.setInput(input, "UTF-8");
			int eventType = xmlParser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					// Tag names match ignoring case; the ssouid element fills the uid field.
					if (xmlParser.getName().equalsIgnoreCase("code")) {
						userInfo.setCode(xmlParser.nextText());
					} else if (xmlParser.getName().equalsIgnoreCase("ssouid")) {
						userInfo.setUid(xmlParser.nextText());
					} else if (xmlParser.getName().equalsIgnoreCase("sid")) {
						userInfo.setSid(xmlParser.nextText());
					}
					break;
				default:
					break;
				}
				eventType = xmlParser.next();
			}
		} catch (Exception e) {
			// Malformed XML is logged, and any fields read before the error are returned.
			e.printStackTrace();
		}
		return userInfo;
	}

}
