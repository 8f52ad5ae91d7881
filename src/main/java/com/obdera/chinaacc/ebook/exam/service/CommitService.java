/*
 * Helpers used when submitting questions: joining their IDs into one comma-separated string, and
 * grouping them by book through an in-place sort.
 */
package com.obdera.chinaacc.ebook.exam.service;

import com.obdera.chinaacc.ebook.exam.model.MemberQuestion;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 提交题目时用到的工具方法
 */
public class CommitService {

	/**
	 * 题目ID用逗号连接, 如 "a,b,c"
	 */
	public static String joinQuestionIds(List<MemberQuestion> questions) {
		StringBuilder sb = new StringBuilder();
		// An empty list gives an empty string.
		for (int i = 0; i < questions.size(); i++) {
			if (i > 0) {
				sb.append(",");
			}
			sb.append(questions.get(i).getQuestionID());
		}
		return sb.toString();
	}

	/**
	 * 按图书ID排序, 同一本书的题目排在一起以便分批提交
	 */
	public static void sortQuestions(List<MemberQuestion> questions) {
		// The sort is stable, so questions of one book keep their order; a null book ID sorts as
		// the text "null".
		Collections.sort(questions, new Comparator<MemberQuestion>() {
			@Override
			public int compare(MemberQuestion a, MemberQuestion b) {
				return String.valueOf(a.getEbookid()).compareTo(String.valueOf(b.getEbookid()));
			}
		});
	}
}
