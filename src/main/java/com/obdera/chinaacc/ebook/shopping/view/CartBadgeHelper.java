/*
 * Static helpers over CartManager: one saves a book into the cart, and the other reads the cart
 * count and shows it on a badge. Every call builds its own CartManager, so nothing is kept between
 * calls. Call updateCartBadge after addToCart to refresh the badge.
 */
package com.obdera.chinaacc.ebook.shopping.view;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.shopping.db.CartManager;

/**
 * 加入购物车并刷新购物车角标
 */
public class CartBadgeHelper {

    /** 保存到购物车 */
    public static void addToCart(Context context, String bookId, String bookName,
                                     String price, String initPrice, String url) {
        new CartManager(context).saveBook(bookId, bookName, price, initPrice, url);
    }

    /** 角标显示购物车中的书籍数量，购物车为空时隐藏 */
    public static void updateCartBadge(Context context, TextView countView, RelativeLayout badgeLayout) {
        int count = new CartManager(context).getCount();
        countView.setText(String.valueOf(count));
        // GONE rather than INVISIBLE means an empty cart's badge takes no space. The count text is
        // set in either case.
        badgeLayout.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }
}
