/*
 * A single static slot: each write replaces the previous cover, which stays referenced until it is
 * overwritten.
 */
package com.obdera.chinaacc.ebook.shopping.book;

import android.graphics.Bitmap;

/**
 * 打开图书详情前暂存列表中已显示的封面
 */
public class BookCoverHolder {

    public static Bitmap coverBitmap;
}
