/*
 * Shows the first-run guide as a pager of full-screen images and, from its last page, moves on to
 * LeadMajorActivity. initData turns each drawable in GUIDE_IMAGES into an ImageView. initViews
 * finds the pager and the start button. initListeners ties the button's visibility to the selected
 * page, and loadData hands the page list to a ViewPagerAdapter.
 */
package com.obdera.chinaacc.ebook.app.ui;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.adapter.ViewPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 首次启动的引导页，最后一页的按钮进入选择辅导
 */
public class GuideActivity extends AppBaseActivity {

	/**
	 * Page order follows this array. Adding an entry adds a page, and the start button moves to
	 * whichever page is last.
	 */
	private static final int[] GUIDE_IMAGES = { R.drawable.guide_page1, R.drawable.guide_page2,
			R.drawable.guide_page3 };

	private ViewPager viewPager;
	private Button startButton;
	private List<View> pages;

	@Override
	protected void initLayout() {
		setContentView(R.layout.activity_guide);
	}

	@Override
	protected void initData() {
		pages = new ArrayList<View>();
		for (int image : GUIDE_IMAGES) {
			ImageView page = new ImageView(this);
			page.setScaleType(ImageView.ScaleType.FIT_XY);
			page.setImageResource(image);
			pages.add(page);
		}
	}

	@Override
	protected void initViews() {
		viewPager = (ViewPager) findViewById(R.id.guide_viewpager);
		startButton = (Button) findViewById(R.id.btn_guide_start);
	}

	@Override
	protected void initListeners() {
		startButton.setOnClickListener(this);
		// onPageSelected fires only when the page changes, so the layout decides the button's
		// state on the first page. With three images the button shows only at position 2.
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// 最后一页显示进入按钮
				startButton.setVisibility(position == pages.size() - 1 ? View.VISIBLE : View.GONE);
			}
		});
	}

	@Override
	protected void loadData() {
		viewPager.setAdapter(new ViewPagerAdapter(pages));
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_guide_start) {
			startActivity(new Intent(this, LeadMajorActivity.class));
			finish();
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		}
		super.onClick(v);
	}
}
