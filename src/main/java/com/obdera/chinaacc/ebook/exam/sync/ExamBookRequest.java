/*
 * Volley GET request that fetches, for one user, the books that have questions, each with its
 * chapters and sections and the question count at every level. The URL carries uid, a time stamp
 * and pkey, a hash of uid, time and the app key, so each request is signed for the moment it is
 * built. parseNetworkResponse turns the JSON tree into ExamEbook, ExamChapter and ExamSection
 * objects, stamping each with uid and the book ID, and deliverResponse hands the list to the
 * listener.
 */
package com.obdera.chinaacc.ebook.exam.sync;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.obdera.chinaacc.ebook.app.config.ApiConstants;
import com.obdera.chinaacc.ebook.app.util.AppUrls;
import com.obdera.chinaacc.ebook.app.util.DateUtils;
import com.obdera.chinaacc.ebook.exam.model.ExamChapter;
import com.obdera.chinaacc.ebook.exam.model.ExamEbook;
import com.obdera.chinaacc.ebook.exam.model.ExamSection;
import com.obdera.frame.crypto.HashUtil;
import com.obdera.frame.log.LogHelper;
import com.obdera.frame.util.StringUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 用户有题目的图书及其章节题量; code 不为 "1" 时交给 listener 的是 null
 */
public class ExamBookRequest extends Request<List<ExamEbook>> {
	private Response.Listener<List<ExamEbook>> listener;
	private String uid;

	public ExamBookRequest(String uid, Response.Listener<List<ExamEbook>> listener, Response.ErrorListener errorListener) {
		super(Method.GET, buildUrl(uid), errorListener);
		this.listener = listener;
		this.uid = uid;
	}

	private static String buildUrl(String uid) {
		// The time is taken once and used both as a parameter and inside pkey, so the two always
		// agree.
		String time = DateUtils.formatTime(new Date());
		Map<String, String> params = new HashMap<String, String>();
		params.put("uid", uid);
		params.put("time", time);
		params.put("pkey", HashUtil.hash(uid + time + AppUrls.getKey()));
		return StringUtil.buildUrl(AppUrls.getBaseUrl() + ApiConstants.EXAM_BOOKS, params);
	}

	@Override
	protected Response<List<ExamEbook>> parseNetworkResponse(NetworkResponse response) {
		// A parse error after the list is created leaves the books built so far; a failure before
		// that leaves null.
		List<ExamEbook> books = null;
		try {
			String data = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
			LogHelper.info("ExamBookRequest", data);
			JSONObject obj = new JSONObject(data);
			if ("1".equals(obj.optString("code"))) {
				books = new ArrayList<ExamEbook>();
				JSONArray bookArray = obj.getJSONArray("ebookList");
				for (int i = 0; i < bookArray.length(); i++) {
					JSONObject b = bookArray.getJSONObject(i);
					String ebookId = b.optString("ebookID");
					ArrayList<ExamChapter> chapters = new ArrayList<ExamChapter>();
					JSONArray chapterArray = b.getJSONArray("chapterList");
					for (int j = 0; j < chapterArray.length(); j++) {
						JSONObject c = chapterArray.getJSONObject(j);
						ArrayList<ExamSection> sections = new ArrayList<ExamSection>();
						JSONArray sectionArray = c.getJSONArray("sectionList");
						for (int k = 0; k < sectionArray.length(); k++) {
							JSONObject s = sectionArray.getJSONObject(k);
							// Sections take their chapter ID from the enclosing chapter object;
							// the section JSON is not read for it.
							sections.add(new ExamSection(s.optString("sectionID"), s.optString("sectionName"),
									s.optInt("quesCnt"), c.optString("chapterID"), uid, ebookId));
						}
						chapters.add(new ExamChapter(uid, ebookId, c.optString("chapterID"), c.optString("chapterName"),
								c.optInt("quesCnt"), sections));
					}
					books.add(new ExamEbook(uid, ebookId, b.optString("ebookName"), b.optString("ebookIcon"),
							b.optInt("quesCnt"), chapters));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Parse failures are swallowed here, so parsing never reaches the error listener; the
		// result is always delivered as a success.
		return Response.success(books, HttpHeaderParser.parseCacheHeaders(response));
	}

	@Override
	protected void deliverResponse(List<ExamEbook> response) {
		listener.onResponse(response);
	}
}
