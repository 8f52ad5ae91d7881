/*
 * Shows the chapters and sections of the exam book whose ID is saved in AppPreferences, with
 * question counts, and starts practice for a chosen row. refresh reads the saved ID and sets the
 * two button labels from counts in the local database. It then asks the network for the user's
 * books, and show fills rows and the adapter's texts in the same order, so a list position indexes
 * both. A broadcast with ExamAllBookFrag.ACTION_REFRESH re-runs refresh while the view exists. The
 * buttons either clear the saved ID or set static fields on other classes before navigating.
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
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.config.AppPreferences;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.exam.faq.ExamDbHelper;
import com.obdera.chinaacc.ebook.exam.model.ExamChapter;
import com.obdera.chinaacc.ebook.exam.model.ExamEbook;
import com.obdera.chinaacc.ebook.exam.model.ExamSection;
import com.obdera.chinaacc.ebook.exam.sync.ExamBookRequest;
import com.obdera.chinaacc.ebook.shelf.ui.MainActivity;
import com.obdera.frame.activity.BaseApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * 考试: 一本书(保存的考试图书ID)的章、节与题量, 以及收藏和错题入口; 点节开始练习
 */
public class ExamBookDetailFrag extends Fragment implements View.OnClickListener {
	private ListView listView;
	private TextView titleView;
	private Button favButton, misButton;
	private ExamEbook book;
	/** 列表每行对应的章(节为 null)或节 */
	private List<Object> rows = new ArrayList<Object>();
	/**
	 * Registered in onCreateView and unregistered in onDestroyView, so refresh runs from
	 * broadcasts only while the view and its buttons exist.
	 */
	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refresh();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_exam_book_detail, container, false);
		listView = (ListView) view.findViewById(R.id.exam_chapter_list);
		titleView = (TextView) view.findViewById(R.id.exam_detail_title);
		favButton = (Button) view.findViewById(R.id.exam_detail_fav);
		misButton = (Button) view.findViewById(R.id.exam_detail_mis);
		favButton.setOnClickListener(this);
		misButton.setOnClickListener(this);
		view.findViewById(R.id.exam_detail_back).setOnClickListener(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The position indexes rows directly, because show adds one entry to rows for
				// every text it adds to the adapter.
				Object row = rows.get(position);
				ExamChapter chapter = row instanceof ExamChapter ? (ExamChapter) row : null;
				ExamSection section = row instanceof ExamSection ? (ExamSection) row : null;
				// A chapter that has sections acts as a header and ignores taps. Only a chapter
				// without sections, or a section, starts practice.
				if (chapter != null && !chapter.getSections().isEmpty()) {
					return;
				}
				if (section != null) {
					// For a section, the owning chapter is looked up by ID in book so its ID and
					// name travel with the intent. If several chapters match, the last one wins.
					for (ExamChapter c : book.getChapters()) {
						if (c.getChapterID().equals(section.getChapterID())) {
							chapter = c;
						}
					}
				}
				Intent intent = new Intent(getActivity(), ExamExerciseAct.class);
				intent.putExtra("ebookID", book.getEbookID());
				intent.putExtra("chapterID", chapter.getChapterID());
				intent.putExtra("subjectName", chapter.getChapterName());
				// Chapter practice sends empty strings here. ExamExerciseAct tests sectionID with
				// TextUtils.isEmpty, so it then loads by chapter instead.
				intent.putExtra("sectionID", section == null ? "" : section.getSectionID());
				intent.putExtra("sectionName", section == null ? "" : section.getSectionName());
				intent.putExtra(ExamExerciseAct.SOURCE_TYPE, ExamExerciseAct.SOURCE_TYPE_CATALOG);
				// Started from the activity rather than the fragment, so the result goes to the
				// activity's onActivityResult with request code 101.
				getActivity().startActivityForResult(intent, 101);
			}
		});
		getActivity().registerReceiver(refreshReceiver, new IntentFilter(ExamAllBookFrag.ACTION_REFRESH));
		// refresh runs only after the buttons and title are bound, because it writes to them at
		// once.
		refresh();
		return view;
	}

	@Override
	public void onDestroyView() {
		getActivity().unregisterReceiver(refreshReceiver);
		super.onDestroyView();
	}

	public void refresh() {
		// ebookId is final so the later network reply is matched against the ID read now, even if
		// the saved ID changes while the request is in flight.
		final String ebookId = AppPreferences.getInstance().getExamEbookId();
		String uid = PageExtra.getAccountId();
		ExamDbHelper helper = new ExamDbHelper();
		// Both counts are read from the database on the calling thread, before the network request
		// is queued.
		favButton.setText(getString(R.string.exam_my_fav, helper.getQuestions(ExamQuesDetailFrag.FAV_TABLE, uid, ebookId).size()));
		misButton.setText(getString(R.string.exam_my_mis, helper.getQuestions(ExamQuesDetailFrag.MIS_TABLE, uid, ebookId).size()));
		BaseApplication.getInstance().getRequestQueue().add(new ExamBookRequest(uid,
				new Response.Listener<List<ExamEbook>>() {
					@Override
					public void onResponse(List<ExamEbook> response) {
						// A null reply shows nothing. If no book has the saved ID, the title and
						// list keep what they showed before.
						for (int i = 0; response != null && i < response.size(); i++) {
							if (response.get(i).getEbookID().equals(ebookId)) {
								show(response.get(i));
							}
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// On failure only the title changes. The list and the buttons keep their
						// earlier content.
						titleView.setText(R.string.please_online_fault);
					}
				}));
	}

	private void show(ExamEbook ebook) {
		book = ebook;
		titleView.setText(book.getEbookName());
		// rows is rebuilt in step with texts. For example, chapter A with sections A1 and A2, then
		// chapter B with none, gives rows [A, A1, A2, B] and four texts in that order.
		rows.clear();
		List<String> texts = new ArrayList<String>();
		for (ExamChapter chapter : book.getChapters()) {
			rows.add(chapter);
			texts.add(getString(R.string.exam_chapter_row, chapter.getChapterName(), chapter.getQuesCnt()));
			for (ExamSection section : chapter.getSections()) {
				rows.add(section);
				texts.add(getString(R.string.exam_section_row, section.getSectionName(), section.getQuesCnt()));
			}
		}
		listView.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.item_exam_row, R.id.exam_row_text, texts));
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.exam_detail_back) {
			// With the saved ID cleared, a later refresh matches no book until a new ID is saved.
			AppPreferences.getInstance().setExamEbookId("");
			((MainActivity) getActivity()).onNavigate(2);
			return;
		}
		// The static table and mode are set before onNavigate so the screen being opened reads the
		// right values.
		ExamQuesDetailFrag.table = v.getId() == R.id.exam_detail_fav ? ExamQuesDetailFrag.FAV_TABLE
				: ExamQuesDetailFrag.MIS_TABLE;
		MainActivity.examQuesMode = true;
		((MainActivity) getActivity()).onNavigate(302);
	}
}
