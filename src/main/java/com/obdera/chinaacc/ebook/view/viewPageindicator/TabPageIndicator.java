/*
 * Builds one TextView tab per ViewPager page inside a horizontal LinearLayout and keeps tabs and
 * pager in step both ways. setViewPager registers this view as the pager's page-change listener,
 * rebuilds the tabs from the adapter's page titles and selects the first page to show. Tapping a
 * tab sets the pager's item, and the pager's onPageSelected calls back into setCurrentItem to mark
 * that tab selected and scroll it to the centre. Page events are passed on to an optional outside
 * listener, because this view takes the pager's own listener slot.
 */
package com.obdera.chinaacc.ebook.view.viewPageindicator;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;

/**
 * 页码指示器：ViewPager 上方一行可横向滚动的标签，每页一个，点击标签切换页面
 */
public class TabPageIndicator extends HorizontalScrollView implements ViewPager.OnPageChangeListener {

	/**
	 * Only child of the scroll view; its children are the tabs in page order, so child index
	 * equals page index.
	 */
	private final LinearLayout tabLayout;
	private ViewPager viewPager;
	private ViewPager.OnPageChangeListener listener;
	private int selectedIndex;

	/**
	 * Each tab's tag holds its page index, set when the tabs are built; tabs exist only after
	 * setViewPager, so viewPager is set by the time a tab is tapped.
	 */
	private final OnClickListener tabClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			viewPager.setCurrentItem((Integer) view.getTag());
		}
	};

	public TabPageIndicator(Context context) {
		this(context, null);
	}

	public TabPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		tabLayout = new LinearLayout(context);
		addView(tabLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
	}

	/** 标签所在的横向布局，宽度即全部标签的宽度 */
	public View getIcsLinearLayout() {
		return tabLayout;
	}

	/**
	 * Order matters: the tabs must exist before setCurrentItem, which marks and scrolls a tab by
	 * its index.
	 */
	public void setViewPager(ViewPager view, int initialPosition) {
		viewPager = view;
		view.setOnPageChangeListener(this);
		notifyDataSetChanged();
		setCurrentItem(initialPosition);
	}

	/** 按适配器的页面标题重建标签 */
	public void notifyDataSetChanged() {
		// Needs viewPager set first; a null adapter gives zero tabs.
		tabLayout.removeAllViews();
		PagerAdapter adapter = viewPager.getAdapter();
		int count = adapter == null ? 0 : adapter.getCount();
		for (int i = 0; i < count; i++) {
			TextView tab = new TextView(getContext());
			tab.setTag(i);
			tab.setGravity(Gravity.CENTER);
			tab.setText(adapter.getPageTitle(i));
			int padding = getResources().getDimensionPixelSize(R.dimen.tab_padding);
			tab.setPadding(padding, 0, padding, 0);
			tab.setTextColor(getResources().getColorStateList(R.color.tab_text_selector));
			tab.setOnClickListener(tabClickListener);
			tabLayout.addView(tab, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.MATCH_PARENT));
		}
		// Keeps the remembered selection in range when pages shrink, e.g. selected 5 with 3 pages
		// becomes 2; with no pages it becomes -1.
		if (selectedIndex >= count) {
			selectedIndex = count - 1;
		}
		requestLayout();
	}

	public void setCurrentItem(int item) {
		selectedIndex = item;
		// The pager may answer with onPageSelected, which runs setCurrentItem again for the same
		// item before the tabs are updated below.
		viewPager.setCurrentItem(item);
		for (int i = 0; i < tabLayout.getChildCount(); i++) {
			View tab = tabLayout.getChildAt(i);
			tab.setSelected(i == item);
			// Scroll target centres the tab: a tab at left 500 and width 100 in a 300-wide strip
			// scrolls to 500 - (300 - 100) / 2 = 400.
			if (i == item) {
				// 选中的标签滚动到中间
				smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
			}
		}
	}

	/**
	 * Set outside listeners here rather than on the pager, where setting one would replace this
	 * view's own listener and stop tab updates.
	 */
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		this.listener = listener;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (listener != null) {
			listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		// Tab selection is updated before the outside listener hears of the page.
		setCurrentItem(position);
		if (listener != null) {
			listener.onPageSelected(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (listener != null) {
			listener.onPageScrollStateChanged(state);
		}
	}
}
