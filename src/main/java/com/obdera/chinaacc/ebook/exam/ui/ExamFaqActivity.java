/*
 * Lets a signed-in user ask a question about the current exam question. showAskView overlays an
 * input panel on rootView, and onClick handles that panel's submit and cancel buttons. Submitting
 * builds a Faq from bean, shows a progress dialog and hands the text to FaqUploader, whose
 * callback closes the dialog and reports the outcome. rootView and bean must be set before
 * showAskView is called, because both are used without a null check.
 */
package com.obdera.chinaacc.ebook.exam.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.ui.AppBaseActivity;
import com.obdera.chinaacc.ebook.app.util.DeviceUtils;
import com.obdera.chinaacc.ebook.exam.faq.FaqUploader;
import com.obdera.chinaacc.ebook.exam.model.MemberQuestion;
import com.obdera.chinaacc.ebook.faq.entity.Faq;

/**
 * 做题页面的基类: 对当前题目提问(问答以 FaqUploader 提交)
 */
public class ExamFaqActivity extends AppBaseActivity {
	protected Context mContext = this;
	protected String ebookID;
	protected String chapterID;
	protected String sectionID;
	protected String subjectName;
	protected String sectionName;
	/** 正在提问的题目 */
	protected MemberQuestion bean;
	/** 提问框, 加在 rootView 上 */
	protected View askView;
	protected FrameLayout rootView;
	private ProgressDialog uploadingPd;

	/**
	 * 显示对当前题目 bean 的提问框, 需先登录
	 */
	protected void showAskView() {
		// Without a login the method stops after the tip, so no panel is inflated or shown.
		if (!PageExtra.isLoggedIn()) {
			DeviceUtils.showTip(mContext, R.drawable.tips_warning, R.string.exam_ask_login);
			return;
		}
		// The panel is inflated once and reused. attachToRoot is false, so it is added explicitly
		// further down, and both buttons route back to onClick.
		if (askView == null) {
			askView = LayoutInflater.from(mContext).inflate(R.layout.view_exam_ask, rootView, false);
			askView.findViewById(R.id.ask_submit).setOnClickListener(this);
			askView.findViewById(R.id.ask_cancel).setOnClickListener(this);
		}
		((TextView) askView.findViewById(R.id.ask_question)).setText(bean.getContent());
		((EditText) askView.findViewById(R.id.ask_content)).setText("");
		// The panel may already be showing, and addView rejects a view that already has a parent.
		if (askView.getParent() == null) {
			rootView.addView(askView);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.ask_cancel) {
			rootView.removeView(askView);
		} else if (v.getId() == R.id.ask_submit) {
			// Input that is only whitespace trims to an empty string and is rejected the same way
			// as no input.
			String content = ((EditText) askView.findViewById(R.id.ask_content)).getText().toString().trim();
			if (content.length() == 0) {
				DeviceUtils.showTip(mContext, R.drawable.tips_warning, R.string.exam_ask_empty);
				return;
			}
			uploadingPd = ProgressDialog.show(mContext, null, getString(R.string.exam_ask_uploading));
			FaqUploader uploader = new FaqUploader(this);
			uploader.setCallback(new FaqUploader.UploadCallback() {
				@Override
				public void handleMessage(Message msg) {
					// The progress dialog is closed for every result before the branch runs.
					hideUploadingPd();
					// what 10 closes the panel and shows success. what 11 with an obj shows the
					// returned text. Anything else, including 11 without obj, shows the generic
					// failure tip.
					if (msg.what == 10) {
						rootView.removeView(askView);
						DeviceUtils.showTip(mContext, R.drawable.tips_success, R.string.exam_ask_success);
					} else if (msg.what == 11 && msg.obj != null) {
						Toast.makeText(mContext, (String) msg.obj, Toast.LENGTH_SHORT).show();
					} else {
						DeviceUtils.showTip(mContext, R.drawable.tips_error, R.string.exam_ask_failed);
					}
				}
			});
			Faq question = new Faq();
			question.setQuestionId(bean.getQuestionID());
			question.setQuoteContent(bean.getContent());
			// 题目自己的章节(练习收藏或错题时页面标题不是章名)
			uploader.upload(question, null, ebookID, null, bean.getChapterid(), bean.getChapterName(), bean.getSectionID(),
					bean.getSectionName(), content, false);
		}
	}

	/**
	 * Null-guarded and reset, so calling it more than once does nothing extra.
	 */
	protected void hideUploadingPd() {
		if (uploadingPd != null) {
			uploadingPd.dismiss();
			uploadingPd = null;
		}
	}
}
