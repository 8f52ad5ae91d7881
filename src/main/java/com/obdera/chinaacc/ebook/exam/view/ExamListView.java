/*
 * ListView that measures to the full height of all its rows, plus a helper that turns type numbers
 * into Chinese numerals.
 */
package com.obdera.chinaacc.ebook.exam.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 题目选项列表: 在可滚动的题目页中展开全部选项
 */
public class ExamListView extends ListView {
	private static final String[] NUMBERS = { "零", "一", "二", "三", "四", "五", "六", "七", "八", "九", "十" };

	public ExamListView(Context context) {
		super(context);
	}

	public ExamListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// An AT_MOST height this large lets the list measure every row and take their total
		// height. The shift keeps the size out of the two bits MeasureSpec uses for the mode.
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}

	/**
	 * 题型序号转大写, 如 2 为 "二", 12 为 "十二"
	 */
	public static String numToUpper(int num) {
		if (num <= 10) {
			// Negative numbers are clamped to index 0.
			return NUMBERS[Math.max(num, 0)];
		}
		if (num < 20) {
			// 11 to 19 drop the leading digit before "十": 15 gives "十" plus NUMBERS[5].
			return "十" + NUMBERS[num % 10];
		}
		// From 20 up, the tens digit goes before "十" and a zero units digit is left out: 20 gives
		// "二十" and 23 gives "二十三".
		return NUMBERS[num / 10] + "十" + (num % 10 == 0 ? "" : NUMBERS[num % 10]);
	}
}
