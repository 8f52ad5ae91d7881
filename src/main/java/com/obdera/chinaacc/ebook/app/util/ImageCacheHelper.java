/*
 * Caches account avatars as JPEG files named after the account id in the app's private files
 * directory, through a lazily created singleton. saveAvatar writes a bitmap at quality 90 and
 * loadCachedAvatar reads it back, or returns null if the file is absent. compressBitmap shrinks
 * images to at most 200 pixels on the longer side.
 */
package com.obdera.chinaacc.ebook.app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 用户头像的本地缓存：私有目录 avatar/<帐号id>.jpg
 */
public class ImageCacheHelper {

	/** 头像的最大边长 */
	private static final int AVATAR_SIZE = 200;

	private static ImageCacheHelper instance;

	public static synchronized ImageCacheHelper getInstance() {
		if (instance == null) {
			instance = new ImageCacheHelper();
		}
		return instance;
	}

	public File getAvatarPath(String accountId, Context context) {
		File dir = new File(context.getFilesDir(), "avatar");
		// The directory is created as a side effect, so even a read prepares it.
		dir.mkdirs();
		return new File(dir, accountId + ".jpg");
	}

	public Bitmap loadCachedAvatar(String accountId, Context context) {
		File file = getAvatarPath(accountId, context);
		return file.exists() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
	}

	public void saveAvatar(String accountId, Bitmap bitmap, Context context) {
		if (bitmap == null) {
			return;
		}
		try {
			FileOutputStream out = new FileOutputStream(getAvatarPath(accountId, context));
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 缩小到头像尺寸
	 */
	public Bitmap compressBitmap(Bitmap bitmap) {
		int max = Math.max(bitmap.getWidth(), bitmap.getHeight());
		if (max <= AVATAR_SIZE) {
			return bitmap;
		}
		// Keeps the aspect ratio: 800x600 scales by 0.25 to 200x150. For 1000x3 the height comes
		// out as 0, which Math.max raises to 1.
		float scale = (float) AVATAR_SIZE / max;
		return Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() * scale)),
				Math.max(1, (int) (bitmap.getHeight() * scale)), true);
	}
}
