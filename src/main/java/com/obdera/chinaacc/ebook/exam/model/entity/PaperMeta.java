/*
 * Holds a paper's title, content and timestamp, plus the date and time pieces split out of that
 * timestamp.
 */
package com.obdera.chinaacc.ebook.exam.model.entity;

import com.obdera.frame.util.StringUtil;

public class PaperMeta {
	private String title;
	private String content;
	private String dateTime;
	private String date;
	private String time;
	private int sequence;
	private String remark;

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public void setSequence(int sequence) {
		this.sequence = sequence;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getDateTime() {
		return dateTime;
	}

	/**
	 * Always stores the full value, then splits it on single spaces. "A B" sets date "A" and time
	 * "B". Any value that does not split into exactly two pieces leaves date and time as they
	 * were, and so does a value that StringUtil.isNotEmpty rejects.
	 */
	public void setDateTime(String dateTime) {
		this.dateTime = dateTime;
		if (StringUtil.isNotEmpty(dateTime)) {
			String[] dates = dateTime.split(" ");
			if (dates.length == 2) {
				this.date = dates[0];
				this.time = dates[1];
			}
		}
	}

	public String getDate() {
		return date;
	}

	public String getTime() {
		return time;
	}
}
