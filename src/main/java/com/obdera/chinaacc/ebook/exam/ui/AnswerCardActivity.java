/*
 * Shows one numbered grid cell per question passed in the intent and returns the user's choice to
 * the caller through setResult. fromType sets the mode: FROM_COMMIT shows the score panel and
 * colours answered cells as right or wrong, while any other value colours every answered cell
 * alike. A cell tap sends RESULT_CODE_JUMP with the question's index; the analysis and end buttons
 * send their own codes, and back just closes.
 */
package com.obdera.chinaacc.ebook.exam.ui;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.ui.AppBaseActivity;
import com.obdera.chinaacc.ebook.exam.model.MemberQuestion;

import java.util.List;

/**
 * 答题卡: 检查时标出已答的题, 交卷后给出得分并标出对错; 点题号跳到该题
 */
public class AnswerCardActivity extends AppBaseActivity {
	private List<MemberQuestion> questions;
	private int fromType;
	private GridView grid;

	@Override
	protected void initLayout() {
		setContentView(R.layout.activity_answer_card);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void initData() {
		questions = (List<MemberQuestion>) getIntent().getSerializableExtra("questions");
		// Without a fromType the card opens in check mode.
		fromType = getIntent().getIntExtra("fromType", ExamExerciseAct.FROM_CHECK);
	}

	@Override
	protected void initViews() {
		grid = (GridView) findViewById(R.id.answer_card_grid);
		TextView score = (TextView) findViewById(R.id.answer_card_score);
		boolean committed = fromType == ExamExerciseAct.FROM_COMMIT;
		findViewById(R.id.answer_card_commit_layout).setVisibility(committed ? View.VISIBLE : View.GONE);
		if (committed) {
			// Only status 3 counts as right: its score is added and the right count grows, while
			// every question's score enters the total. E.g. scores 2, 2, 1 with only the first at
			// status 3 give 2 of 5, with 1 right of 3.
			float userScore = 0, total = 0;
			int right = 0;
			for (MemberQuestion q : questions) {
				total += q.getScore();
				if (q.checkAnswerStatus() == 3) {
					userScore += q.getScore();
					right++;
				}
			}
			score.setText(getString(R.string.exam_card_score, userScore, total, right, questions.size()));
		}
		grid.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return questions.size();
			}

			@Override
			public Object getItem(int position) {
				return questions.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Reused cells get both text and colour reset, so recycling shows no stale state.
				TextView cell = (TextView) (convertView != null ? convertView
						: getLayoutInflater().inflate(R.layout.item_answer_card, parent, false));
				cell.setText(String.valueOf(position + 1));
				int status = questions.get(position).checkAnswerStatus();
				int color = R.color.exam_card_unanswered;
				// Status 0 stays unanswered in both modes.
				if (fromType == ExamExerciseAct.FROM_COMMIT && status != 0) {
					color = status == 3 ? R.color.exam_choice_right : R.color.exam_choice_wrong;
				} else if (status != 0) {
					color = R.color.exam_choice_selected;
				}
				cell.setBackgroundColor(getResources().getColor(color));
				return cell;
			}
		});
	}

	@Override
	protected void initListeners() {
		findViewById(R.id.answer_card_back).setOnClickListener(this);
		findViewById(R.id.answer_card_analysis).setOnClickListener(this);
		findViewById(R.id.answer_card_end).setOnClickListener(this);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position is zero-based; the cell shows position + 1.
				setResult(ExamExerciseAct.RESULT_CODE_JUMP, new Intent().putExtra("position", position));
				finish();
			}
		});
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.answer_card_analysis) {
			setResult(ExamExerciseAct.RESULT_CODE_ANALYSIS, new Intent());
		} else if (v.getId() == R.id.answer_card_end) {
			setResult(ExamExerciseAct.RESULT_CODE_END, new Intent());
		}
		// Every button closes the card; back sets no result first.
		finish();
	}
}
