/*
 * Builds one page per question: a numbered stem, a ChoiceAdapter list of options, and an
 * answer-and-analysis block shown after commit or when the question asks for analysis. Tapping an
 * option rewrites the question's user answer string and redraws the options. For a single-choice
 * question it then asks ExamExerciseAct to move to the next page.
 */
package com.obdera.chinaacc.ebook.exam.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.exam.model.MemberQuestion;
import com.obdera.chinaacc.ebook.exam.model.QuestionOption;
import com.obdera.chinaacc.ebook.exam.ui.ExamExerciseAct;
import com.obdera.chinaacc.ebook.exam.view.ExamListView;

import java.util.List;

/**
 * 做题页: 每页一道题, 题干、选项, 以及显示解析或交卷后的答案与解析。
 * 单选题选定后自动翻到下一题, 多选题(quesViewType 2)可选多项
 */
public class PaperAdapter extends BaseAdapter {
	private ExamExerciseAct activity;
	private List<MemberQuestion> questions;
	private int fromType;

	public PaperAdapter(ExamExerciseAct activity, List<MemberQuestion> questions, int fromType) {
		this.activity = activity;
		this.questions = questions;
		this.fromType = fromType;
	}

	@Override
	public int getCount() {
		return questions.size();
	}

	@Override
	public MemberQuestion getItem(int position) {
		return questions.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new view is inflated on every call, so no view state carries over between pages.
		View view = LayoutInflater.from(activity).inflate(R.layout.item_exam_paper, parent, false);
		final MemberQuestion question = getItem(position);
		((TextView) view.findViewById(R.id.exam_content)).setText((position + 1) + ". " + question.getContent());
		final ChoiceAdapter choiceAdapter = new ChoiceAdapter(activity, question);
		ExamListView choices = (ExamListView) view.findViewById(R.id.exam_choices);
		choices.setAdapter(choiceAdapter);
		choices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int which, long id) {
				// After commit the answers are frozen, and taps do nothing.
				if (ChoiceAdapter.isCommit) {
					return;
				}
				String value = choiceAdapter.getItem(which).getQuesValue();
				boolean multiple = question.getQuesViewType() == 2;
				StringBuilder answer = new StringBuilder();
				for (QuestionOption option : question.getOptions()) {
					// getUserAnswer must be non-null here. The answer is rebuilt in option order:
					// the tapped option is kept when the question is single choice or when it was
					// not already chosen, and other options are kept only if the question is
					// multiple and they were chosen. With options A to D and answer "AC", tapping
					// B on a multiple question gives "ABC" and tapping C gives "A". On a single
					// question tapping B gives "B".
					boolean chosen = question.getUserAnswer().contains(option.getQuesValue());
					if (option.getQuesValue().equals(value) ? (!multiple || !chosen) : (multiple && chosen)) {
						answer.append(option.getQuesValue());
					}
				}
				question.setUserAnswer(answer.toString());
				choiceAdapter.notifyDataSetChanged();
				if (!multiple) {
					activity.move2NextExamPage();
				}
			}
		});
		View analysis = view.findViewById(R.id.exam_analysis_layout);
		// exam_answer_format receives the correct answer first and the user's answer second.
		if (ChoiceAdapter.isCommit || question.isShowAnalysis()) {
			analysis.setVisibility(View.VISIBLE);
			((TextView) view.findViewById(R.id.exam_answer)).setText(activity.getString(R.string.exam_answer_format,
					question.getAnswer(), question.getUserAnswer()));
			((TextView) view.findViewById(R.id.exam_analysis)).setText(question.getAnalysis());
		} else {
			analysis.setVisibility(View.GONE);
		}
		return view;
	}
}
