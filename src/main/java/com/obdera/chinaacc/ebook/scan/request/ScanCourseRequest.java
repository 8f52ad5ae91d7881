/*
 * Fetches the course videos linked to a set of knowledge points and delivers them as a
 * ScanCwareList through a MessageHandler. setParams must be called before send(), which signs uid,
 * guid and point ids into the POST parameters and queues the request. parseCourse builds the list
 * and also writes two things to AppPreferences: the video count, and a bought mark for the course
 * id when an item is paid. The listener reports what 0 with arg1 1000 and the list in obj. It
 * reports -1 on a non-1 code or a parse error, and -2 on a network error.
 */
package com.obdera.chinaacc.ebook.scan.request;

import android.os.Message;

import com.android.volley.AuthFailureError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequestWithBody;
import com.obdera.chinaacc.ebook.app.config.ApiConstants;
import com.obdera.chinaacc.ebook.app.config.AppPreferences;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.util.AppUrls;
import com.obdera.chinaacc.ebook.app.util.DateUtils;
import com.obdera.chinaacc.ebook.scan.callback.MessageHandler;
import com.obdera.chinaacc.ebook.scan.bean.ScanCware;
import com.obdera.chinaacc.ebook.scan.bean.ScanCwareList;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.frame.crypto.HashUtil;
import com.obdera.frame.log.LogHelper;
import com.obdera.frame.util.StringUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * ClassName: ScanCourseRequest <br/>
 * Description: 获取扫描课件列表请求<br/>
 */
public class ScanCourseRequest {

	private MessageHandler callback;

	/**
	 * Sent as pointidStr and included in the signature; this class passes it through unchanged.
	 */
	private String pointIds; // 知识点ID组

	private String guid;

	/**
	 * Not sent to the server; used only to record a purchase in AppPreferences when a returned
	 * item is paid.
	 */
	private String courseId; // 课程id

	/**
	 * 
	 * 试题对应的知识点请求获取扫描课程服务类
	 * 
	 * @param callback
	 */
	public ScanCourseRequest(MessageHandler callback) {
		this.callback = callback;
	}

	public void setParams(String pointIds, String courseId, String guid) {
		this.pointIds = pointIds;
		this.courseId = courseId;
		this.guid = guid;

	}

	public void send() {
		String requestUrl = AppUrls.getBaseUrl()
				+ ApiConstants.SCAN_COURSE;
		// 设置多类型API请求
		StringRequestWithBody request = new StringRequestWithBody(requestUrl,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						LogHelper.debug("ScanCourseRequest", "response: "
								+ response);
						// Parsing runs even when there is no callback, so the preference writes
						// happen regardless.
						ScanCwareList list = parseCourse(response);
						if (null != callback) {
							Message msg = Message.obtain();
							if (list == null) {
								msg.what = -1;
							} else {								
								msg.what = 0;
								// arg1 is set to the constant 1000 on every success.
								msg.arg1 = 1000;
								msg.obj = list;
							}
							callback.handleMessage(msg);
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						if (null != callback) {
							Message msg = Message.obtain();
							msg.what = -2;
							callback.handleMessage(msg);
						}
					}
				});

		try {
			Map<String, String> map = request.getParams();
			String time = DateUtils.formatDate(new Date());
			// The signature input concatenates account id, guid, point ids, time and app key in
			// that order; for example uid "U", guid "G" and ids "P" give "UGP"+time+key.
			String pkey = PageExtra.getAccountId() + guid + pointIds + time
					+ AppUrls.getKey(); 
			pkey = HashUtil.hash(pkey);
			map.put("uid", PageExtra.getAccountId());
			map.put("guid", guid);
			map.put("pointidStr", pointIds);
			map.put("platformSource", "1");
			map.put("version", PageExtra.getSessionToken()); // 版本号		
			map.put("time", time);
			map.put("pkey", pkey);
			LogHelper.debug("ScanCourseRequest",
					StringUtil.buildUrl(requestUrl, map));
		} catch (AuthFailureError e) {
			e.printStackTrace();
		}

		BaseApplication baseApplication = BaseApplication.getInstance();
		RequestQueue requestQueue = baseApplication.getRequestQueue();
		requestQueue.add(request);
	}

	private ScanCwareList parseCourse(String response) {
		ScanCwareList cwareList = null;
		List<ScanCware> cwareItemList = new ArrayList<ScanCware>();
		try {
			JSONObject jsonobj = new JSONObject(response);

			int code = jsonobj.optInt("code");
			// Any code other than 1, including a missing code, returns null and skips both
			// preference writes.
			if (code != 1)
				return cwareList;

			ScanCwareList result = new ScanCwareList();
			result.setVideoCount(jsonobj.optInt("videocount"));
			// The video count is saved as soon as the code is 1, before the item array is parsed,
			// so it stays saved even if later parsing fails.
			AppPreferences.getInstance().setScanCourseVideoCount(result.getVideoCount());
			result.setCwareCount(jsonobj.optInt("cwarecount"));
			result.setSkipUrl(jsonobj.optString("skipurl"));
			JSONArray cwareArray = jsonobj.optJSONArray("cwareList");

			if (cwareArray != null) {
				for (int i = 0; i < cwareArray.length(); ++i) {
					JSONObject obj = cwareArray.optJSONObject(i);
					if (obj != null) {
						ScanCware cwareItem = new ScanCware();
						cwareItem.setCwareImg(obj.optString("cwareImg"));
						cwareItem.setRowNum(obj.optInt("rownum"));
						cwareItem.setVideoID(obj.optInt("VideoID"));
						cwareItem.setInnerCwareID(obj.optInt("innerCwareID"));
						cwareItem.setTeacherList(obj.optString("TeacherList"));
						cwareItem.setVideoLen(obj.optInt("VideoLen"));
						cwareItem.setIsMobileClass(obj.optInt("IsMobileClass"));
						cwareItem.setVideoName(obj.optString("VideoName"));
						cwareItem.setCYearName(obj.optString("CYearName"));
						cwareItem.setPointID(obj.optInt("pointID"));
						cwareItem.setCwareHomeName(obj.optString("cwareHomeName"));
						cwareItem.setTimeStart(obj.optString("timeStart"));
						// Only paystas 1 marks an item bought; the course-level mark is written
						// again for each paid item.
						if (1 == obj.optInt("paystas")) {
							cwareItem.setIsBuy(true);
							AppPreferences.getInstance().markQuestPointBought(
									courseId);
						}

						cwareItemList.add(cwareItem);
					}
				}
			}
			// A missing cwareList array yields an empty list, not null, so a success with zero
			// items still reports what 0.
			result.setCwareList(cwareItemList);
			cwareList = result;
		} catch (Exception e) {
			e.printStackTrace();
			LogHelper.debug("QuestionAnalysisRequest", e.toString());
		}
		return cwareList;
	}
}
