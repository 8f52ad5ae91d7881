/*
 * A Runnable that merges a list of questions from the server into the local database, then signals
 * the handler with message 1. run wraps every insert and update in one transaction on the database
 * opened in the constructor. An existing row keeps its local read state and note id, and a new
 * faqType "2" question also gets a reading-note entry whose id becomes its oid. A null or empty
 * list does nothing and sends no message.
 */
package com.obdera.chinaacc.ebook.faq.service;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.ui.ModelApplication;
import com.obdera.chinaacc.ebook.faq.db.FaqDao;
import com.obdera.chinaacc.ebook.faq.entity.Faq;
import com.obdera.chinaacc.ebook.read.data.NoteEntry;
import com.obdera.chinaacc.ebook.read.data.ReadDb;
import com.obdera.frame.db.BookDBManager;
import com.obdera.frame.log.LogHelper;

import java.util.List;
import java.util.UUID;

/**
 * 把服务器返回的问题保存到本地数据库,必要时同时生成对应的readAction
 */
public class FaqSaveTask implements Runnable {
	private Context context;
	private Handler handler;
	private List<Faq> faqs;
	private SQLiteDatabase database;
	private FaqDao faqDao;
	private ReadDb readActionDao;
	ModelApplication app;

	public FaqSaveTask(Context context, Handler handler, List<Faq> faqs) {
		this.context = context;
		this.handler = handler;
		this.faqs = faqs;
		database = BookDBManager.getInstance().openDatabase();
		faqDao = new FaqDao();
		readActionDao = new ReadDb();
		app=(ModelApplication) context.getApplicationContext();
	}

	@Override
	public void run() {
		if (faqs != null && faqs.size() > 0) {
			database.beginTransaction();
			for (int i = 0; i < faqs.size(); i++) {
				Faq serverFaq = faqs.get(i);
				if (serverFaq == null) {
					continue;
				}
				Faq storedFaq = faqDao.getFaq(serverFaq.getFaqId());				
				if (storedFaq != null) {
					// 本地已标为已读的保持已读
					if("2".equals(storedFaq.getIsRead())){
						serverFaq.setIsRead("2");
					}
					// Carries the local note id over, so the stored row stays linked to its
					// existing note entry.
					serverFaq.setOid(storedFaq.getOid());
					
					// 未回答时以提交时间作为回答时间
					if (!"1".equals(serverFaq.getIsAnswer())) {
						serverFaq.setAnswerDate(serverFaq.getSubmitDate());
					}
					if ("2".equals(serverFaq.getFaqType())) {
						// 没有小节ID时用章ID代替
						if(serverFaq.getSectionId() == null || serverFaq.getSectionId().equalsIgnoreCase("") || serverFaq.getSectionId().equalsIgnoreCase("0")) {
							serverFaq.setSectionId(serverFaq.getChapterId());
						}
						faqDao.updateFaq(serverFaq);
					}else
						faqDao.updateFaq(serverFaq);

				} else {
					if ("2".equals(serverFaq.getFaqType())) {
						// 本地没有该问题时生成新的oid,保持数据库和readAction一致
						NoteEntry faqReadAction = new NoteEntry();
						faqReadAction.actionId = UUID.randomUUID().toString();
						if(serverFaq.getSectionId() == null || serverFaq.getSectionId().equalsIgnoreCase("") || serverFaq.getSectionId().equalsIgnoreCase("0")) {
							serverFaq.setSectionId(serverFaq.getChapterId());
						}
						serverFaq.setOid(faqReadAction.actionId);
						// oid must be set before this call, because the note entry takes its
						// actionId from it; the call runs before insertFaq.
						addReadAction(serverFaq);
					} 
					if (!"1".equals(serverFaq.getIsAnswer())) {
						serverFaq.setAnswerDate(serverFaq.getSubmitDate());
					}
					faqDao.insertFaq(serverFaq);
				}
			}
			// Marked successful only after every item is handled; endTransaction then commits.
			database.setTransactionSuccessful();
			database.endTransaction();
			handler.sendEmptyMessage(1);
		}
	}
	
	private void addReadAction(Faq faq) {
		NoteEntry readAction = new NoteEntry();
		try {
			readAction.startLabel = faq.getStartPtag();
			// Positions pass through the Faq getters' "0" fallback. Any other non-numeric value
			// throws, and the catch below skips the note entry while the question itself is still
			// inserted.
			readAction.startPosition = Integer.parseInt(faq.getStartPosition());
			readAction.endLabel = faq.getEndPtag();
			readAction.endPosition = Integer.parseInt(faq.getEndPosition());
			readAction.state = 0;
			readAction.bookId = faq.getBookId();
			readAction.chapterId = faq.getChapterId();
			readAction.uid =PageExtra.getAccountId();
			readAction.actionId = faq.getOid();
			readAction.content = faq.getFaqContent();
			readAction.quote = faq.getQuoteContent();
			readAction.chapterName = faq.getChapterName();
			readAction.chapterId = faq.getChapterId();
			readAction.pieceId = faq.getPieceId();
			readAction.pieceName = faq.getPieceName();
			readAction.sectionId = faq.getSectionId();
			// 书中位置未知，阅读页按小节在目录中查找
			readAction.htmlIndex = -1;
			readAction.actionType = NoteEntry.TYPE_QUESTION;
			readActionDao.insertAction(readAction);
			LogHelper.info("AddReadActionFromServer",
					"readAction = " + readAction.actionId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
