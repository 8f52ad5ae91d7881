/*
 * Builds the major rows for the selection page. Each call creates a new AppStateManager and pairs
 * the stored majors; nothing is cached, so every call reads the table again.
 */
package com.obdera.chinaacc.ebook.app.service;

import android.content.Context;

import com.obdera.chinaacc.ebook.app.dao.AppStateManager;
import com.obdera.chinaacc.ebook.app.entity.MajorSelection;

import java.util.List;

/**
 * 选择辅导页面的专业列表（本地专业表）
 */
public class MajorService {

	private Context context;

	public MajorService(Context context) {
		this.context = context;
	}

	public List<MajorSelection> getMajors() {
		return new AppStateManager(context).loadMajorSelections();
	}
}
