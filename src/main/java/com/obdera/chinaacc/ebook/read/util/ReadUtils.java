/*
 * Static helpers for the reader. It draws a background drawable into a bitmap, reads a chapter
 * file (decrypting it for purchased books), and sets or restores the brightness of the reading
 * window.
 */
package com.obdera.chinaacc.ebook.read.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.provider.Settings;
import android.view.WindowManager;

import com.obdera.chinaacc.ebook.app.config.AppConstants;
import com.obdera.chinaacc.ebook.read.crypto.ContentCipher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;

/**
 * 阅读工具：背景图、读章节文件、屏幕亮度
 */
public class ReadUtils {

    /** 把背景资源画成屏幕大小的图 */
    public static Bitmap createBackground(int res, int width, int height, Context context) {
        // Sizes are clamped to at least 1 because createBitmap rejects a width or height of 0.
        // RGB_565 has no alpha and uses half the memory of ARGB_8888.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.RGB_565);
        Drawable d = context.getResources().getDrawable(res);
        d.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        d.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * 读章节 html，已购图书的内容以 AppConstants.appName 加密；文件不存在时返回 null
     */
    public static String readHtml(String path, boolean isBuy) throws Exception {
        File file = new File(path);
        // A missing file returns null rather than throwing. Callers must handle that case.
        if (!file.isFile()) {
            return null;
        }
        FileInputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            String text = out.toString("UTF-8");
            // The isBuy flag must match the one used when the file was written by
            // HtmlLoadThread.fetch.
            return isBuy ? ContentCipher.decrypt(text, AppConstants.appName) : text;
        } finally {
            in.close();
        }
    }

    /** 系统亮度 0-255 */
    public static int getBrightness(Activity activity) {
        try {
            return Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
        } catch (Exception e) {
            // -1 means the system value could not be read. restoreBrightness treats a negative
            // value as "no override".
            return -1;
        }
    }

    /** 阅读亮度 0-100，只作用于本窗口 */
    public static void setBrightness(Activity activity, int brightness) {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        // The value 0 is raised to 1, so the screen is never set fully dark. For example, 0 gives
        // 0.01 and 50 gives 0.5.
        lp.screenBrightness = Math.max(1, brightness) / 100f;
        activity.getWindow().setAttributes(lp);
    }

    /** 恢复系统亮度 */
    public static void restoreBrightness(Activity activity, int systemBrightness) {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        // A value read earlier from getBrightness is converted back to the 0-1 window scale. For
        // example, 128 gives about 0.5, and -1 clears the override so the system setting applies
        // again.
        lp.screenBrightness = systemBrightness < 0 ? WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
                : systemBrightness / 255f;
        activity.getWindow().setAttributes(lp);
    }
}
