/*
 * Daily prompt showing the total wrong-question count and the number added since the last prompt,
 * read from tipInfo keys ERROR_SUM and LAST_ERROR_SUM. Creating the fragment records the show time
 * both in AppPreferences and, per account, through ExamDbHelper, so it counts as shown even if it
 * is closed at once. Either button dismisses it, and the go button then navigates MainActivity to
 * 2. isDismissed lets the caller check whether it has been closed.
 */
package com.obdera.chinaacc.ebook.exam.ui.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.config.AppPreferences;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.util.DateUtils;
import com.obdera.chinaacc.ebook.exam.faq.ExamDbHelper;
import com.obdera.chinaacc.ebook.shelf.ui.MainActivity;

import java.util.Date;
import java.util.Map;

/**
 * 每日错题清理提示: 错题总数与上次提示以来新增的错题数; 去清理进入考试页
 */
public class CleanDrawbackFrag extends DialogFragment implements View.OnClickListener {
	private Map<String, Object> tipInfo;
	private boolean dismissed;

	public CleanDrawbackFrag(Map<String, Object> tipInfo) {
		this.tipInfo = tipInfo;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, 0);
		// 记下今天已经提示过
		AppPreferences.getInstance().saveLastShowTime(new Date());
		// The database copy is stored against the signed-in account as a formatted date-time
		// string, next to the preference value.
		new ExamDbHelper().saveShowDate(PageExtra.getAccountId(), DateUtils.formatDateTime(new Date()));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The two map values are passed as plain objects to the format string, so their stored
		// type decides how they print.
		View view = inflater.inflate(R.layout.dialog_clean_drawback, container, false);
		((TextView) view.findViewById(R.id.clean_message)).setText(getString(R.string.exam_clean_tip,
				tipInfo.get("ERROR_SUM"), tipInfo.get("LAST_ERROR_SUM")));
		view.findViewById(R.id.clean_go).setOnClickListener(this);
		view.findViewById(R.id.clean_later).setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		// The dialog is dismissed first, so it closes whichever button was pressed.
		dismiss();
		if (v.getId() == R.id.clean_go) {
			((MainActivity) getActivity()).onNavigate(2);
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// Set after the framework's own handling, for any kind of dismissal, and never reset.
		dismissed = true;
	}

	public boolean isDismissed() {
		return dismissed;
	}
}
