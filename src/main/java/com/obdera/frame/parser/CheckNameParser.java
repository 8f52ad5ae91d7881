/*
 * Turns an XML response to the account-name check into a DomainResult, registered under the
 * REQUEST_CHECKNAME type name. parse hands off to parseCheckName, which copies the text of the
 * code, msg, count and domainlist elements into the result.
 */
package com.obdera.frame.parser;

import android.content.Context;
import android.util.Xml;

import java.io.ByteArrayInputStream;

import org.xmlpull.v1.XmlPullParser;

import com.obdera.frame.api.ApiRequestType;
import com.obdera.frame.model.DomainResult;
import com.obdera.frame.request.ResponseParser;

/**
 * 检查账号是否可用的数据解析器
 */
public class CheckNameParser implements ResponseParserInterface {

	@Override
	public Object parse(Context context, ResponseParser parser, String data) {
		// Only data is parsed; the context and parser arguments are passed along but not read.
		return parseCheckName(context, parser, data);
	}

	@Override
	public String getRequestType() {
		return ApiRequestType.REQUEST_CHECKNAME.name();
	}

	/**
	 * 检查账号是否可用的数据解析器
	 */
	public DomainResult parseCheckName(Context context, ResponseParser parser,
			String data) {
		DomainResult account = new DomainResult();
		XmlPullParser xmlParser = Xml.newPullParser();
		try {
			xmlParser.setInput(new ByteArrayInputStream(data.getBytes()),
					"UTF-8");
			int eventType = xmlParser.getEventType();
			// Walks every pull event until the end of the document. Only start tags matter, and
			// names are compared ignoring case, so <Code> and <CODE> both fill the code field.
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					if (xmlParser.getName().equalsIgnoreCase("code")) {
						// nextText reads the element's text and moves to its end tag, so the
						// next() below continues after that element.
						account.setCode(xmlParser.nextText());
					} else if (xmlParser.getName().equalsIgnoreCase("msg")) {
						account.setMsg(xmlParser.nextText());
					} else if (xmlParser.getName().equalsIgnoreCase("count")) {
						account.setCount(xmlParser.nextText());
					} else if (xmlParser.getName().equalsIgnoreCase(
							"domainlist")) {
						account.setDomainlist(xmlParser.nextText());
					}
					break;
				default:
					break;
				}
				eventType = xmlParser.next();
			}
		} catch (Exception e) {
			// Any failure, including null data or malformed XML, is only logged. Fields read
			// before the failure stay set, and the partly filled result is returned.
			e.printStackTrace();
		}
		return account;
	}
}
