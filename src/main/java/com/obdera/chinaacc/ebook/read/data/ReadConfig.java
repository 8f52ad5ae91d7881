/*
 * Holds static layout settings for the reader: screen size and density, lazily built paints for
 * body and title text, a bitmap cache, and sizes derived from the reading preferences. Paints are
 * built on first use from the current settings and kept until reset. Changing text size, font or
 * theme therefore needs reset or resetBitmapCache before the next layout.
 */
package com.obdera.chinaacc.ebook.read.data;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.obdera.chinaacc.ebook.app.config.AppPreferences;
import com.obdera.chinaacc.ebook.read.config.ReadThemes;

import java.util.HashMap;
import java.util.Map;

/**
 * 排版参数：屏幕尺寸、字号、行距、字体（取自阅读设置）
 */
public class ReadConfig {

    /**
     * Default values until assigned from the real screen.
     */
    public static int screenWidth = 480;

    public static int screenHeight = 800;

    public static float density = 1.0f;

    private static Paint textPaint;

    private static Paint titlePaint;

    /** 书中图片的缩放图 */
    private static final Map<String, Bitmap> bitmapCache = new HashMap<String, Bitmap>();

    /** 字号、行距、字体改变后重新取 */
    public static synchronized void reset() {
        textPaint = null;
        titlePaint = null;
    }

    /** 背景或主题改变后丢弃缓存的图片和画笔（文字颜色随主题） */
    public static synchronized void resetBitmapCache() {
        // Paints are dropped too because their color comes from the theme.
        reset();
        for (Bitmap b : bitmapCache.values()) {
            if (b != null && !b.isRecycled()) {
                // Recycled before the map is cleared, so a bitmap taken from the cache must not be
                // drawn after this.
                b.recycle();
            }
        }
        bitmapCache.clear();
    }

    public static synchronized Bitmap getCachedBitmap(String key) {
        return bitmapCache.get(key);
    }

    public static synchronized void putCachedBitmap(String key, Bitmap bitmap) {
        bitmapCache.put(key, bitmap);
    }

    public static synchronized Paint getTextPaint() {
        if (textPaint == null) {
            textPaint = newPaint(AppPreferences.getInstance().getReadTextSize());
        }
        return textPaint;
    }

    public static synchronized Paint getTitlePaint() {
        if (titlePaint == null) {
            // Title text is 4 sp larger than body text and drawn bold.
            titlePaint = newPaint(AppPreferences.getInstance().getReadTextSize() + 4);
            titlePaint.setFakeBoldText(true);
        }
        return titlePaint;
    }

    private static Paint newPaint(int sp) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Scales sp by density: 16 at density 2 gives 32 px.
        p.setTextSize(sp * density);
        p.setTypeface(AppPreferences.getInstance().getReadTextStyle() == 1 ? Typeface.SERIF : Typeface.DEFAULT);
        p.setColor(getTextColor());
        return p;
    }

    public static int getTextColor() {
        AppPreferences prefs = AppPreferences.getInstance();
        return Color.parseColor(prefs.isNightModel() ? "#bcbfbe" : ReadThemes.TEXT_COLORS[prefs.getReadTheme()]);
    }

    /** 行高：字高加行距（设置值为字高的百分比） */
    public static float getLineHeight(Paint paint) {
        // Example: 32 px text with a spacing setting of 50 gives 32 × 1.5 = 48 px per line.
        return paint.getTextSize() * (1 + AppPreferences.getInstance().getLineSpacing() / 100f);
    }

    public static int getParagraphGap() {
        // 32 px body text gives (int) 19.2 = 19 px between paragraphs.
        return (int) (getTextPaint().getTextSize() * 0.6f);
    }

    public static int getMarginX() {
        // 18 dp each side; at density 1.5 this is 27 px.
        return (int) (18 * density);
    }

    /** 上方留出章节名 */
    public static int getMarginTop() {
        return (int) (36 * density);
    }

    /** 下方留出页码、时间、电量 */
    public static int getMarginBottom() {
        return (int) (36 * density);
    }
}
