/*
 * Lists every question of the signed-in account from the local FAQ table and refreshes it from the
 * server. Each time the page shows, showFaqs lists the stored rows at once. Then loadFaqs posts a
 * signed request; FaqSaveTask saves the response on a worker thread and messages handler, which
 * lists the table again. openFaq shows one question in a dialog, can jump back into the book, and
 * marks an answered question read before starting an upload. loadFaqs and openFaq are static so
 * OneBookFaqsAct reuses them with its own handler.
 */
package com.obdera.chinaacc.ebook.faq.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.config.ApiConstants;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.util.AppUrls;
import com.obdera.chinaacc.ebook.app.util.DateUtils;
import com.obdera.chinaacc.ebook.faq.adapter.FaqListAdapter;
import com.obdera.chinaacc.ebook.faq.db.FaqDao;
import com.obdera.chinaacc.ebook.faq.entity.Faq;
import com.obdera.chinaacc.ebook.faq.net.GetAllFaqRequest;
import com.obdera.chinaacc.ebook.faq.service.FaqSaveTask;
import com.obdera.chinaacc.ebook.faq.service.FaqUploader;
import com.obdera.chinaacc.ebook.read.ui.ReadActivity;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.frame.crypto.HashUtil;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 我的问答: 从服务器取用户的全部问题存入本地后列出; 点开看回答并标为已读
 */
public class MyAllFaqsAct extends Fragment {
	private ListView listView;
	private FaqListAdapter adapter;

	/** 本地保存完毕(FaqSaveTask 发 1)后重新列出 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Any message triggers a full reload. The Handler is bound to the looper of the thread
			// that created the fragment, so this runs there.
			showFaqs();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_my_all_faqs, container, false);
		listView = (ListView) view.findViewById(R.id.faq_list);
		listView.setEmptyView(view.findViewById(R.id.faq_empty));
		// Starts empty; onResume fills it from the table.
		adapter = new FaqListAdapter(getActivity(), null, "0");
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// openFaq may set isRead to "2" on this same Faq object, so the refresh redraws
				// the row with its new read state without a reload.
				openFaq(getActivity(), (Faq) adapter.getItem(position));
				adapter.notifyDataSetChanged();
			}
		});
		return view;
	}

	/** 首次显示及从设置、登录页回来（退出或换了帐号）时重新列出 */
	@Override
	public void onResume() {
		super.onResume();
		// Local rows appear first so the list is not blank while the network request runs.
		showFaqs();
		loadFaqs(getActivity(), handler);
	}

	/** MainActivity 再次显示本页时重新列出并取新的问题和已读状态 */
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			showFaqs();
			loadFaqs(getActivity(), handler);
		}
	}

	private void showFaqs() {
		// A null bookId takes every book of the current account.
		adapter.setItems(new FaqDao().getFaqs(null));
	}

	/**
	 * 取用户的全部问题, 由 FaqSaveTask 存入本地后向 handler 发消息 1
	 */
	public static void loadFaqs(final Activity activity, final Handler handler) {
		// Without a signed-in account nothing is sent and the handler gets no message.
		if (!PageExtra.isLoggedIn()) {
			return;
		}
		String uid = PageExtra.getAccountId();
		String time = DateUtils.formatTime(new Date());
		GetAllFaqRequest request = new GetAllFaqRequest(AppUrls.getBaseUrl() + ApiConstants.FAQ_LIST_PATH,
				new Response.Listener<List<Faq>>() {
					@Override
					public void onResponse(List<Faq> response) {
						// Saving runs off the main thread; FaqSaveTask reports back through
						// handler.
						new Thread(new FaqSaveTask(activity, handler, response)).start();
					}
				}, new Response.ErrorListener() {
					// A failed request is dropped without notice; the list keeps showing the
					// stored rows.
					@Override
					public void onErrorResponse(VolleyError error) {
					}
				});
		try {
			Map<String, String> params = request.getParams();
			params.put("uid", uid);
			params.put("time", time);
			// pkey hashes uid, time and the app key in that order, so the same time string must go
			// into both time and pkey.
			params.put("pkey", HashUtil.hash(uid + time + AppUrls.getKey()));
		} catch (AuthFailureError e) {
			e.printStackTrace();
		}
		BaseApplication.getInstance().getRequestQueue().add(request);
	}

	/**
	 * 显示问题与回答; 已回答的标为已读并上传。阅读中提的问题可回到原文位置
	 */
	public static void openFaq(final Activity activity, final Faq faq) {
		// Only isAnswer "1" counts as answered. Anything else shows the no-answer text and skips
		// the read marking below.
		boolean answered = "1".equals(faq.getIsAnswer());
		AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(faq.getFaqContent())
				.setMessage(answered ? activity.getString(R.string.faq_answer_format, faq.getAnswerer(),
						faq.getAnswerDate(), faq.getAnswerContent()) : activity.getString(R.string.faq_no_answer))
				.setPositiveButton(R.string.exam_ok, null);
		// faqType "2" is a question asked while reading; only those get the button that reopens
		// the book with its oid.
		if ("2".equals(faq.getFaqType())) {
			builder.setNegativeButton(R.string.faq_goto_book, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(activity, ReadActivity.class);
					intent.putExtra("bookId", faq.getBookId());
					intent.putExtra("bookName", faq.getBookName());
					intent.putExtra("isBuy", true);
					intent.putExtra("from", "faq");
					intent.putExtra("oid", faq.getOid());
					// 从阅读页的问题列表来时回到下面的阅读页（onNewIntent），不另开一个
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					activity.startActivity(intent);
				}
			});
		}
		builder.show();
		// Runs after the dialog is shown. A question already at "1" is not touched again, and
		// unanswered ones stay unread.
		if (answered && !"1".equals(faq.getIsRead())) {
			// Set on the shared object as well as in the table, so the calling list's
			// notifyDataSetChanged shows the row as read.
			faq.setIsRead("2");
			new FaqDao().setRead(faq.getFaqId());
			// Uploads every "2" row of the account, not just this one.
			FaqUploader.getInstance(activity).uploadUnsyncedFaqs();
		}
	}
}
