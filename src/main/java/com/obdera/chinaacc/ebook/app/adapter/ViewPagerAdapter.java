/*
 * Feeds a ViewPager a fixed list of page views, adding each view to the pager when its page is
 * created and removing it when the page is dropped.
 */
package com.obdera.chinaacc.ebook.app.adapter;

import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.view.View;

import com.obdera.frame.log.LogHelper;

import java.util.List;

/**
 * ViewPager数据源
 */
public class ViewPagerAdapter extends PagerAdapter {

	/**
	 * 滑动的界面值
	 */
	private List<View> views;
	/**
	 * Taken from the list size once, so later changes to the list are not seen; a null list gives
	 * no pages.
	 */
	private int count;

	public ViewPagerAdapter(List<View> views) {
		super();
		this.views = views;
		this.count = views == null ? 0 : views.size();
	}

	@Override
	public int getCount() {
		return count;
	}

	/**
	 * Removes the same view that instantiateItem added for this position.
	 */
	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager) container).removeView(views.get(position % count));
	}

	@Override
	public void finishUpdate(View container) {

	}

	@Override
	public Object instantiateItem(View container, int position) {
		// ViewPager only asks for positions below getCount, so the modulo leaves each position
		// unchanged. A failed add, such as a view that still has a parent, is logged and the view
		// is returned anyway.
		try {
			((ViewPager) container).addView(views.get(position % count), 0);
		} catch (Exception e) {
			LogHelper.error("alex","exception："+e.getMessage());
		}
		return views.get(position % count);
	}

	@Override
	public boolean isViewFromObject(View view, Object obj) {
		// The page key returned by instantiateItem is the view itself, so matching is by identity.
		return view == obj;
	}

}
