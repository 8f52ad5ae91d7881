/*
 * Lists the user's favourite or wrong questions for the current exam book from the local database,
 * depending on the static table. Tapping a row loads its wrong-answer history into an alert, and a
 * long press confirms and then deletes the question. The back button clears
 * MainActivity.examQuesMode and navigates to 202. The practice button starts ExamExerciseAct with
 * the listed questions. That activity is started from the host activity with request code 101, so
 * the result goes to MainActivity. This list learns of changes through the
 * ExamAllBookFrag.ACTION_REFRESH broadcast. refresh always rebuilds questions and the adapter rows
 * together, so a row position is also an index into questions.
 */
package com.obdera.chinaacc.ebook.exam.ui;

import android.app.AlertDialog;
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

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.config.AppPreferences;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.util.DeviceUtils;
import com.obdera.chinaacc.ebook.exam.faq.ExamDbHelper;
import com.obdera.chinaacc.ebook.exam.model.MemberQuestion;
import com.obdera.chinaacc.ebook.exam.model.entity.PaperMeta;
import com.obdera.chinaacc.ebook.exam.sync.ErrorRecordLoader;
import com.obdera.chinaacc.ebook.exam.sync.QuestionDeleter;
import com.obdera.chinaacc.ebook.exam.ui.fragment.ExamBaseDialogFragment;
import com.obdera.chinaacc.ebook.shelf.ui.MainActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 刷题: 一本书的收藏题或错题(table); 点题看做错记录, 长按删除, 练习按钮做这些题
 */
public class ExamQuesDetailFrag extends Fragment implements View.OnClickListener {
	public static final String FAV_TABLE = "QZ_MEMBER_FAV_QUES";
	public static final String MIS_TABLE = "QZ_MEMBER_MIS_QUES";
	/** 显示的题目表 */
	public static String table = MIS_TABLE;
	private ListView listView;
	private TextView titleView;
	private ArrayList<MemberQuestion> questions = new ArrayList<MemberQuestion>();
	/** 练习回来(MainActivity 的 101)后重新列出 */
	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refresh();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_exam_ques_detail, container, false);
		listView = (ListView) view.findViewById(R.id.exam_ques_list);
		titleView = (TextView) view.findViewById(R.id.exam_ques_title);
		listView.setEmptyView(view.findViewById(R.id.exam_ques_empty));
		view.findViewById(R.id.exam_ques_back).setOnClickListener(this);
		view.findViewById(R.id.exam_ques_practice).setOnClickListener(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				showErrorRecords(questions.get(position));
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
				confirmDelete(questions.get(position));
				return true;
			}
		});
		// Registered here and unregistered in onDestroyView, so the receiver lives as long as the
		// view. The first refresh runs before the view is returned.
		getActivity().registerReceiver(refreshReceiver, new IntentFilter(ExamAllBookFrag.ACTION_REFRESH));
		refresh();
		return view;
	}

	@Override
	public void onDestroyView() {
		getActivity().unregisterReceiver(refreshReceiver);
		super.onDestroyView();
	}

	public void refresh() {
		titleView.setText(FAV_TABLE.equals(table) ? R.string.exam_fav_title : R.string.exam_mis_title);
		// Rows are keyed by the signed-in account and the exam book id in AppPreferences.
		// questions is replaced with a new copy rather than cleared, so older references keep the
		// previous list.
		questions = new ArrayList<MemberQuestion>(new ExamDbHelper().getQuestions(table, PageExtra.getAccountId(),
				AppPreferences.getInstance().getExamEbookId()));
		List<String> rows = new ArrayList<String>();
		for (MemberQuestion q : questions) {
			// A null wrong answer is shown as an empty string instead of the text "null".
			rows.add(getString(R.string.exam_question_row, q.getContent(), q.getChapterName(),
					q.getUserWrongAnswer() == null ? "" : q.getUserWrongAnswer()));
		}
		listView.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.item_exam_row, R.id.exam_row_text, rows));
	}

	private void showErrorRecords(final MemberQuestion question) {
		new ErrorRecordLoader(getActivity(), question.getQuestionID(), new ErrorRecordLoader.ErrorRecordCallback() {
			@Override
			public void onResult(String code, ArrayList<PaperMeta> records, String msg) {
				StringBuilder sb = new StringBuilder();
				// A null record list is treated as empty.
				for (int i = 0; records != null && i < records.size(); i++) {
					sb.append(getString(R.string.exam_error_record_row, records.get(i).getDate(),
							records.get(i).getTime(), records.get(i).getContent()));
				}
				// The message falls back in this order: the record lines, then the callback's msg,
				// then the "none" string. For example, zero records and an empty msg show
				// exam_error_record_none.
				new AlertDialog.Builder(getActivity()).setTitle(R.string.exam_error_record_title)
						.setMessage(sb.length() == 0 ? (msg == null || msg.length() == 0 ? getString(R.string.exam_error_record_none) : msg) : sb.toString())
						.setPositiveButton(R.string.exam_ok, null).show();
			}
		}).fetchErrorRecords();
	}

	private void confirmDelete(final MemberQuestion question) {
		ExamBaseDialogFragment dialog = new ExamBaseDialogFragment();
		// Every visibility argument is 0, which is View.VISIBLE, so the title, the message and
		// both buttons show.
		dialog.setTitle("删除提示", 0).setMessage("确定删除这道题吗？", 0).setConfirmText("确定", 0).setCancelText("取消", 0);
		dialog.setCallback(new ExamBaseDialogFragment.DialogCallback() {
			@Override
			public void onDismiss() {
			}

			@Override
			public void onConfirm() {
				// The list's own question object is changed in place before it is handed to
				// QuestionDeleter.
				question.setState(3);
				// QuestionDeleter 按 isFav 选表: 删的是本列表的表
				question.setFav(FAV_TABLE.equals(table));
				// Only a successful delete reloads the list. On failure, the in-memory question
				// keeps the state and fav values set above.
				new QuestionDeleter(Collections.singletonList(question), new QuestionDeleter.DeleteCallback() {
					@Override
					public void onFinished(boolean success) {
						if (success) {
							refresh();
						} else {
							DeviceUtils.showTip(getActivity(), R.drawable.tips_error, R.string.exam_delete_failed);
						}
					}
				}).start();
			}

			@Override
			public void onCancel() {
			}
		});
		dialog.show(getFragmentManager(), "deleteQuestionDialog");
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.exam_ques_back) {
			MainActivity.examQuesMode = false;
			((MainActivity) getActivity()).onNavigate(202);
		} else if (!questions.isEmpty()) {
			Intent intent = new Intent(getActivity(), ExamExerciseAct.class);
			intent.putExtra("ebookID", AppPreferences.getInstance().getExamEbookId());
			intent.putExtra("subjectName", titleView.getText().toString());
			// The whole current ArrayList goes into the intent, so practice covers exactly the
			// rows on screen.
			intent.putExtra("questions", questions);
			intent.putExtra(ExamExerciseAct.SOURCE_TYPE, ExamExerciseAct.SOURCE_TYPE_COLLECT);
			getActivity().startActivityForResult(intent, 101);
		}
	}
}
