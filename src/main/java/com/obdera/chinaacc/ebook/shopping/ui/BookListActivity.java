/*
 * Runs the online bookstore's course screen: a fragment that hosts a ViewPager with one child page
 * per major, a tab indicator above it, a popup grid for jumping to a major, a cart icon with a
 * count badge, and an animation that flies an image into the cart. onAttach stores the host
 * activity, and onActivityCreated creates the collections. loadBookPairs then fills
 * positionMajorMap and majorList in the same order and finds the page of the saved lead major, and
 * setupViewPager binds the pager to that data. Picking a page from the tabs or the menu writes its
 * major id back to AppPreferences. refreshPages sets the shared pendingRefresh flag, which the
 * adapter reads when it re-creates pages.
 */
package com.obdera.chinaacc.ebook.shopping.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.config.AppPreferences;
import com.obdera.chinaacc.ebook.app.entity.MajorEntity;
import com.obdera.chinaacc.ebook.app.entity.MajorSelection;
import com.obdera.chinaacc.ebook.app.dao.AppStateManager;
import com.obdera.chinaacc.ebook.app.ui.BookShelfShopFragment;
import com.obdera.chinaacc.ebook.app.util.StatisticsUtil;
import com.obdera.chinaacc.ebook.shelf.ui.MainActivity;
import com.obdera.chinaacc.ebook.shopping.adapter.MajorMenuAdapter;
import com.obdera.chinaacc.ebook.shopping.view.CartBadgeHelper;
import com.obdera.chinaacc.ebook.view.viewPageindicator.TabPageIndicator;

import java.util.ArrayList;

/**
 * 网上书店首页，显示课程书籍列表 使用滑动标签布局， 每一页显示一个课程下的书籍列表
 */
public class BookListActivity extends Fragment {
	// 自己的专业id
	private String currentMajorId;
	/** 首页的父容器 **/
	View rootView;
	private ViewPager viewPager;
	private FragmentPagerAdapter pagerAdapter;
	/** 标记页码和课程对应关系的集合 **/
	private SparseArray<MajorEntity> positionMajorMap;
	/** 首页页码指示器 **/
	private TabPageIndicator tabIndicator;
	/**
	 * Source of the saved major selections read by loadBookPairs; created in onActivityCreated
	 * with the host activity.
	 */
	private AppStateManager categoryLoader;
	/** 获取服务器加载到本地的专业课程列表，用于加载各个页面的数据 **/
	private ArrayList<MajorSelection> majorSelections;
	/** 当前页码的下标 **/
	private int currentPosition;
	/**
	 * Area inside the popup that closes it; looked up when the popup view is first inflated in
	 * showMajorMenu.
	 */
	RelativeLayout switchMajorLayout;
	/** 菜单按钮 **/
	private ImageView openMenuIv;
	/** 购物车图标 **/
	private ImageView shoppingCartIv;
	/** 购物车图书数量 **/
	private TextView cartCountTv;
	/** 屏幕宽度 **/
	private int screenWidth;
	/** indicator的宽度 **/
	private int indicatorWidth;
	/**
	 * Host activity, cast in onAttach; used as the Context for inflating, statistics, popup, cart
	 * badge and the overlay.
	 */
	private MainActivity mainActivity;
	private MajorMenuAdapter menuAdapter;
	PopupWindow popupWindow;
	View popupView;
	/**
	 * Optional callback that receives tab selections after the lead major id is saved.
	 */
	private OnPageSelectedListener pageListener;
	private GridView majorMenuGrid;
	private ArrayList<MajorEntity> majorList;
	// 浮层ViewGroup
	private ViewGroup overlayLayer;
	private RelativeLayout cartLayout;
	// 修改课程管理数据之后，是否需要更新ViewPage
	boolean pendingRefresh;
	private LinearLayout indicatorLayout;
	// tabIndicator显示的时候顶部偏移
	int indicatorHeight;
	/**
	 * Both animations are kept so showIndicator and hideIndicator can cancel each other's run that
	 * is still in progress.
	 */
	TranslateAnimation showAnimation;
	TranslateAnimation hideAnimation;

	/**
	 * Adapter whose page index equals the positionMajorMap key; each page is an ItemFragment given
	 * that major's name and id plus the total page count.
	 */
	class BookPagerAdapter extends FragmentPagerAdapter {
		public BookPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int arg0) {
			// FragmentPagerAdapter calls getItem only when the child FragmentManager has no
			// fragment yet for that position, so existing pages keep their original arguments.
			ItemFragment fragment = new ItemFragment();
			Bundle bundle = new Bundle();
			bundle.putString("className",
					positionMajorMap.get(arg0).getName());
			bundle.putString("classID", positionMajorMap.get(arg0).getId());
			bundle.putInt("count", positionMajorMap.size());
			fragment.setArguments(bundle);
			return fragment;
		}

		// 页面标题添加
		@Override
		public CharSequence getPageTitle(int position) {
			return positionMajorMap.get(position).getName();
		}

		@Override
		public int getCount() {
			// Guards against the pager asking for a count before the map exists.
			if (null == positionMajorMap) {
				return 0;
			}
			return positionMajorMap.size();
		}

		// 返回POSITION_NONE，数据刷新时重新创建页面
		@Override
		public int getItemPosition(Object object) {
			// Returning POSITION_NONE makes notifyDataSetChanged drop and re-instantiate every
			// page, but FragmentPagerAdapter reattaches the existing fragment instead of calling
			// getItem, so instantiateItem must refresh it.
			return POSITION_NONE;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Instantiates the page, i.e. creates the UI for a piece of data
			ItemFragment fragment = (ItemFragment) super.instantiateItem(container,
					position);
			// Reused fragments hold old data, so they are told to reload when a refresh is
			// pending.
			if (pendingRefresh) {
				fragment.reloadBooks();
			}
			return fragment;
		}
	}

	public class PageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
			if (indicatorLayout.getVisibility() == View.GONE) {
			}
		}

		@Override
		public void onPageSelected(int index) {
			if (indicatorLayout.getVisibility() == View.GONE) {
			}
		}
	}

	/**
	 * Shared by the menu button and the cart icon and dispatched on the clicked view's id.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.open_major_menu:
				showMajorMenu();
				break;
			case R.id.shopping_cart_iv:
				// The statistics event is recorded before the cart screen opens.
				StatisticsUtil.onEventSC_GWC(mainActivity);
				openShoppingCart();
				break;
			}
		}
	};
	/**
	 * Duration in milliseconds for both the scale and the translate part of flyToCart.
	 */
	private int animDuration = 800;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be a MainActivity, or this cast throws ClassCastException.
		this.mainActivity = (MainActivity) activity;
		StatisticsUtil.onEventSC_LIST(mainActivity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The root view is inflated once and reused when the fragment's view is created again.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.shopping_book_list_new, null);
		}
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// initViews must run before setupViewPager, which reads indicatorLayout.
		initViews();
		bindListeners();
		// The saved id is read before loadBookPairs so the matching major's page can be found.
		currentMajorId = AppPreferences.getInstance().getLeadMajorId();
		positionMajorMap = new SparseArray<MajorEntity>();
		majorSelections = new ArrayList<MajorSelection>();
		categoryLoader = new AppStateManager(
				mainActivity);
		majorList = new ArrayList<MajorEntity>();
		viewPager = (ViewPager) rootView.findViewById(R.id.pager);
		tabIndicator = (TabPageIndicator) rootView.findViewById(R.id.indicator);
		setupViewPager();
	}

	// 设置viewpager
	public void setupViewPager() {
		// 获取专业课程数据
		loadBookPairs();
		// The child fragment manager keeps the page fragments owned by this fragment.
		pagerAdapter = new BookPagerAdapter(getChildFragmentManager());
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(new PageChangeListener());
		// Keeps up to two pages on each side of the current one alive.
		viewPager.setOffscreenPageLimit(2);
		// Opens on currentPosition, which stays 0 if no major matched the saved id.
		tabIndicator.setViewPager(viewPager, currentPosition);
		// With only one major the tab strip is hidden.
		if (positionMajorMap == null || positionMajorMap.size() == 1) {
			indicatorLayout.setVisibility(View.GONE);
		}
		// Saves the id of the page actually shown, so when the saved id matched nothing, the first
		// major becomes the lead major.
		AppPreferences.getInstance().setLeadMajorId(
				positionMajorMap.get(currentPosition).getId());
		tabIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageSelected(int arg0) {
				// The selected index is looked up in majorList, not in positionMajorMap.
				AppPreferences.getInstance().setLeadMajorId(
						majorList.get(arg0).getId());

				if (indicatorLayout.getVisibility() == View.GONE && positionMajorMap.size() > 1) {
				}
				// The listener runs after the new lead major id has been saved.
				if (pageListener != null) {
					pageListener.onPageSelected(arg0);
				}

			}
		});
	}

	/**
	 * 加载所有课程，并记录当前课程所在的页码
	 */
	public void loadBookPairs() {
		// Example: selections (A,B), (C,null), (null,D) give keys 0:A, 1:B, 2:C and drop D; if the
		// saved id is C, currentPosition becomes 2.
		majorSelections = (ArrayList<MajorSelection>) categoryLoader.loadMajorSelections();
		if (majorSelections != null && majorSelections.size() > 0) {
			int size = majorSelections.size();
			for (int i = 0; i < size; i++) {
				MajorEntity firstMajor = majorSelections.get(i).getFirstMajor();
				if (firstMajor != null) {
					// Pages are keyed contiguously in the order the majors are met, as the pager reads
					// them. A selection whose first major is null is skipped, and its second major is
					// then never read.
					positionMajorMap.put(positionMajorMap.size(), firstMajor);
					// majorList gets the same majors in key order, so a list index is used
					// as a page index by the tab listener and the menu.
					majorList.add(firstMajor);
					// Each major id must be non-null here; if no id matches, currentPosition keeps
					// its earlier value.
					if (firstMajor.getId().equals(
							currentMajorId)) {
						currentPosition = positionMajorMap.size() - 1;
					}
					MajorEntity secondMajor = majorSelections.get(i)
							.getSecondMajor();
					if (secondMajor != null) {
						positionMajorMap.put(positionMajorMap.size(), secondMajor);
						majorList.add(secondMajor);
						if (secondMajor.getId().equals(
								currentMajorId)) {
							currentPosition = positionMajorMap.size() - 1;
						}
					}
				}

			}
		}
	}

	// 修改当前页相关数据之后通知Adapter更新页面
	public void refreshPages() {
		// Before setupViewPager has run there is no adapter, and nothing happens.
		if (pagerAdapter != null) {
			pendingRefresh = true;
			pagerAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// The screen width is measured on each start so it can be compared with the tab strip's
		// width.
		DisplayMetrics dm = new DisplayMetrics();
		mainActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		this.screenWidth = dm.widthPixels;

		// Runs after layout passes, when the widths and heights are known.
		tabIndicator.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						indicatorWidth = tabIndicator.getIcsLinearLayout()
								.getWidth();
						// The menu button appears only when the tabs are wider than the screen;
						// this listener does not hide it again.
						if (indicatorWidth > screenWidth
								&& openMenuIv.getVisibility() == View.GONE) {
							openMenuIv.setVisibility(View.VISIBLE);
						}
						// 获取到PopupWindow显示时向下的偏移量
						indicatorHeight = indicatorLayout.getHeight();
					}
				});
		// Refreshes the cart badge each time the screen becomes visible.
		CartBadgeHelper.updateCartBadge(mainActivity, cartCountTv,
				cartLayout);
		((BookShelfShopFragment)getParentFragment()).onBookListStart();
	}

	// 课程列表被点击
	public void showMajorMenu() {
		// The popup view and window are built on first use and then reused.
		if (popupView == null) {
			popupView = LayoutInflater.from(mainActivity).inflate(
					R.layout.more_major, null);
			majorMenuGrid = (GridView) popupView.findViewById(R.id.major_menu);
			switchMajorLayout = (RelativeLayout) popupView
					.findViewById(R.id.switch_major);
		}
		if (popupWindow == null) {

			popupWindow = new PopupWindow(popupView,
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			// PopupWindow needs a background drawable for outside touches to dismiss it.
			popupWindow.setBackgroundDrawable(new BitmapDrawable());
			popupWindow.setOutsideTouchable(true);
			popupWindow.setFocusable(true);
			popupWindow.setContentView(popupView);
			popupWindow.setAnimationStyle(R.style.mypopwindow_anim_style);
		}

		// The close handler is attached again on every show.
		switchMajorLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
			}
		});

		// The negative offset equal to the indicator height makes the popup cover the tab strip;
		// if no layout pass has measured it yet, the offset is 0 and the popup drops below the
		// strip.
		popupWindow.showAsDropDown(rootView.findViewById(R.id.indicator_rl), 0,
				-indicatorHeight);
		popupWindow.update();
		// 更新菜单显示数据
		refreshMajorMenu();
	}

	public void refreshMajorMenu() {
		// The adapter is created once over majorList itself, so a grid position is a majorList
		// index.
		if (menuAdapter == null) {
			menuAdapter = new MajorMenuAdapter(mainActivity, majorList);
			majorMenuGrid.setAdapter(menuAdapter);
			majorMenuGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					MajorEntity major = majorList
							.get(position);
					AppPreferences.getInstance().setLeadMajorId(
							major.getId());
					// The grid position is a majorList index, used here directly as the
					// page index.
					tabIndicator.setCurrentItem(position);
					popupWindow.dismiss();
				}
			});
		}
		// Highlights the current lead major each time the menu is shown.
		menuAdapter.setSelectedMajorId(
				AppPreferences.getInstance()
						.getLeadMajorId());
		menuAdapter.notifyDataSetChanged();
	}

	// 初始化标签和顶部控制片段
	public void initViews() {
		openMenuIv = (ImageView) rootView.findViewById(R.id.open_major_menu);
		shoppingCartIv = (ImageView) rootView.findViewById(R.id.shopping_cart_iv);
		cartCountTv = (TextView) rootView.findViewById(R.id.shopping_cart_book_count);
		cartLayout = (RelativeLayout) rootView.findViewById(R.id.shopping_cart_rl);
		shoppingCartIv.setOnClickListener(clickListener);
		indicatorLayout = (LinearLayout) rootView.findViewById(R.id.indicator_rl);
	}

	public void bindListeners() {
		openMenuIv.setOnClickListener(clickListener);
	}

	/**
	 * 更新购物车角标数量
	 */
	public void refreshCartCount() {
		CartBadgeHelper.updateCartBadge(mainActivity, cartCountTv,
				cartLayout);
	}

	private void openShoppingCart() {
		// Opens the cart screen.
		Intent intent = new Intent(mainActivity, HasSelectedActivity.class);
		startActivity(intent);
	}

	/**
	 * 在decorView上创建一层透明的浮层，用于放置加入购物车的动画图片
	 */
	private ViewGroup createOverlayLayer() {
		// 通过Activity获取decorView
		ViewGroup decorView = (ViewGroup) mainActivity.getWindow()
				.getDecorView();
		// 创建LinearLayout对象
		LinearLayout layout = new LinearLayout(mainActivity);
		// Filling the whole decor view lets placeViewAt's margins be measured from the window's
		// top-left, the same origin getLocationInWindow uses.
		layout.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		// 给LinearLayout对象的id设置最大的整数值
		layout.setId(Integer.MAX_VALUE);
		// 设置LinearLayout对象的背景默认透明色
		layout.setBackgroundResource(android.R.color.transparent);
		// 将layout添加到decorView中
		decorView.addView(layout);
		// 返回创建的layout
		return layout;

	}

	/**
	 * 将view添加到浮层中的指定位置
	 */
	private View placeViewAt(ViewGroup vg, View view, int[] location) {
		// location holds [x, y] in window coordinates.
		int x = location[0];
		int y = location[1];
		// 将view添加至vg
		vg.addView(view);
		// 设置View水平左边距的值
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// The view is placed with margins inside the LinearLayout overlay.
		lp.leftMargin = x;
		// 设置View垂直上边距的值
		lp.topMargin = y;
		// 设置view的组局参数
		view.setLayoutParams(lp);
		// 返回view对象
		return view;
	}

	/**
	 * start_location is the window position of the image that flies to the cart icon.
	 */
	public void flyToCart(Drawable drawable, int[] start_location) {

		final ImageView flyImage = new ImageView(mainActivity);
		flyImage.setImageDrawable(drawable);

		overlayLayer = null;
		// Each call adds a new overlay layer to the decor view.
		overlayLayer = createOverlayLayer();
		View view = placeViewAt(overlayLayer, flyImage, start_location);

		int[] end_location = new int[2];
		// 存储imageView移动结束后目的控件的坐标
		shoppingCartIv.getLocationInWindow(end_location);
		// endX is the cart's absolute x and endY is the cart's y minus the start y: a start of
		// (100,500) and a cart at (600,40) give a translation of 600 and -460.
		int endX = 0 + end_location[0];
		int endY = end_location[1] - start_location[1];

		/******************* 位移动画 **********************/
		// 通过 TranslateAnimation 设置位移动画，其中前两个参数分别为x轴开始位置和结束位置，后两个参数分别为y轴的开始位置和结束位置
		Animation translateAnimation = new TranslateAnimation(0, endX, 0, endY);
		translateAnimation.setDuration(animDuration);
		//对imageView执行缩放动画
		Animation scaleAnimation = new ScaleAnimation(1.5f, 0.1f, 1.5f, 0.1f,
				Animation.RELATIVE_TO_SELF, 0.1f, Animation.RELATIVE_TO_SELF,
				0.1f);
		scaleAnimation.setDuration(animDuration);
		//设置动画执行之后是否停留在执行结束的状态
		scaleAnimation.setFillAfter(true);
		// AnimationSet 是一个动画集合
		AnimationSet animationSet = new AnimationSet(false);
		animationSet.setFillAfter(false);

		//将缩放动画和位移动画添加到动画集合中
		animationSet.addAnimation(scaleAnimation);
		animationSet.addAnimation(translateAnimation);
		//为View添加动画并启动动画
		view.startAnimation(animationSet);

		animationSet.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// When the flight ends, the image is hidden and the overlay's children are
				// removed.
				flyImage.setVisibility(View.GONE);
				//动画执行后后移除自定义的动画View
				overlayLayer.removeAllViews();
			}
		});
	}

	public boolean isFirstPage() {
		// Counts as the first page while no pager exists yet.
		return viewPager == null || viewPager.getCurrentItem() == 0;
	}

	public void setPageListener(OnPageSelectedListener listener) {
		this.pageListener = listener;
	}

	/**
	 * Callback type for setPageListener, given the selected page index.
	 */
	public interface OnPageSelectedListener {
		public void onPageSelected(int index);
	}

	public void showIndicator() {
    // Any hide still running is cancelled first so the two slides do not compete.
    if (hideAnimation !=null && hideAnimation.hasStarted() && !hideAnimation.hasEnded()) {
      hideAnimation.cancel();
    }

    // A new show starts only when none is in progress and the strip is not already visible.
    if( showAnimation == null  || !showAnimation.hasStarted() || showAnimation.hasEnded()) {
      if (indicatorLayout.getVisibility()!=View.VISIBLE) {

        // Slides the strip down from one full height above its place to its place.
        showAnimation = new TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
            Animation.RELATIVE_TO_SELF, -1.0f,
            Animation.RELATIVE_TO_SELF, 0.0f);
        showAnimation.setDuration(200);
        showAnimation.setAnimationListener(new Animation.AnimationListener() {

          @Override
          public void onAnimationStart(Animation animation) {

          }

          @Override
          public void onAnimationRepeat(Animation animation) {

          }

          @Override
          public void onAnimationEnd(Animation animation) {
            // The strip is made visible only when the slide ends.
            indicatorLayout.setVisibility(View.VISIBLE);
          }
        });
        indicatorLayout.startAnimation(showAnimation);
      }
    }
	}
	/**
	 * Mirrors showIndicator: cancels a running show, then slides the strip up by its own height
	 * and sets it to GONE at the end.
	 */
	public void hideIndicator(){
		// 取消正在执行的显示动画
		if (showAnimation !=null && showAnimation.hasStarted() && !showAnimation.hasEnded()) {
			showAnimation.cancel();
		}

		if (hideAnimation == null || !hideAnimation.hasStarted() || hideAnimation.hasEnded()) {
			// Nothing is started when the strip is already GONE.
			if (indicatorLayout.getVisibility()!=View.GONE) {
				hideAnimation = new TranslateAnimation(
						Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
						Animation.RELATIVE_TO_SELF, 0.0f,
						Animation.RELATIVE_TO_SELF, -1.0f);
				hideAnimation.setDuration(200);
				hideAnimation.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {

					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						indicatorLayout.setVisibility(View.GONE);
					}
				});
				indicatorLayout.startAnimation(hideAnimation);
			}
		}
	}

}
