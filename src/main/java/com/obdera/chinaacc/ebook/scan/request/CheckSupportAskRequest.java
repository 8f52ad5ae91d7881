/*
 * Asks the server whether questions are supported for a board and an optional knowledge point, and
 * reports the answer through a MessageHandler. The constructor fixes the endpoint URL. send()
 * builds a POST request, fills in signed form parameters, and queues it on the application-wide
 * Volley queue. The listeners turn the reply into a Message: what 0 with the server's code string
 * in obj, or what -2 on a network error or unparseable JSON. When the caller passed board "0", the
 * board id the server chose comes back in arg1.
 */
package com.obdera.chinaacc.ebook.scan.request;

import android.content.Context;
import android.os.Message;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequestWithBody;
import com.obdera.chinaacc.ebook.app.config.ApiConstants;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.util.AppUrls;
import com.obdera.chinaacc.ebook.app.util.DateUtils;
import com.obdera.chinaacc.ebook.scan.callback.MessageHandler;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.frame.crypto.HashUtil;
import com.obdera.frame.log.LogHelper;
import com.obdera.frame.util.DeviceInfo;
import com.obdera.frame.util.StringUtil;

import java.util.Date;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * ClassName: CheckSupportAskRequest <br/>
 * Description: 检查是否支持提问或答疑请求
 * 
 */
public class CheckSupportAskRequest {

	/**
	 * Hashed into pkey and sent as boardID; the value "0" makes the response handler read the
	 * server's boardID back into arg1.
	 */
	private String boardId;// 板块ID

	private String pointId;// 知识点ID

	private Context context;

	private String requestUrl;

	private MessageHandler callback;

	/**
	 * 
	 * 检查是否支持提问或答疑请求
	 * 
	 * @param boardId
	 * @param pointId
	 * @param context
	 * @param callback
	 */
	public CheckSupportAskRequest(Context context, String boardId,
			String pointId, MessageHandler callback) {
		this.boardId = boardId;
		this.pointId = pointId;
		this.context = context;
		this.callback = callback;
		requestUrl = AppUrls.getBaseUrl() + ApiConstants.CHECK_SUPPORT_ASK;
	}

	public void send() {

		StringRequestWithBody request = new StringRequestWithBody(Request.Method.POST,
				requestUrl, new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						LogHelper.debug("CheckIsSupportAskRequest", response);
						if (null != callback) {
							Message msg = Message.obtain();
							try {
								JSONObject obj = new JSONObject(response);
								String resultCode = obj.optString("code");
								obj.optString("msg");
								// arg1 is filled only when the caller sent board "0" and the reply
								// carries boardID; otherwise it keeps the cleared value
								// Message.obtain() gives, 0.
								if ("0".equals(boardId) && obj.has("boardID")) {
									String serverBoardId = obj.optString("boardID");
									try {
										// A non-numeric boardID is caught here, so the message is
										// still delivered with what 0 and arg1 left at 0.
										msg.arg1 = Integer.parseInt(serverBoardId);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
								// what 0 only means the reply parsed; the handler must still
								// inspect the server's code in msg.obj, which is an empty string
								// when the reply has no code.
								msg.what = 0;
								msg.obj = resultCode;
							} catch (JSONException e) {
								// Malformed JSON is reported with the same -2 code as a network
								// failure.
								msg.what = -2;
								e.printStackTrace();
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
		Map<String, String> map;
		try {
			// Parameters are written into the map returned by getParams(); nothing else passes
			// them to the request before it is queued.
			map = request.getParams();
			String time = DateUtils.formatDate(new Date()); // 格式化时间
			String accountId = PageExtra.getAccountId(); // 账号id
			// The signature input is account id, board id, time and app key concatenated in that
			// order, then hashed; for example account "A" and board "0" give "A0"+time+key. The
			// same time string is sent as "time", so its format must match on both sides.
			String resultString = accountId + boardId + time
					+ AppUrls.getKey();// 参数加密
			String pkey = HashUtil.hash(resultString);
			map.put("pkey", pkey);
			map.put("time", time);
			map.put("uid", accountId);
			map.put("boardID", boardId);
			// pointID is left out for a null or empty point id, and it is never part of the hash.
			if (!StringUtil.isEmpty(pointId)) {
				map.put("pointID", pointId);
			}
			map.put("platformSource", "1");
			map.put("version", DeviceInfo.getVersionName(context));

			LogHelper.debug("CheckIsSupportAskRequest",
					StringUtil.buildUrl(requestUrl, map));

		} catch (AuthFailureError e) {
			e.printStackTrace();
		}
		// 发送请求
		BaseApplication baseApplication = BaseApplication.getInstance();
		RequestQueue requestQueue = baseApplication.getRequestQueue();
		requestQueue.add(request);

	}
}
