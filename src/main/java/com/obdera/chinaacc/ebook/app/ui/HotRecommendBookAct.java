/*
 * Lists the recommended books for the chosen course, lets the user tick some, and files the ticked
 * ones onto the shelf before opening MainActivity. loadData starts UserOrderBookFetcher, whose
 * callbacks either fill the list or show an error tip. OK hands the selection to a ShelfSyncTask
 * thread, which reports back through handler; message 6 or 7 leads to openMain.
 */
package com.obdera.chinaacc.ebook.app.ui;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.adapter.HotRecommendBookAdapter;
import com.obdera.chinaacc.ebook.app.config.AppPreferences;
import com.obdera.chinaacc.ebook.app.dao.ShelfSyncTask;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.util.DeviceUtils;
import com.obdera.chinaacc.ebook.shelf.entity.Book;
import com.obdera.chinaacc.ebook.shelf.service.UserOrderBookFetcher;
import com.obdera.chinaacc.ebook.shelf.ui.MainActivity;
import com.obdera.frame.log.LogHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 热门推荐：所选辅导下的推荐图书，勾选的图书放入书架后进入主界面
 */
public class HotRecommendBookAct extends AppBaseActivity implements UserOrderBookFetcher.UserOrderBookListener {

	private ImageView backButton;
	private TextView titleView;
	private ListView bookListView;
	private Button okButton;
	private HotRecommendBookAdapter adapter;
	private UserOrderBookFetcher fetcher;

	/**
	 * 已购图书的同步由UserOrderBookFetcher自行完成，这里不处理它的消息
	 */
	private Handler fetchHandler = new Handler();

	/**
	 * 推荐图书放入书架完成（6 成功，7 无图书）
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The Handler is created as a field during construction on the main thread, so this
			// runs there even though ShelfSyncTask posts from its own thread. Any other message
			// code is ignored.
			if (msg.what == 6 || msg.what == 7) {
				openMain();
			}
		}
	};

	@Override
	protected void initLayout() {
		setContentView(R.layout.activity_hot_recommend_book);
	}

	@Override
	protected void initData() {
		fetcher = new UserOrderBookFetcher(this, "HotRecommendBookAct", fetchHandler);
		fetcher.setResultListener(this);
	}

	@Override
	protected void initViews() {
		backButton = (ImageView) findViewById(R.id.head_left);
		titleView = (TextView) findViewById(R.id.head_title);
		titleView.setText("热门推荐");
		bookListView = (ListView) findViewById(R.id.lv_hot_recommend_book);
		okButton = (Button) findViewById(R.id.btn_hot_recommend_ok);
	}

	@Override
	protected void initListeners() {
		backButton.setOnClickListener(this);
		okButton.setOnClickListener(this);
	}

	@Override
	protected void loadData() {
		fetcher.fetch();
	}

	/**
	 * A null recommended list becomes an empty one so the adapter always has a list. The bought
	 * list is not used here.
	 */
	@Override
	public void onBooksLoaded(List<Book> boughtBooks, List<Book> recommendedBooks) {
		// 第二个列表为所选辅导的推荐图书
		adapter = new HotRecommendBookAdapter(this, recommendedBooks == null ? new ArrayList<Book>() : recommendedBooks);
		bookListView.setAdapter(adapter);
	}

	@Override
	public void onError(String error) {
		LogHelper.debug("HotRecommendBookAct", "onError " + error);
		DeviceUtils.showTip(this, R.drawable.tips_error, R.string.please_online_fault);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.head_left:
				finish();
				break;
			case R.id.btn_hot_recommend_ok:
				// Disabled so that repeated taps cannot start a second sync thread while the first
				// is running.
				okButton.setEnabled(false);
				// selected is null when the tap comes before onBooksLoaded has built the adapter,
				// and it is passed to ShelfSyncTask as is.
				List<Book> selected = adapter == null ? null : adapter.getSelectedBooks();
				// 勾选的图书按选辅导的方式放入书架
				new Thread(new ShelfSyncTask(this, handler, selected, PageExtra.getAccountId(),
						"LeadMajorActivity", false)).start();
				break;
		}
		super.onClick(v);
	}

	private void openMain() {
		// Records the shown flag before leaving, then finishes this screen so that Back from
		// MainActivity does not return here.
		AppPreferences.getInstance().setHotRecommShown(true);
		startActivity(new Intent(this, MainActivity.class));
		finish();
		overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops any message ShelfSyncTask posts after the activity is gone, so openMain does not
		// start MainActivity from a destroyed screen.
		handler.removeCallbacksAndMessages(null);
	}
}
