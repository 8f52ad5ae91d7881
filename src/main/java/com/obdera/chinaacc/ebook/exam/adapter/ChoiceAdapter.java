/*
 * Adapter for one question's options that colours each row by whether the user chose it and, once
 * answers are revealed, whether it is correct. Answers are revealed when the shared static
 * isCommit is true or the question's isShowAnalysis is set. PaperAdapter rewrites the user answer
 * and calls notifyDataSetChanged to redraw.
 */
package com.obdera.chinaacc.ebook.exam.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.exam.model.MemberQuestion;
import com.obdera.chinaacc.ebook.exam.model.QuestionOption;

/**
 * 一道题的选项; 交卷后正确选项标绿, 选错的标红
 */
public class ChoiceAdapter extends BaseAdapter {
	/** 是否已交卷, 同一做题页面共用 */
	public static boolean isCommit = false;

	private Context context;
	private MemberQuestion question;

	public ChoiceAdapter(Context context, MemberQuestion question) {
		this.context = context;
		this.question = question;
	}

	@Override
	public int getCount() {
		return question.getOptions() == null ? 0 : question.getOptions().size();
	}

	@Override
	public QuestionOption getItem(int position) {
		return question.getOptions().get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_exam_choice, parent, false);
		}
		QuestionOption option = getItem(position);
		TextView value = (TextView) convertView.findViewById(R.id.choice_value);
		TextView text = (TextView) convertView.findViewById(R.id.choice_text);
		value.setText(option.getQuesValue());
		text.setText(option.getQuesOption());
		// Membership is checked by substring. With answer "AC" and user answer "AB" after commit,
		// A and C are right, B is chosen but wrong, and D gets no colour.
		boolean chosen = question.getUserAnswer() != null && question.getUserAnswer().contains(option.getQuesValue());
		boolean right = question.getAnswer() != null && question.getAnswer().contains(option.getQuesValue());
		int color = Color.TRANSPARENT;
		// Right takes precedence over chosen, so a correct pick shows the right colour. Before
		// reveal only the selected colour applies.
		if ((isCommit || question.isShowAnalysis()) && right) {
			color = context.getResources().getColor(R.color.exam_choice_right);
		} else if ((isCommit || question.isShowAnalysis()) && chosen) {
			color = context.getResources().getColor(R.color.exam_choice_wrong);
		} else if (chosen) {
			color = context.getResources().getColor(R.color.exam_choice_selected);
		}
		// The background is set on every call, transparent included, so a recycled row never keeps
		// another option's colour.
		convertView.setBackgroundColor(color);
		return convertView;
	}
}
