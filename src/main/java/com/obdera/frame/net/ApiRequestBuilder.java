/*
 * Turns an ApiRequestType value into either a full URL with a query string or a separate parameter
 * map, signing most calls with a pkey hash. buildUrl gets the endpoint from baseUrl. For the
 * query-string types it then fills a map with time, device and app identifiers plus a hash over
 * some of them, and appends the map with appendQueryParams. Login, register, phone and check-sign
 * requests get only the bare endpoint from buildUrl; their fields come from buildParams instead.
 */
package com.obdera.frame.net;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.obdera.frame.api.ApiRequestType;
import com.obdera.frame.crypto.HashUtil;
import com.obdera.frame.model.AccountInfo;
import com.obdera.frame.model.FeedbackInfo;
import com.obdera.frame.model.UserProfile;
import com.obdera.frame.api.ApiRequest;
import com.obdera.frame.util.DateUtil;
import com.obdera.frame.util.DeviceInfo;
import com.obdera.frame.util.PackageUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

public class ApiRequestBuilder {

	/**
	 * AppConfig properties captured at construction; they supply the domain and the MEMBER_API,
	 * USER_LOGIN and USER_REGISTER entries.
	 */
	protected Properties properties;
	protected Context context;

	public ApiRequestBuilder(Context context) {
		this.context = context;
		properties = AppConfig.getInstance().getProperties();
	}

	/**
	 * Returns urlString unchanged when either argument is null. Otherwise each map entry is added
	 * as an encoded query parameter, in the map's iteration order, after any query the URL already
	 * has; e.g. a URL with no query and {a=1} gives url?a=1.
	 */
	public static String appendQueryParams(String urlString,
			Map<String, String> params) {
		if (urlString == null || params == null) {
			return urlString;
		}
		Uri.Builder builder = Uri.parse(urlString).buildUpon();
		for (Map.Entry<String, String> param : params.entrySet()) {
			builder.appendQueryParameter(param.getKey(), param.getValue());
		}
		return builder.toString();
	}

	/**
	 * 请求url
	 * 
	 * @param request
	 * @return
	 */
	public String buildUrl(ApiRequest request) {
		String url = "";
		if (request instanceof ApiRequestType) {
			Map<String, String> params = new HashMap<String, String>();
			// Every type puts this into the map, but only the cases that call appendQueryParams
			// send it; login, register, phone and check-sign return the bare endpoint and discard
			// params.
			params.put("random", String.valueOf(new Random().nextLong()));
			Date date = new Date();
			String time = DateUtil.format(date);
			Object arg = null;
			ApiRequestType actionType = (ApiRequestType) request;
			// arg may be null and only this lookup guards for that; the TOKEN, MEMBERLEVEL,
			// USEITME and CHECKNAME cases call arg.getValue() directly, so they require a non-null
			// arg.
			if (actionType.arg != null) {
				arg = actionType.arg.getData();
			}
			String appKey;
			String pkey;
			switch (actionType) {
			case REQUEST_FEEDBACK:
				String content = "";
				String email = "";
				if (arg != null && arg instanceof FeedbackInfo) {
					FeedbackInfo feedbackInfo = (FeedbackInfo) arg;
					content = feedbackInfo.content;
					email = feedbackInfo.email;
				}
				params.put("time", time);
				// pkey is the hash of the formatted time followed by the fixed suffix string; the
				// same time value is also sent as the time parameter.
				pkey = HashUtil.hash(time + "YOUR_SALT");
				params.put("pkey", pkey);
				params.put("deviceid", DeviceInfo.getDeviceId(context));
				params.put("appkey", DeviceInfo.getAppKey(context));
				params.put("version", DeviceInfo.getVersionName(context));
				params.put("content", content);
				params.put("email", email);
				url = appendQueryParams(baseUrl(request), params);
				break;
			case REQUEST_LOGIN:
			case REQUEST_RESGITER:
				// 含密码，参数由buildParams放在请求体中
				url = baseUrl(request);
				break;
			case REQUEST_PHONE:
				url = baseUrl(request);
				break;
			case REQUEST_CHECKSIGN:
				url = baseUrl(request);
				break;
			case REQUEST_TOKEN:
				String uid = actionType.arg.getValue();
				appKey = DeviceInfo.getAppKey(context);
				String token = DeviceInfo.getToken(context);
				params.put("time", time);
				pkey = HashUtil.hash(time + "YOUR_SALT");
				params.put("pkey", pkey);
				params.put("platform", "1");
				params.put("appkey", appKey);
				params.put("userid", uid);
				// The token is sent as the app key and the device token joined with an underscore,
				// e.g. app key abc and token xyz give abc_xyz.
				params.put("token", appKey + "_" + token);
				url = appendQueryParams(baseUrl(request), params);
				break;
			case REQUEST_MEMBERLEVEL:
				String memberLevel = actionType.arg.getValue();
				params.put("time", time);
				String deviceId = DeviceInfo.getDeviceId(context);
				appKey = DeviceInfo.getAppKey(context);
				params.put("appkey", appKey);
				params.put("deviceid", deviceId);
				params.put("memberLevel", memberLevel);
				// The hash input is appkey, memberLevel, deviceid and time concatenated in that
				// order before the fixed suffix; changing any of these values or their order
				// changes the hash.
				params.put("pkey",
						HashUtil.hash(appKey + memberLevel + deviceId + time
								+ "YOUR_SALT"));
				url = appendQueryParams(baseUrl(request), params);
				break;
			case REQUEST_USEITME:
				params.put("time", time);
				pkey = HashUtil.hash(time + "YOUR_SALT");
				params.put("pkey", pkey);
				params.put("deviceid", DeviceInfo.getDeviceId(context));
				params.put("appkey", DeviceInfo.getAppKey(context));
				params.put("totaltime", actionType.arg.getValue());
				url = appendQueryParams(baseUrl(request), params);
				break;
			case REQUEST_CHECKNAME:
				String cmd = "YOUR_CHECK_KEY";
				String checkname = actionType.arg.getValue();
				// Unlike the other cases, the hash input starts with the key in cmd and ends with
				// the username, and the literal ucChkExist also goes out as the cmd parameter.
				pkey = HashUtil.hash(cmd + time + "ucChkExist" + checkname);
				params.put("cmd", "ucChkExist");
				params.put("username", checkname);
				params.put("pkey", pkey);
				params.put("time", time);
				url = appendQueryParams(baseUrl(request), params);
				break;
			case REQUEST_RECOMMEND:
				appKey = "YOUR_APP_KEY";
				// The APPKEY meta-data entry replaces the fixed default; the default stays only
				// when NameNotFoundException is caught.
				try {
					appKey = context
							.getPackageManager()
							.getApplicationInfo(context.getPackageName(),
									PackageManager.GET_META_DATA).metaData
							.getString("APPKEY");
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				// This case uses DateUtil.formatDate, a different formatter from the
				// DateUtil.format used for every other time value in this class.
				String currentTime = DateUtil.formatDate(new Date());
				params.put("pkey", HashUtil.hash(currentTime + appKey + "YOUR_SALT"));
				params.put("time", currentTime);
				params.put("appKey", appKey);
				params.put("preTime", "");
				url = appendQueryParams(baseUrl(request), params);
			default:
				break;
			}
		}
		return url;
	}
	
	/**
	 * Fills parameters for the types whose buildUrl result is the bare endpoint; any other type
	 * gets an empty map. arg is read with the same null guard as in buildUrl, but REQUEST_PHONE
	 * calls getValue directly and needs a non-null arg.
	 */
	public Map<String, String> buildParams(ApiRequestType apiType) {
		Map<String, String> params = new HashMap<String, String>();
		String appKey = DeviceInfo.getAppKey(context);
		Date date = new Date();
		String time = DateUtil.format(date);
		Object arg = apiType.arg != null ? apiType.arg.getData() : null;
		switch (apiType) {
		case REQUEST_PHONE:
			String content = apiType.arg.getValue();
			params.put("time", time);
			String pkey = HashUtil.hash(time + "YOUR_SALT");
			params.put("pkey", pkey);
			params.put("appkey", appKey);
			params.put("content", content);
			break;
		case REQUEST_LOGIN:
			String userName = "";
			String userpwd = "";
			if (arg != null && arg instanceof AccountInfo) {
				AccountInfo account = (AccountInfo) arg;
				userName = account.userName;
				userpwd = account.password;
			}
			String domain = properties.getProperty("domain");
			// The hash input is username, domain and password followed by a fixed string; register
			// uses the same layout with a trimmed username.
			pkey = HashUtil.hash(userName + domain + userpwd + "androidYOUR_SALT");
			params.put("mid", DeviceInfo.getDeviceId(context));
			params.put("username", userName);
			params.put("passwd", userpwd);
			params.put("pkey", pkey);
			params.put("domain", domain);
			params.put("memberlevel", "android");
			params.put("memberkey", "YOUR_MEMBER_KEY");
			break;
		case REQUEST_RESGITER:
			String username = "";
			String password = "";
			String realname = "";
			String mobile = "";
			if (arg != null && arg instanceof UserProfile) {
				UserProfile userinfo = (UserProfile) arg;
				username = userinfo.userName;
				password = userinfo.password;
				realname = userinfo.realName;
				mobile = userinfo.callPhone;
			}
			String domain2 = properties.getProperty("domain");
			// Username and real name are trimmed before hashing and sending, but the password is
			// not, so spaces in a password reach both the hash and the passwd field.
			String pkey2 = HashUtil.hash(username.trim() + domain2 + password
					+ "androidYOUR_SALT");
			params.put("mid", DeviceInfo.getDeviceId(context));
			params.put("username", username.trim());
			params.put("passwd", password);
			params.put("realname", realname.trim());
			params.put("mobile", mobile);
			params.put("pkey", pkey2);
			params.put("domain", domain2);
			params.put("memberlevel", "android");
			params.put("memberkey", "YOUR_MEMBER_KEY");
			params.put("appKey", DeviceInfo.getAppKey(context));
			params.put("level", DeviceInfo.getLevel(context));
			break;
		case REQUEST_CHECKSIGN:
			String sign = PackageUtil.getSign(context);
			// The value from PackageUtil.getSign is hashed together with appKey and time, in that
			// order, before the fixed suffix.
			pkey = HashUtil.hash(appKey + sign + time + "YOUR_SALT");
			params.put("time", time);
			params.put("pkey", pkey);
			params.put("sign", sign);
			params.put("appkey", appKey);
			break;
		default:
			break;
		}
		return params;

	}

	/**
	 * 取得baseUrl String
	 * 
	 * @param request
	 * @return
	 */
	public String baseUrl(ApiRequest request) {
		// Most endpoints are fixed strings. Login and register join MEMBER_API with USER_LOGIN or
		// USER_REGISTER from the properties, so a missing entry becomes the text null inside the
		// URL. Unknown types leave the result empty rather than null.
		String url = "";
		if (request instanceof ApiRequestType) {
			ApiRequestType actionType = (ApiRequestType) request;
			switch (actionType) {
			case REQUEST_FEEDBACK:
				url = "http://manage.mobile.vendor.example/analysisApi/uploadFeedback.shtm";
				break;
			case REQUEST_LOGIN:
				url = properties.getProperty("MEMBER_API");
				url += properties.getProperty("USER_LOGIN");
				break;
			case REQUEST_RESGITER:
				url = properties.getProperty("MEMBER_API");
				url += properties.getProperty("USER_REGISTER");
				break;
			case REQUEST_PHONE:
				url = "http://manage.mobile.vendor.example/analysisApi/batchUploadBaseInfo.shtm";
				break;
			case REQUEST_CHECKSIGN:
				url = "http://manage.mobile.vendor.example/analysisApi/checkSign.shtm";
				break;
			case REQUEST_TOKEN:
				url = "http://manage.mobile.vendor.example/analysisApi/uploadToken.shtm";
				break;
			case REQUEST_MEMBERLEVEL:
				url = "http://manage.mobile.vendor.example/analysisApi/updateAppMemberLevel.shtm";
				break;
			case REQUEST_USEITME:
				url = "http://manage.mobile.vendor.example/analysisApi/uploadUseTime.shtm";
				break;
			case REQUEST_CHECKNAME:
				url = "http://portal.vendor.example/api/index.php";
				break;
			case REQUEST_RECOMMEND:
				url = "http://manage.mobile.vendor.example/analysisApi/getReccommendList.shtm";
				break;
			default:
				break;
			}
		}
		return url;
	}
}
