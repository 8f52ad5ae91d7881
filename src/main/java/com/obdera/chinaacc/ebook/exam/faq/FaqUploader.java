/*
 * Builds a Faq from a question plus its book, chapter and section context and submits it through
 * FaqSubmitHelper, then turns the server's reply into local database changes and a callback
 * Message. Names the caller leaves empty are read from the local book, chapter and section tables.
 * Both upload and refreshFaq store the Faq in the shared faq field, which the two Volley listeners
 * read when the reply arrives. On success the response listener updates the local Faq and posts
 * what 10. Failures post what 11, or 12 when the error object is null.
 */
package com.obdera.chinaacc.ebook.exam.faq;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Message;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.util.DateUtils;
import com.obdera.chinaacc.ebook.faq.entity.Faq;
import com.obdera.chinaacc.ebook.faq.db.FaqDao;
import com.obdera.chinaacc.ebook.faq.util.FaqSubmitHelper;
import com.obdera.frame.db.BookDBManager;
import com.obdera.frame.util.StringUtil;
import com.obdera.frame.log.LogHelper;

import java.util.Date;
import java.util.Map;

public class FaqUploader {
	private Activity activity;
	private Faq faq;
	private FaqDao faqDao;
	private SQLiteDatabase database;

	/**
	 * Optional. When it is null the listeners still update or delete the local Faq, but no Message
	 * is posted, so set it before uploading.
	 */
	private UploadCallback callback;
	private boolean isDraft;
	private boolean isRefresh;

	public interface UploadCallback {
		public void handleMessage(Message msg);
	}

	/**
	 * The listener reads the faq field when the reply arrives, not when the request was sent. A
	 * second upload or refreshFaq before the first reply therefore makes that reply act on the
	 * newer Faq.
	 */
	Response.Listener<Map<String, Object>> responseListener = new Response.Listener() {
		@Override
		public void onResponse(Object response) {
			handleResponse((Map<String, Object>) response);
		}

		public void handleResponse(Map<String, Object> retMap) {
			String code = (String) retMap.get("code");
			// Only the exact string "1" counts as success. A missing code falls through to the
			// failure branch.
			if (code != null && code.equals("1")) {
				String createTime = (String) retMap.get("createTime");
				String topicID = (String) retMap.get("topicID");
				String faqID = (String) retMap.get("faqID");
				// The server's createTime replaces the locally formatted submit date, and the Faq
				// is saved as non-draft together with the server's faq and topic ids.
				faq.setSubmitDate(createTime);
				faq.setFaqId(faqID);
				faq.setTopicId(topicID);
				faq.setIsDraft("0");

				LogHelper.info("successListener",
						"updateFaqFromId faqToString = " + faq.toString());
				faqDao.updateFaq(faq);
				if (callback != null) {
					Message msg = new Message();
					msg.what = 10;
					callback.handleMessage(msg);
				}

			} else {
				if (callback != null) {
					Message msg = new Message();
					msg.what = 11;
					String errorMsg = (String) retMap.get("msg");
					// Code "2" deletes the local record and reports the not_support string instead
					// of the server's msg. Any other code forwards that msg, which may be null.
					if ("2".equals(code)) {
						msg.obj = activity.getString(R.string.not_support);
						// If the Faq carries no row id, the local record is looked up by question
						// id and that row is deleted instead.
						if (StringUtil.isEmpty(faq.getRowId())) {
							String rowId = faqDao.getFaqByQuestionId(
									faq.getQuestionId()).getRowId();
							faqDao.deleteFaq(rowId);
						} else {
							faqDao.deleteFaq(faq.getRowId());
						}
					} else {
						LogHelper.info("ExamAskService",
								"upload faq fail. the reponse msg is "
										+ errorMsg);
						msg.obj = errorMsg;
					}
					callback.handleMessage(msg);
				}
			}
		}
	};

	Response.ErrorListener errorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(final VolleyError error) {

			if (callback != null) {
				Message msg = new Message();
				// The Message is posted with an empty obj in both cases. A null error gives what
				// 12 and any real error gives what 11.
				if (error == null) {
					msg.what = 12;
				} else {
					msg.what = 11;
				}
				callback.handleMessage(msg);
			}
		}
	};

	/**
	 * The context is cast to Activity, so any other kind of Context throws ClassCastException
	 * here. Its application context is what gets passed to FaqSubmitHelper.
	 */
	public FaqUploader(Context context) {
		activity = (Activity) context;
		database = BookDBManager.getInstance().openDatabase();
		faqDao = new FaqDao();

	}

	/**
	 * Each call replaces the faq field with a fresh Faq. The answer date is set to the same
	 * formatted time as the submit date, and the type is fixed to "1".
	 */
	public void upload(Faq question, String rowId, String bookID,
			String bookName, String chapterID, String chapterName,
			String sectionID, String sectionName, String faqContent,
			boolean isDraft) {
		this.isDraft = isDraft;
		faq = new Faq();
		Date date = new Date();
		faq.setSubmitDate(DateUtils.formatDate(date));
		faq.setAnswerDate(faq.getSubmitDate());
		faq.setFaqContent(faqContent);
		faq.setBookId(bookID);
		String qualifiedBookName = bookName;
		if (TextUtils.isEmpty(bookName)) {
			qualifiedBookName = queryBookName(bookID);
		}
		faq.setBookName(qualifiedBookName);
		// An explicit name wins over the looked-up one. With chapterID "12" and an empty
		// chapterName, the name comes from the chapter row with id 12. With chapterName "Intro",
		// "Intro" overwrites it. A name with an empty id is still stored, just without an id.
		if (!TextUtils.isEmpty(chapterID)) {
			faq.setChapterId(chapterID);
			faq.setChapterName(queryChapterName(chapterID));
		}
		if (!TextUtils.isEmpty(chapterName)) {
			faq.setChapterName(chapterName);
		}
		if (!TextUtils.isEmpty(sectionID)) {
			faq.setSectionId(sectionID);
			faq.setSectionName(querySectionName(sectionID));
		}
		if (!TextUtils.isEmpty(sectionName)) {
			faq.setSectionName(sectionName);
		}
		faq.setQuestionId(question.getQuestionId());
		faq.setQuoteContent(question.getQuoteContent());
		faq.setFaqType("1");
		String draft = isDraft ? "1" : "0";
		LogHelper.info("uploadFaq", "isDraft = " + isDraft);
		faq.setIsDraft(draft);
		// The caller's rowId is kept only for drafts. A non-draft Faq gets a row id only if the
		// helper returns one.
		if (isDraft) {
			LogHelper.info("uploadFaq", "set_id");
			faq.setRowId(rowId);
		}
		String id = FaqSubmitHelper.uploadFaq(activity.getApplicationContext(),
				faq, responseListener, errorListener);
		// A non-null id from the helper becomes the Faq's row id, which handleResponse later uses
		// to delete the record on code "2".
		if (id != null) {
			faq.setRowId(id);
		}
	}

	/**
	 * Returns the name from the first matching row. It gives "" when no row matches or when
	 * opening or querying throws. The database is reopened first if another user of BookDBManager
	 * closed it.
	 */
	private String querySectionName(String sectionID) {
		String[] columns = { "name" };
		String selection = "id=?";
		String[] selectionArgs = { sectionID };
		Cursor cursor = null;
		try {
			if (!database.isOpen()) {
				database = BookDBManager.getInstance().openDatabase();
			}
			cursor = database.query("section", columns, selection,
					selectionArgs, null, null, null);
		} catch (Exception e1) {
			e1.printStackTrace();
			return "";
		}
		String sectionName = "";
		if (cursor.moveToNext()) {
			sectionName = cursor.getString(0);
		}

		cursor.close();
		return sectionName;
	}

	/**
	 * Same lookup as querySectionName, against the chapter table.
	 */
	private String queryChapterName(String chapterID) {
		String[] columns = { "name" };
		String selection = "id=?";
		String[] selectionArgs = { chapterID };
		Cursor cursor = null;
		try {
			if (!database.isOpen()) {
				database = BookDBManager.getInstance().openDatabase();
			}
			cursor = database.query("chapter", columns, selection,
					selectionArgs, null, null, null);
		} catch (Exception e1) {
			e1.printStackTrace();
			return "";
		}
		String chapterName = "";
		if (cursor.moveToNext()) {
			chapterName = cursor.getString(0);
		}

		cursor.close();
		return chapterName;
	}

	/**
	 * Same lookup against the book table, keyed by bookid and reading bookname.
	 */
	private String queryBookName(String bookID) {
		String[] columns = { "bookname" };
		String selection = "bookid=?";
		String[] selectionArgs = { bookID };
		Cursor cursor = null;
		try {
			if (!database.isOpen()) {
				database = BookDBManager.getInstance().openDatabase();
			}
			cursor = database.query("book", columns, selection, selectionArgs,
					null, null, null);
		} catch (Exception e1) {
			e1.printStackTrace();
			return "";
		}
		String bookName = "";
		if (cursor.moveToNext()) {
			bookName = cursor.getString(0);
		}

		cursor.close();
		return bookName;
	}

	/**
	 * Resubmits an existing Faq as it is. Unlike upload, the helper's returned id is ignored, so
	 * the Faq keeps whatever row id it already had.
	 */
	public void refreshFaq(Faq faq) {
		this.faq = faq;
		this.isDraft = true;
		this.isRefresh = true;
		FaqSubmitHelper.uploadFaq(activity.getApplicationContext(), faq,
				responseListener, errorListener);
	}

	public void setCallback(UploadCallback callback) {
		this.callback = callback;
	}

}
