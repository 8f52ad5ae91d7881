/*
 * Shows the questions of one book, whose id arrives as the bookId extra, with the same dialog and
 * server refresh as MyAllFaqsAct. The adapter is filled from the table right away, and handler
 * re-queries this book once loadFaqs has saved the server's response.
 */
package com.obdera.chinaacc.ebook.faq.ui;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.ui.AppBaseActivity;
import com.obdera.chinaacc.ebook.faq.adapter.FaqListAdapter;
import com.obdera.chinaacc.ebook.faq.db.FaqDao;
import com.obdera.chinaacc.ebook.faq.entity.Faq;

/**
 * 一本书的问答(阅读页顶部菜单进入, extra bookId)
 */
public class OneBookFaqsAct extends AppBaseActivity {
	private String bookId;
	private ListView listView;
	private FaqListAdapter adapter;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Filters by bookId, so only this book's rows are listed after the save.
			adapter.setItems(new FaqDao().getFaqs(bookId));
		}
	};

	@Override
	protected void initLayout() {
		setContentView(R.layout.activity_one_book_faqs);
	}

	@Override
	protected void initData() {
		bookId = getIntent().getStringExtra("bookId");
	}

	@Override
	protected void initViews() {
		listView = (ListView) findViewById(R.id.faq_list);
		listView.setEmptyView(findViewById(R.id.faq_empty));
		// Needs bookId from initData; a null bookId would list every book.
		adapter = new FaqListAdapter(this, new FaqDao().getFaqs(bookId), "1");
		listView.setAdapter(adapter);
	}

	@Override
	protected void initListeners() {
		findViewById(R.id.faq_back).setOnClickListener(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				MyAllFaqsAct.openFaq(OneBookFaqsAct.this, (Faq) adapter.getItem(position));
				// Redraws the row whose isRead openFaq may have changed.
				adapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	protected void loadData() {
		MyAllFaqsAct.loadFaqs(this, handler);
	}

	@Override
	public void onClick(View v) {
		// The back button is the only view with this listener, so any click finishes.
		finish();
	}
}
