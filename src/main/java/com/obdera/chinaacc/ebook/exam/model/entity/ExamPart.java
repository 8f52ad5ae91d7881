/*
 * Holds one part of an exam paper, read through getPartName and getQuesTypeDesc. Equality and
 * hashing depend on partId alone, so two parts with the same id compare equal even when every
 * other field differs.
 */
package com.obdera.chinaacc.ebook.exam.model.entity;

import java.io.Serializable;

/**
 * 试卷组成部分
 */
public class ExamPart implements Serializable {
	private static final long serialVersionUID = 1920511886207425966L;
	private String paperId;
	private String createTime;
	private String creator;
	private String partName;
	private String partId;
	private String randomNum;
	private String sequence;
	private String quesTypeDesc;

	public String getQuesTypeDesc() {
		return quesTypeDesc;
	}

	public String getPartName() {
		return partName;
	}

	/**
	 * Mixes in only partId, to match equals. A null id gives 31 * 1 + 0 = 31, and equals treats
	 * two null ids as equal.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((partId == null) ? 0 : partId.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		ExamPart other = (ExamPart) obj;
		if (partId == null) {
			if (other.partId != null) {
				return false;
			}
		} else if (!partId.equals(other.partId)) {
			return false;
		}
		return true;
	}
}
