/*
 * Turns a JSON login response into a UserInfo, registered under the REQUEST_LOGIN type name; parse
 * forwards to parseLogin.
 */
package com.obdera.frame.parser;

import android.content.Context;

import org.json.JSONObject;

import com.obdera.frame.api.ApiRequestType;
import com.obdera.frame.model.UserInfo;
import com.obdera.frame.request.ResponseParser;

public class LoginParser implements ResponseParserInterface {

	@Override
	public Object parse(Context context, ResponseParser parser, String data) {
		return parseLogin(context, parser, data);
	}

	@Override
	public String getRequestType() {
		return ApiRequestType.REQUEST_LOGIN.name();
	}
	
	/**
	 * 登陆数据解析器
	 */
	public UserInfo parseLogin(Context pContext, ResponseParser parser, String data) {
		UserInfo userInfo = new UserInfo();
		try {
			JSONObject jsonObject = new JSONObject(data);
			String returnCode = jsonObject.optString("code");
			// Fields are copied only when code is the string "0". Any other code, or a missing
			// one, gives an empty UserInfo, and the code itself is not stored.
			if ("0".equals(returnCode)) {
				userInfo.setUid(jsonObject.optString("ssouid"));
				// optString returns "" for an absent key, so each missing field becomes an empty
				// string rather than null.
				userInfo.setSid(jsonObject.optString("sid", ""));
				userInfo.setFullName(jsonObject.optString("fullname", ""));
				userInfo.setImgurl(jsonObject.optString("iconUrl", ""));
				userInfo.setMobilePhone(jsonObject.optString("mobilePhone", ""));
				userInfo.setEmail(jsonObject.optString("email", ""));
			}
		} catch (Exception e) {
			// Invalid JSON is logged and the empty UserInfo is returned.
			e.printStackTrace();
		}
		return userInfo;
	}

}
