/*
 * Fetches per-book answer counts for the logged-in user and stores them locally. requestAnswers
 * sends a request built from uid, time and a hash, and answerListener writes each book's count and
 * the summed total to FaqStore. The shared static instance is dropped after an error or a
 * non-empty reply, so the next getInstance builds a new loader with the caller's context.
 */
package com.obdera.chinaacc.ebook.faq.service;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obdera.chinaacc.ebook.app.config.ApiConstants;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.util.AppUrls;
import com.obdera.chinaacc.ebook.app.util.DateUtils;
import com.obdera.chinaacc.ebook.faq.entity.FaqAnswer;
import com.obdera.chinaacc.ebook.faq.net.AnswerCountRequest;
import com.obdera.chinaacc.ebook.faq.store.FaqStore;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.frame.crypto.HashUtil;
import com.obdera.frame.log.LogHelper;
import com.obdera.frame.util.NetworkUtil;
import com.obdera.frame.util.StringUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FaqAnswerLoader {
	private static FaqAnswerLoader instance;
	private Context context;

	public FaqAnswerLoader(Context context) {
		this.context = context;
	}

	/**
	 * Lazily created; the context passed by the first caller is kept until a response clears
	 * instance.
	 */
	public static FaqAnswerLoader getInstance(Context context) {
		if (instance == null) {
			instance = new FaqAnswerLoader(context);
		}
		return instance;
	}

	public void requestAnswers() {
		String uid = PageExtra.getAccountId();
		boolean isLogin = PageExtra.isLoggedIn();
		// Without network or login nothing is sent and instance stays set.
		if (NetworkUtil.isNetworkAvailable(context) && isLogin) {
			LogHelper.error("main", "TimeTask");

			String time = DateUtils.format(new Date());
			// pkey is a hash of uid, the formatted current time and the app key, and is sent
			// alongside uid and time.
			String pkey = HashUtil.hash(uid + time + AppUrls.getKey());

			Map<String, String> paramsMap = new HashMap<String, String>();
			paramsMap.put("uid", uid);
			paramsMap.put("pkey", pkey);
			paramsMap.put("time", time);
			String url = StringUtil.buildUrl(AppUrls.getBaseUrl()
					+ ApiConstants.FAQ_ANSWER_COUNT_PATH, paramsMap);

			BaseApplication.getInstance().getRequestQueue().add(new AnswerCountRequest(url, answerListener,
							new Response.ErrorListener() {
								@Override
								public void onErrorResponse(VolleyError error) {
									instance=null;
									LogHelper.error("main", "error");
								}
							}));
		}
	}

	Response.Listener<List<FaqAnswer>> answerListener = new Response.Listener<List<FaqAnswer>>() {

		@Override
		public void onResponse(List<FaqAnswer> response) {
			handleAnswers(response);
		}

		// Null and empty replies are only logged and leave instance set. For counts "2" and "3",
		// the loop stores each under its book id and then "5" under "faq_all_answer_count". A
		// non-numeric count makes Integer.parseInt throw after the books before it were saved.
		public void handleAnswers(List<FaqAnswer> faqAnswers) {
			if (faqAnswers == null) {
				LogHelper.error("main", "参数错误");
			} else if (faqAnswers.size() == 0) {
				LogHelper.error("main", "无数据");
			} else {
				int totalAnswerCount = 0;
				for (FaqAnswer faqAnswer : faqAnswers) {
					FaqStore.save(context, faqAnswer
							.getBookId(), faqAnswer.getFaqCnt());

					int faqCnt = Integer.parseInt(faqAnswer.getFaqCnt());
					totalAnswerCount = faqCnt + totalAnswerCount;
				}
				FaqStore.save(context, "faq_all_answer_count", String.valueOf(totalAnswerCount));
				LogHelper.error("FaqAnswerSuccessListener", "BaseUI FaqAnswerSuccessListener : "+totalAnswerCount);
				instance=null;
			}
		}
	};
}
