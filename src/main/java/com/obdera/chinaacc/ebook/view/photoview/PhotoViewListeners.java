/*
 * Declares the tap callback, which reports the tapped view and the x and y position of the touch.
 */
package com.obdera.chinaacc.ebook.view.photoview;

import android.view.View;

/**
 * PhotoView 的监听
 */
public class PhotoViewListeners {

    /** 点击图片所在区域，x、y 为点击位置 */
    public interface OnViewTapListener {
        void onViewTap(View view, float x, float y);
    }
}
