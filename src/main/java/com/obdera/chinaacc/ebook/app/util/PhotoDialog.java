/*
 * Bottom-anchored dialog with take-photo, pick-image and cancel buttons. None of them has a
 * listener here, so the caller sets them through the public fields.
 */
package com.obdera.chinaacc.ebook.app.util;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.Button;

import com.obdera.chinaacc.ebook.R;

/**
 * 更换头像：拍照、从相册选择、取消
 */
public class PhotoDialog extends Dialog {

	public Button takePhotoButton;
	public Button pickImageButton;
	public Button cancelButton;

	public PhotoDialog(Context context, int theme) {
		super(context, theme);
		setContentView(R.layout.dialog_take_photo);
		// Gravity is set on the window so that the dialog sits at the bottom of the screen rather
		// than the centre.
		getWindow().setGravity(Gravity.BOTTOM);
		takePhotoButton = (Button) findViewById(R.id.take_photo);
		pickImageButton = (Button) findViewById(R.id.take_img);
		cancelButton = (Button) findViewById(R.id.cancel);
	}
}
