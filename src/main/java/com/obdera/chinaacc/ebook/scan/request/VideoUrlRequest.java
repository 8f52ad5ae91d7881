/*
 * Asks the server for a playable URL for a course video and writes it into the ScanCware given
 * through setVideo. setVideo must be called before request(), since both the signing and the reply
 * handler use the video. Codes 1 and 2 give what 0, arg1 10001 and the updated video, and code 1
 * also stores the remaining free-view count. Code -1 gives what 100 and sets the stored count to
 * zero. Any other code or a parse failure gives -1, and a network failure gives -2.
 */
package com.obdera.chinaacc.ebook.scan.request;

import android.os.Message;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequestWithBody;
import com.obdera.chinaacc.ebook.app.config.ApiConstants;
import com.obdera.chinaacc.ebook.app.config.AppPreferences;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.util.AppUrls;
import com.obdera.chinaacc.ebook.app.util.DateUtils;
import com.obdera.chinaacc.ebook.scan.bean.ScanCware;
import com.obdera.chinaacc.ebook.scan.callback.MessageHandler;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.frame.crypto.HashUtil;
import com.obdera.frame.log.LogHelper;
import com.obdera.frame.util.StringUtil;

import java.util.Date;
import java.util.Map;

import org.json.JSONObject;

public class VideoUrlRequest {

	private MessageHandler listener;
	/**
	 * The same instance is changed in place by the reply handler and returned in msg.obj.
	 */
	private ScanCware video;

	public VideoUrlRequest(MessageHandler listener) {
		this.listener = listener;
	}

	public void setVideo(ScanCware video) {
		this.video = video;
	}

	public void request() {

		String url = AppUrls.getBaseUrl() + ApiConstants.SCAN_VIDEO_URL;
		StringRequestWithBody request = new StringRequestWithBody(url, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {

				LogHelper.debug("ScanVideoUrlRequest", "response: " + response);
				if (listener != null) {
					Message msg = Message.obtain();
					JSONObject json = null;
					try {
						json = new JSONObject(response);
						String freeCount = json.optString("freeCount");
						int code = json.optInt("code");
						// Code 2 sets the URL but leaves the stored free count as it is.
						if (code == 1 || code == 2) {
							JSONObject videoInfo = json.optJSONObject("videoInfo");
							video.setVideoUrl(videoInfo.optString("videourl"));
							if (code == 1) {
								// Example: freeCount "3" stores 3. A missing or non-numeric
								// freeCount throws here after the URL is set, and the catch
								// reports -1.
								AppPreferences.getInstance().setScanCourseVideoCount(Integer.parseInt(freeCount));
							}
							msg.what = 0;
							msg.arg1 = 10001;
							msg.obj = video;

						} else if (json.optInt("code") == -1) {
							// 免费次数已用完
							msg.what = 100;
							msg.obj = json.opt("msg");
							AppPreferences.getInstance().setScanCourseVideoCount(0);
						} else {
							// 返回失败
							msg.what = -1;
							msg.obj = json.opt("msg");
						}
					} catch (Exception e) {
						e.printStackTrace();
						LogHelper.debug("QuestionAnalysisRequest", e.toString());
						// 返回失败
						msg.what = -1;
						// json is null when the body is not JSON, so obj is null in that case.
						msg.obj = json != null ? json.opt("msg") : null;
					}
					listener.handleMessage(msg);
				}
			}

		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				if (listener != null) {
					Message msg = Message.obtain();
					msg.what = -2;
					listener.handleMessage(msg);
				}

			}
		});

		try {
			Map<String, String> paramMap = request.getParams();

			String time = DateUtils.formatDate(new Date());
			// The hash input joins videoID, innerCwareID, account ID, the int 1 (appended as "1"),
			// time and sign key in that order. The first three and time are also sent as separate
			// fields.
			String pkey = HashUtil.hash(video.getVideoID()+""
							+ video.getInnerCwareID()
							+ PageExtra.getAccountId() + 1 + time + AppUrls.getSignKey());

			paramMap.put("userID", PageExtra.getAccountId());

			paramMap.put("videoID", video.getVideoID() + "");
			paramMap.put("innerCwareID", video.getInnerCwareID()+"");
			paramMap.put("platformSource", "1");
			paramMap.put("version", PageExtra.getSessionToken());

			paramMap.put("time", time);
			paramMap.put("pkey", pkey);
			paramMap.put("cdn", "1");

			LogHelper.debug("ScanVideoUrlRequest", url);

		} catch (AuthFailureError e) {
			e.printStackTrace();
		}

		BaseApplication.getInstance().getRequestQueue().add(request);
	}
}
