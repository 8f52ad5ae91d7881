/*
 * Lists the logged-in user's books that have questions, fetched with ExamBookRequest, and on a tap
 * stores the book's ID in AppPreferences before asking MainActivity to navigate. The list reloads
 * on every onResume and whenever an ACTION_REFRESH broadcast arrives through the receiver
 * registered with the view. One TextView serves both as the list's empty view and as the status
 * line: login prompt, loading, no books, or offline.
 */
package com.obdera.chinaacc.ebook.exam.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.config.AppPreferences;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.exam.model.ExamEbook;
import com.obdera.chinaacc.ebook.exam.sync.ExamBookRequest;
import com.obdera.chinaacc.ebook.shelf.ui.MainActivity;
import com.obdera.frame.activity.BaseApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * 考试: 用户所有有题目的图书; 选一本进入该书的章节(ExamBookDetailFrag)
 */
public class ExamAllBookFrag extends Fragment {
	public static final String ACTION_REFRESH = "com.obdera.chinaacc.exam.ACTION_REFRESH";
	private ListView listView;
	private TextView emptyView;
	private List<ExamEbook> books = new ArrayList<ExamEbook>();
	/**
	 * Registered in onCreateView and unregistered in onDestroyView, so refreshes only reach a
	 * fragment that has its views.
	 */
	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refresh();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_exam_all_book, container, false);
		listView = (ListView) view.findViewById(R.id.exam_book_list);
		emptyView = (TextView) view.findViewById(R.id.exam_empty);
		listView.setEmptyView(emptyView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// books is the list last shown, so position matches the tapped row.
				AppPreferences.getInstance().setExamEbookId(books.get(position).getEbookID());
				((MainActivity) getActivity()).onNavigate(202);
			}
		});
		getActivity().registerReceiver(refreshReceiver, new IntentFilter(ACTION_REFRESH));
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// 从设置、登录页回来（退出或换了帐号）时重新取图书列表
		refresh();
	}

	@Override
	public void onDestroyView() {
		getActivity().unregisterReceiver(refreshReceiver);
		super.onDestroyView();
	}

	/**
	 * 重新取图书列表
	 */
	public void refresh() {
		// When logged out, the list is cleared at once and no request is sent.
		if (!PageExtra.isLoggedIn()) {
			emptyView.setText(R.string.exam_login_first);
			show(new ArrayList<ExamEbook>());
			return;
		}
		emptyView.setText(R.string.data_loading_exam);
		BaseApplication.getInstance().getRequestQueue().add(new ExamBookRequest(PageExtra.getAccountId(),
				new Response.Listener<List<ExamEbook>>() {
					@Override
					public void onResponse(List<ExamEbook> response) {
						// A null response, which ExamBookRequest gives for a code other than "1",
						// keeps the rows already shown.
						emptyView.setText(R.string.exam_no_book);
						if (response != null) {
							show(response);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// On error the previous rows also stay; only the empty text changes, and
						// it is seen only when the list is empty.
						emptyView.setText(R.string.please_online_fault);
					}
				}));
	}

	private void show(List<ExamEbook> list) {
		books = list;
		List<String> rows = new ArrayList<String>();
		for (ExamEbook book : books) {
			rows.add(getString(R.string.exam_book_row, book.getEbookName(), book.getQuesCnt()));
		}
		// A fresh adapter on each call; each row is the book name and question count formatted by
		// exam_book_row.
		listView.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.item_exam_row, R.id.exam_row_text, rows));
	}
}
