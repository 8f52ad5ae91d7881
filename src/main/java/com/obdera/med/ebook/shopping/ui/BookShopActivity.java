/*
 * Lists the majors read from local storage and opens BookListActivity for the one the user picks.
 * The handleMessage hook calls setupView, which sets the title and starts a background thread only
 * when no majors are loaded yet. That thread calls ShoppingService.selectMajor and reports through
 * the handler with SHOPPING_LOCAL_SUCCESS or SHOPPING_LOCAL_FAULT. The handler then binds the list
 * or shows an error toast. intentBookList stores the chosen major in PageExtra and in preferences.
 * It then passes the "classID" and "className" extras that BookListActivity reads in init.
 */
package com.obdera.med.ebook.shopping.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.obdera.lib.utils.NetUtil;
import com.obdera.lib.widget.MyDialog;
import com.obdera.med.ebook.R;
import com.obdera.med.ebook.app.config.Preference;
import com.obdera.med.ebook.app.entity.LeadMajor;
import com.obdera.med.ebook.app.entity.PageExtra;
import com.obdera.med.ebook.app.ui.AppBaseActivity;
import com.obdera.med.ebook.app.ui.ModelApplication;
import com.obdera.med.ebook.app.util.AppUtil;
import com.obdera.med.ebook.shopping.adapter.BookShopAdapter;
import com.obdera.med.ebook.shopping.service.ShoppingService;

import java.util.List;

public class BookShopActivity extends AppBaseActivity {
	private Button head_left;
	private TextView head_title;
	private BookShopActivity context;
	private ListView majorlistview;
	private BookShopAdapter adapter;
	private ModelApplication model;
	private List<LeadMajor> majorList;
	private ProgressDialog progressDialog;
	private ShoppingService shoppingService;
	private int screenWidth;

	/**
	 * Codes that the loading thread sends to the handler.
	 */
	protected static final int SHOPPING_LOCAL_FAULT = 0x5e;
	protected static final int SHOPPING_LOCAL_SUCCESS = 0x5f;
	/**
	 * Created with the activity on the main thread, so UI work triggered by the worker's messages
	 * runs there.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOPPING_LOCAL_SUCCESS: // 本地数据请求成功
				dismissProgressDialog();
				setAdapter();
				break;
			case SHOPPING_LOCAL_FAULT:// 本地数据请求失败
				dismissProgressDialog();
				AppUtil.showToast(context, R.drawable.tips_error, R.string.please_date_fault);
				break;

			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void setContentView() {
		setContentView(R.layout.shopping_home_page);
	}

	@Override
	protected void init() {
		context = this;
		model = (ModelApplication) context.getApplication();
		shoppingService = new ShoppingService(context);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels / 2;
	}

	@Override
	protected void findViews() {
		majorlistview = (ListView) findViewById(R.id.el_major);
		head_title = (TextView) this.findViewById(R.id.head_title);
		head_left = (Button) this.findViewById(R.id.head_left);
	}

	@Override
	protected void setListeners() {
		head_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				context.overridePendingTransition(R.anim.activity_anim, R.anim.activity_setting_in);
			}
		});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		context.overridePendingTransition(R.anim.activity_anim, R.anim.activity_setting_in);
	}

	@Override
	protected void handleMessage() {
		setupView();
	}

	private void setupView() {
		head_title.setText("书城");
		localMajorTask();
	}

	private void localMajorTask() {
		// Skips loading when majors are already present, so calling this again does not query
		// storage a second time.
		if (majorList == null || majorList.isEmpty()) {
			new Thread() {
				public void run() {
					majorList = shoppingService.selectMajor();
					// A null list and an empty list both count as failure.
					if (majorList == null || majorList.size() <= 0) {
						handler.sendEmptyMessage(SHOPPING_LOCAL_FAULT);
					} else {
						handler.sendEmptyMessage(SHOPPING_LOCAL_SUCCESS);	
					}
				}
			}.start();
		}
	}

	/**
	 * Reuses the adapter already attached to the list view and builds one only if there is none.
	 * If the majors are missing, it shows an error toast instead.
	 */
	private void setAdapter() {
		adapter = (BookShopAdapter) majorlistview.getAdapter();
		if (adapter == null) {
			if (majorList != null) {
				adapter = new BookShopAdapter(context, majorList);
				majorlistview.setAdapter(adapter);
			} else {
				AppUtil.showToast(context, R.drawable.tips_error, R.string.please_date_fault);
			}
		}
	}

	/************************ 进入书籍列表 ***************************************/

	public void intentBookList(int position) {
		boolean netConnnected = NetUtil.detectAvailable(context);
		if (netConnnected) {
			String majorid = majorList.get(position).getMajorId();
			String majorname = majorList.get(position).getMajorName();
			PageExtra.setMajorClassID(majorid);
			PageExtra.setMajorClassName(majorname);

			// Also writes the chosen major id to preferences through Preference.getInstance_2().
			Preference.getInstance_2().writeMajorid(majorid);

			Intent bookList = new Intent(context, BookListActivity.class);
			bookList.putExtra("classID", majorid);
			bookList.putExtra("className", majorname);
			startActivity(bookList);
		} else {
			dismissProgressDialog();
			AppUtil.showToast(context, R.drawable.tips_warning, R.string.please_online_fault);
		}
	}

	private void showProgressDialog(String msg) {
		// A null message is shown as an empty string.
		if (msg == null) {
			msg = "";
		}
		progressDialog = MyDialog.createLoadingDialog(this, msg);
		progressDialog.show();
	}

	private void dismissProgressDialog() {
		// Does nothing when no dialog has been created yet.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
