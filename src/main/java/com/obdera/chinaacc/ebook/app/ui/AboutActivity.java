/*
 * About screen. It shows the version name formatted into the version_info string, the text of the
 * about.txt asset, a row that dials the company number from AppUrls, and a back control. Tapping
 * the logo six times within a second turns proxy play off in AppPreferences.
 */
package com.obdera.chinaacc.ebook.app.ui;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.config.AppPreferences;
import com.obdera.chinaacc.ebook.app.util.AppUrls;
import com.obdera.chinaacc.ebook.app.util.DeviceUtils;
import com.obdera.frame.widget.ToastUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AboutActivity extends AppBaseActivity {
	private TextView versionText;
	private TextView aboutText;
	private ImageView backButton;
	private TextView titleText;
	private AboutActivity self;
	private View companyCallLayout;
	private String companyPhone;
	private ImageView logoView;
	/**
	 * Sliding window of the last six logo tap times, with the oldest at index 0; it starts as
	 * zeros.
	 */
	long[] clickHistory = new long[6];// 点击logo的历史

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_logo:
			// 开启隐藏功能
			// 1s内连续点击6次
			// 点击历史左移一位
			System.arraycopy(clickHistory, 1, clickHistory, 0, clickHistory.length - 1);
			// 记录点击时间
			clickHistory[clickHistory.length - 1] = SystemClock.uptimeMillis();
			// Compares now with the oldest of the six stored taps. Taps at 100, 250, 400, 550, 700
			// and 850 ms leave 100 at index 0, and 850 - 100 = 750 is within 1000, so the feature
			// turns on. Every further tap that keeps six taps inside one second shows the toast
			// again.
			if (SystemClock.uptimeMillis() - clickHistory[0] <= 1000) {
					ToastUtil.show(this, "已开启隐藏功能");
                AppPreferences.getInstance().setProxyPlay(false);
			}
			break;
		case R.id.ll_call_company:
				callCompany();
			break;
		case R.id.head_left:
			finish();
			self.overridePendingTransition(R.anim.activity_anim,R.anim.activity_right_in);
			break;
		}

		// Reached for every click, after the case handling above.
		super.onClick(v);
	}

	/** 拨打公司电话 */
	private void callCompany() {
		// Without a usable SIM no call is tried; only a toast is shown.
		if (!DeviceUtils.hasSimCard(context)) {
			Toast.makeText(this, "手机SIM卡不可用", Toast.LENGTH_SHORT).show();
		} else {
			try {
				// ACTION_CALL dials at once rather than opening the dialer. If starting it fails,
				// for instance without call permission, the user is told to dial by hand.
				Intent intent = new Intent(Intent.ACTION_CALL,
						Uri.parse("tel:" + companyPhone));// 直接拨打电话
				startActivity(intent);
			} catch (Exception e) {
				Toast.makeText(this, "启动自动拨号失败，请您手动拨打电话", Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			// The back key leaves the same way as the head_left button, with the same transition.
			self.overridePendingTransition(R.anim.activity_anim,R.anim.activity_right_in);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}


	@Override
	protected void initLayout() {
		setContentView(R.layout.setting_about_layout);
	}

	@Override
	protected void initData() {
		self = this;
		companyPhone = AppUrls.getCompanyPhone();
	}

	@Override
	protected void initViews() {
		aboutText = (TextView) findViewById(R.id.about_text);
		backButton = (ImageView) findViewById(R.id.head_left);
		titleText = (TextView) findViewById(R.id.head_title);
		logoView = (ImageView) findViewById(R.id.iv_logo);
		companyCallLayout = findViewById(R.id.ll_call_company);
		versionText = (TextView) findViewById(R.id.version_info);
		// 版本名称的显示格式从资源文件取
		PackageInfo info;
		try {
			info = this.getPackageManager().getPackageInfo(
					this.getPackageName(), 0);
			// If the package lookup fails, the version text keeps its layout value.
			versionText.setText(String.format(getResources().getString(
					R.string.version_info), info.versionName));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void initListeners() {
		backButton.setOnClickListener(this);
		companyCallLayout.setOnClickListener(this);
		logoView.setOnClickListener(this);
	}

	@Override
	protected void loadData() {
		titleText.setText(R.string.aboutus);
		try {
			InputStream in = getResources().getAssets().open("about.txt");
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			int b = 0;
			// Copies the asset one byte at a time; toString then decodes the bytes with the
			// platform default charset.
			while ((b = in.read()) != -1) {
				os.write(b);
			}
			aboutText.setText(os.toString());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
