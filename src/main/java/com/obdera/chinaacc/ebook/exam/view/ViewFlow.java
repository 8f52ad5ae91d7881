/*
 * Adapts a plain Adapter to ViewPager so each adapter position becomes one page, and reports the
 * page on screen through ViewSwitchListener. Each page is tagged with its position, so
 * findViewWithTag can hand the page view to the listener. setSelection covers the case ViewPager
 * does not report, landing on the page that is already current, so the listener also hears of the
 * first page after setAdapter.
 */
package com.obdera.chinaacc.ebook.exam.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

/**
 * 左右翻页显示题目的控件: 每页是 Adapter 的一个 View, 显示一页时(含设置数据后的第一页)通知 ViewSwitchListener
 */
public class ViewFlow extends ViewPager {
	private Adapter adapter;
	private ViewSwitchListener switchListener;

	public interface ViewSwitchListener {
		void onSwitched(View view, int position);
	}

	public ViewFlow(Context context) {
		super(context);
	}

	public ViewFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdapter(Adapter adapter) {
		setAdapter(adapter, 0);
	}

	/**
	 * 设置数据并停在 position 页; Adapter 数据变化时所有页重新生成
	 */
	public void setAdapter(final Adapter adapter, int position) {
		this.adapter = adapter;
		final PagerAdapter pagerAdapter = new PagerAdapter() {
			@Override
			public int getCount() {
				return adapter.getCount();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				// A new view is built for every page because convertView is always null, so
				// nothing is recycled here.
				View view = adapter.getView(position, null, container);
				// findViewWithTag matches this Integer tag when pages are reported.
				view.setTag(position);
				container.addView(view);
				return view;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}

			@Override
			public int getItemPosition(Object object) {
				// POSITION_NONE makes ViewPager destroy and recreate every page on
				// notifyDataSetChanged, so changed adapter data shows on every page.
				return POSITION_NONE;
			}
		};
		// Changes on the wrapped adapter are forwarded to the PagerAdapter.
		adapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				pagerAdapter.notifyDataSetChanged();
			}
		});
		super.setAdapter(pagerAdapter);
		// Goes through setSelection rather than setCurrentItem, so the start page is reported even
		// when it is already page 0.
		setSelection(position);
	}

	public void setSelection(int position) {
		int shown = getCurrentItem();
		// No animation. ViewPager clamps the position to the range of pages.
		setCurrentItem(position, false);
		// ViewPager 只在换页时通知 onPageSelected, 停在原页时在这里报告显示的页
		if (getCurrentItem() == shown && switchListener != null) {
			switchListener.onSwitched(findViewWithTag(shown), shown);
		}
	}

	/**
	 * 滑动到下一页
	 */
	public void autoSnapToNextScreen() {
		// On the last page the clamped position equals the current one, so nothing moves.
		setCurrentItem(getCurrentItem() + 1, true);
	}

	public void setOnViewSwitchListener(ViewSwitchListener listener) {
		this.switchListener = listener;
		// The page listener reads the switchListener field at call time, so it always reports to
		// the latest listener.
		addOnPageChangeListener(new SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				if (switchListener != null) {
					switchListener.onSwitched(findViewWithTag(position), position);
				}
			}
		});
	}
}
