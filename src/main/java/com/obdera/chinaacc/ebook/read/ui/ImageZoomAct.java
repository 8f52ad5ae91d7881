/*
 * Shows one image file full screen in a zoomable view, with a maximum scale of 5. The "path" extra
 * is decoded into a bitmap, and a tap on the image or the close button ends the screen. The zoom
 * buttons step the scale up or down by 2 around the view's centre. The decoded bitmap is recycled
 * when the screen is destroyed.
 */
package com.obdera.chinaacc.ebook.read.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.ui.AppBaseActivity;
import com.obdera.chinaacc.ebook.app.util.LoadingDialog;
import com.obdera.chinaacc.ebook.view.photoview.PhotoView;
import com.obdera.chinaacc.ebook.view.photoview.PhotoViewListeners;
import com.obdera.frame.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class ImageZoomAct extends AppBaseActivity {
	private PhotoView photoView;
	private Button closeButton;
	private Button enlargeButton;
	private Button narrowButton;
	private String imagePath;
	float zoomScale = 1.0f;
	private Bitmap bitmap = null;

	@Override
	protected void initLayout() {
		setContentView(R.layout.view_read_show_image);
	}

	@Override
	protected void initData() {
		imagePath = this.getIntent().getStringExtra("path");
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		loadingDialog = new LoadingDialog(context, R.string.data_loading,
				android.R.style.Theme_Translucent_NoTitleBar);
	}

	@Override
	protected void initViews() {
		photoView = (PhotoView) findViewById(R.id.show_image);
		photoView.setMaxScale(5.0f);
		closeButton = (Button) findViewById(R.id.close_image_btn);
		enlargeButton = (Button) findViewById(R.id.enlarge_image_btn);
		narrowButton = (Button) findViewById(R.id.narrow_image_btn);
		// All three buttons are handled by this screen's onClick.
		closeButton.setOnClickListener(this);
		enlargeButton.setOnClickListener(this);
		narrowButton.setOnClickListener(this);
	}

	@Override
	protected void initListeners() {
		// 设置单击点的监听
		photoView.setOnViewTapListener(new PhotoViewListeners.OnViewTapListener() {

			@Override
			public void onViewTap(View view, float x, float y) {
				ImageZoomAct.this.finish();
			}
		});
	}

	@Override
	protected void initHandler() {
		if (!StringUtil.isEmpty(imagePath)) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			try (FileInputStream in = new FileInputStream(new File(imagePath))) {
				// decodeStream returns null for data it cannot decode, and an IOException also
				// leaves bitmap null. In both cases the view is given no image.
				bitmap = BitmapFactory.decodeStream(in, null, options);
			} catch (IOException e) {
				e.printStackTrace();
			}
			photoView.setImageBitmap(bitmap);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The bitmap belongs to this screen only, so it is freed once, when the screen is
		// destroyed.
		if (bitmap != null && !bitmap.isRecycled())
			bitmap.recycle();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.close_image_btn:
			this.finish();
			break;
		case R.id.enlarge_image_btn:
			// The scale grows 1, 3, 5, 7, 9, 11 and then stays at 11, because it rises only while
			// it is 10 or less.
			zoomScale = zoomScale > 10 ? zoomScale : (zoomScale + 2);
			photoView.zoomTo(zoomScale, photoView.getWidth() / 2,
					photoView.getHeight() / 2);
			break;
		case R.id.narrow_image_btn:
			// Because every step is 2 and the start is 1, the scale always comes back down to
			// exactly 1 and stops there.
			zoomScale = zoomScale == 1 ? zoomScale : (zoomScale - 2);
			photoView.zoomTo(zoomScale, photoView.getWidth() / 2,
					photoView.getHeight() / 2);
			break;
		default:
			break;
		}
	}

	@Override
	public void finish() {
		super.finish();
		// Every way out of the screen passes through finish, so each exit fades.
		overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);
	}
}
