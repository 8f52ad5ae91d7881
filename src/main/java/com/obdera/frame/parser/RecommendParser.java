/*
 * Turns a JSON response listing recommended apps into a list of RecordInfo, registered under
 * REQUEST_RECOMMEND. The list stays empty for empty input, for a code other than "1", or when the
 * reccommendList key is absent. Otherwise each array element becomes one RecordInfo, added in
 * array order.
 */
package com.obdera.frame.parser;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.obdera.frame.api.ApiRequestType;
import com.obdera.frame.model.RecordInfo;
import com.obdera.frame.request.ResponseParser;

public class RecommendParser implements ResponseParserInterface {

	@Override
	public Object parse(Context context, ResponseParser parser, String data) {
		return parseRecommend(context, parser, data);
	}

	@Override
	public String getRequestType() {
		return ApiRequestType.REQUEST_RECOMMEND.name();
	}

	/**
	 * 推荐app数据解析器
	 */
	public List<RecordInfo> parseRecommend(Context pContext, ResponseParser parser,
			String data) {
		List<RecordInfo> recommendList = new ArrayList<RecordInfo>();
		// Both null and "" return the empty list before any JSON parsing.
		if (TextUtils.isEmpty(data)) {
			return recommendList;
		}
		try {
			JSONObject jsonObject = new JSONObject(data);
			// getString throws when code is missing, and the catch below turns that into an empty
			// list.
			String status = jsonObject.getString("code");
			if ("1".equals(status)) {
				if(jsonObject.has("reccommendList")){
					JSONArray jsonArray = jsonObject.getJSONArray("reccommendList");
					int length = jsonArray.length();
					for (int i = 0; i < length; i++) {
						// Each element's values go into generically named RecordInfo setters, as
						// the field comments record; for example, appPackageName is stored through
						// setUrl.
						JSONObject json = jsonArray.getJSONObject(i);
						RecordInfo recordInfo = new RecordInfo();
						recordInfo.setName(json.optString("recomid"));//详情ID
						recordInfo.setUrl(json.optString("appPackageName"));//APP包名
						recordInfo.setType(json.optString("appName"));//APP本身名称
						recordInfo.setDate(json.optString("appNameRecommend"));//APP推荐名称
						recordInfo.setAuthor(json.optString("platform"));//平台类型
						recordInfo.setSummary(json.optString("siteName"));//站点名
						recordInfo.setCategory(json.optString("downloadlink"));//下载路径
						recordInfo.setTag(json.optString("appUrl"));//APP图标地址
						// optInt gives 0 when orderShow is absent or not numeric.
						recordInfo.setCount(json.optInt("orderShow"));//排序
						recommendList.add(recordInfo);
					}
				}
			}
		} catch (Exception e) {
			// If one element fails to parse, the records added before it stay in the returned
			// list.
			e.printStackTrace();
		}
		return recommendList;
	}

}
