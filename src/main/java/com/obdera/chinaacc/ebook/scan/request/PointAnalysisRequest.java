/*
 * Loads the analysis text for one knowledge point and hands the point back through a
 * MessageHandler. setPoint must be called before send(), because send() signs with the point id
 * and parsePoint writes the analysis into that same object. The response listener reports what 0
 * with the updated point in obj. It reports -1 when the server code is not 1 or parsing throws,
 * and -2 on a network error.
 */
package com.obdera.chinaacc.ebook.scan.request;

import android.os.Message;

import com.android.volley.AuthFailureError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequestWithBody;
import com.obdera.chinaacc.ebook.app.config.ApiConstants;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.util.AppUrls;
import com.obdera.chinaacc.ebook.app.util.DateUtils;
import com.obdera.chinaacc.ebook.scan.callback.MessageHandler;
import com.obdera.chinaacc.ebook.scan.bean.ScanPoint;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.frame.crypto.HashUtil;
import com.obdera.frame.log.LogHelper;
import com.obdera.frame.util.StringUtil;

import java.util.Date;
import java.util.Map;

import org.json.JSONObject;

/**
 * 
 * ClassName: PointAnalysisRequest <br/>
 * Description: 知识点解析请求<br/>
 */
public class PointAnalysisRequest {

	private MessageHandler callback;

	/**
	 * Shared by send() and parsePoint; the server's description is written into this object
	 * itself, not into a new one.
	 */
	private ScanPoint point;

	/**
	 * 
	 * 知识点解析请求服务类
	 * 
	 * @param callback
	 */
	public PointAnalysisRequest(MessageHandler callback) {
		this.callback = callback;
	}

	public void setPoint(ScanPoint point) {
		this.point = point;
	}

	public void send() {

		String requestUrl = AppUrls.getBaseUrl()
				+ ApiConstants.POINT_ANALYSIS;
		// 设置多类型API请求
		StringRequestWithBody request = new StringRequestWithBody(requestUrl,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						LogHelper.debug("PointAnalysisRequest", "response: "
								+ response);
						if (null != callback) {
							Message msg = Message.obtain();
							ScanPoint point = parsePoint(response);
							if (point == null)
							{
								msg.what = -1;
							}else
							{
								msg.what = 0;
								// On success parsePoint returns this same field, so the local
								// variable and the field refer to one object.
								msg.obj = PointAnalysisRequest.this.point;								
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
		Map<String, String> map = null;
		try {
			map = request.getParams();
			String time = DateUtils.formatDate(new Date());
			// The signature input is point id, time and app key concatenated, then hashed; only
			// the point id is signed among the request's values.
			String pkey = point.getPointID() + time + AppUrls.getKey(); // 所有接口参数值都要加上密钥，然后再处理
			pkey = HashUtil.hash(pkey);
			map.put("pointid", point.getPointID() + "");
			map.put("version", PageExtra.getSessionToken());
			map.put("platformSource", "1");
			map.put("time", time);
			map.put("pkey", pkey);

		} catch (AuthFailureError e) {
			e.printStackTrace();
		}
		LogHelper.debug("PointAnalysisRequest",
				StringUtil.buildUrl(requestUrl, map));
		BaseApplication baseApplication = BaseApplication.getInstance();
		RequestQueue requestQueue = baseApplication.getRequestQueue();

		requestQueue.add(request);

	}

	private ScanPoint parsePoint(String response) {
		ScanPoint knowpoint = null;
		try {
			JSONObject jsonobj = new JSONObject(response);

			int code = jsonobj.optInt("code");
			// Only code 1 is success; a missing code reads as 0 through optInt and returns null,
			// which gives what -1.
			if (code != 1)
				return knowpoint;

			String pointDescribe = jsonobj.optString("pointDescribe");
			// The shared point is changed in place, so any holder of that object sees the new
			// analysis.
			point.setAnalysis(pointDescribe);
			knowpoint = point;

		} catch (Exception e) {
			e.printStackTrace();
			LogHelper.debug("QuestionAnalysisRequest", e.toString());
		}
		return knowpoint;
	}
}
