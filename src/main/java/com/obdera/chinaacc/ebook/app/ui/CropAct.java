/*
 * Cuts a centered square from a camera file or a content URI and scales it to CROP_SIZE on each
 * side. initData decodes and crops before initViews displays the result, which depends on
 * AppBaseActivity running the hooks in that order. The OK button returns the bitmap as an Intent
 * extra; cancel, or OK after a failed decode, returns RESULT_CANCELED.
 */
package com.obdera.chinaacc.ebook.app.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import com.obdera.chinaacc.ebook.R;

import java.io.InputStream;

/**
 * 裁剪头像：取照片(extra "path"，type=camera)或相册图片(data，type=local)中间的正方形，
 * 确定后以Bitmap(extra "data")返回
 */
public class CropAct extends AppBaseActivity {

	/** 裁剪后的边长 */
	private static final int CROP_SIZE = 200;

	private ImageView cropImage;
	private Bitmap cropped;

	@Override
	protected void initLayout() {
		setContentView(R.layout.activity_crop);
	}

	@Override
	protected void initData() {
		Bitmap source = null;
		try {
			// Only the type "camera" reads the file at "path". Any other type falls back to the
			// Intent's data URI, and with no data the source stays null.
			if ("camera".equals(getIntent().getStringExtra("type"))) {
				source = BitmapFactory.decodeFile(getIntent().getStringExtra("path"));
			} else if (getIntent().getData() != null) {
				InputStream in = getContentResolver().openInputStream(getIntent().getData());
				source = BitmapFactory.decodeStream(in);
				in.close();
			}
		} catch (Exception e) {
			// Any decode failure leaves source null, so cropped stays null and no image is shown.
			e.printStackTrace();
		}
		if (source != null) {
			// For example, a 1600x1200 source gives side 1200 and offsets (200, 0). The 1200x1200
			// square is then scaled with filtering to 200x200.
			int side = Math.min(source.getWidth(), source.getHeight());
			Bitmap square = Bitmap.createBitmap(source, (source.getWidth() - side) / 2,
					(source.getHeight() - side) / 2, side, side);
			cropped = Bitmap.createScaledBitmap(square, CROP_SIZE, CROP_SIZE, true);
		}
	}

	@Override
	protected void initViews() {
		cropImage = (ImageView) findViewById(R.id.crop_image);
		if (cropped != null) {
			cropImage.setImageBitmap(cropped);
		}
	}

	@Override
	protected void initListeners() {
		findViewById(R.id.crop_ok).setOnClickListener(this);
		findViewById(R.id.crop_cancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// OK without a cropped bitmap is treated the same as cancel.
		if (v.getId() == R.id.crop_ok && cropped != null) {
			setResult(RESULT_OK, new Intent().putExtra("data", cropped));
		} else {
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
