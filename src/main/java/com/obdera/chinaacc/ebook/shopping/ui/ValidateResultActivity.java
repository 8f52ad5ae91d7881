/*
 * Shows the outcome of a book-card check from the "code" and "msg" extras, with code "1" meaning
 * success. initListeners reads the extras, fills the icon, texts and button label through
 * showResult and wires the header back button. initData hooks the main button, which opens the
 * shelf after a success and closes the screen after a failure.
 */
package com.obdera.chinaacc.ebook.shopping.ui;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.shelf.ui.MainActivity;
import com.obdera.frame.activity.BaseActivity;
import com.obdera.frame.activity.BaseApplication;

/**
 * 卡验证结果界面
 */
public class ValidateResultActivity extends BaseActivity {
	private ImageView iconView;
	private TextView titleView;
	private TextView descView;
	private Button retryButton;
	private String resultCode;
	private boolean success;

	/**
	 * 创建窗口的内容
	 */
	@Override
	protected void setupContentView() {
		setContentView(R.layout.activity_validate_result);

	}

	@Override
	protected void initViews() {

	}

	@Override
	protected void initListeners() {

		iconView = (ImageView) findViewById(R.id.iv_validate_icon);
		titleView = (TextView) findViewById(R.id.tv_validate_desc1);
		descView = (TextView) findViewById(R.id.tv_validate_desc2);
		retryButton = (Button) findViewById(R.id.btn_retry);
		Intent intent = getIntent();
		String msg = intent.getStringExtra("msg");
		resultCode = intent.getStringExtra("code");
		// Any code other than "1", including a missing one, is treated as a failure.
		success = "1".equals(resultCode);
		// 显示结果
		showResult(success, msg);
		
		findViewById(R.id.head_left).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
				// The slide-out animation is set after onBackPressed so it applies to the
				// transition that call starts.
				ValidateResultActivity.this.activity.overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
			}
		});
		((TextView) findViewById(R.id.head_title)).setText("图书卡验证");
	}

	@Override
	protected void initData() {
		retryButton.setOnClickListener(this);

	}

	@Override
	protected void initExtras() {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_retry:
			// The same button reads "go to shelf" on success and "retry" on failure; finishing
			// returns the user to the screen where the card was entered.
			if (success) {
				intentBookShelf();
			} else {
				finish();
			}
			break;

		default:
			break;
		}
		super.onClick(v);
	}

	/** 跳转到书架 */
	private void intentBookShelf() {
		Intent intent = new Intent(activity, MainActivity.class);
		// MainActivity is opened with target_name set to 1 and an extra keyed "1", and this screen
		// finishes so it does not stay behind the shelf.
		intent.putExtra("target_name", 1);
		intent.putExtra("1", 1);
		startActivity(intent);
		finish();
	}

	/**
	 * 显示验证结果
	 */
	private void showResult(boolean success, String msg) {
		if (success) {// "1".equals(code)
			iconView.setImageResource(R.drawable.verify_success);
			titleView.setText("验证成功");
			descView.setText("图书已经添加到书架中");
			retryButton.setText("去书架");
		} else {
			iconView.setImageResource(R.drawable.verify_fault);
			titleView.setText("验证失败");
			// On failure the server's msg is shown as it came, and it may be null.
			descView.setText(msg);
			retryButton.setText("重试");
		}

	}

	@Override
	protected void releaseResources() {

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		((BaseApplication) this.getApplication()).getActivityManager()
				.popActivity(this);
	}
}
