/*
 * Extends ListView with a pull-down header and a pull-up footer driven by raw touch movement.
 * onTouchEvent grows the header's height or the footer's bottom padding by finger travel divided
 * by a drag factor. On release it either starts a refresh or a load, or springs the header and
 * footer back to zero. A refresh is reported to IXListViewListener after a set delay and a load at
 * once, and the caller ends each with stopRefresh or stopLoadMore. The view installs itself as its
 * own scroll listener to learn the item count, and forwards scroll events to any listener given
 * through setOnScrollListener.
 */
package com.obdera.chinaacc.ebook.view.xlist;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 下拉刷新、上拉加载更多的列表。下拉超过头部高度松开后回调 onRefresh，
 * 滑到底部继续上拉或点击底部回调 onLoadMore。
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {

	/** 头部提示的高度(dp)，下拉超过即刷新 */
	private static final int HEADER_HEIGHT_DP = 60;
	/** 上拉超过此距离(dp)即加载更多 */
	private static final int PULL_LOAD_MORE_DELTA_DP = 50;
	/** 滑动阻力 */
	private static final float OFFSET_RADIO = 1.8f;

	/**
	 * Gets onRefresh and onLoadMore; when null, pulls only change the header and footer.
	 */
	private IXListViewListener listViewListener;
	/**
	 * Milliseconds between the release that starts a refresh and the onRefresh call; 0 unless set.
	 */
	private int refreshDelay;
	private OnScrollListener scrollListener;
	/**
	 * Main-thread handler that posts the delayed onRefresh.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	private LinearLayout headerView;
	private TextView headerHintView;
	/**
	 * Pixel height a pull must pass to trigger a refresh, and the height held while refreshing.
	 */
	private int headerHeight;
	private boolean enablePullRefresh = true;
	/**
	 * True from startRefresh until stopRefresh; while set, the header cannot be dragged.
	 */
	private boolean pullRefreshing = false;

	private LinearLayout footerView;
	private ProgressBar footerProgress;
	private TextView footerHintView;
	private int pullLoadMoreDelta;
	private boolean enablePullLoad;
	/**
	 * True from startLoadMore until stopLoadMore or setPullLoadEnable; blocks repeat onLoadMore
	 * calls.
	 */
	private boolean pullLoading;
	/**
	 * Extra bottom padding added by an upward pull, never below zero.
	 */
	private int footerBottom;

	/**
	 * -1 means no finger position is recorded; reset on release so the next gesture starts fresh.
	 */
	private float lastY = -1;
	/**
	 * Item count from the last onScroll, header and footer included, used to tell when the last
	 * row shows.
	 */
	private int totalItemCount;

	public XListView(Context context) {
		super(context);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		// Calls the superclass setter directly because this class overrides setOnScrollListener to
		// store outside listeners instead.
		super.setOnScrollListener(this);
		float density = context.getResources().getDisplayMetrics().density;
		// E.g. at density 2.0 the refresh threshold is 120 px and the load threshold 100 px.
		headerHeight = (int) (HEADER_HEIGHT_DP * density);
		pullLoadMoreDelta = (int) (PULL_LOAD_MORE_DELTA_DP * density);

		headerView = new LinearLayout(context);
		headerView.setGravity(Gravity.CENTER);
		headerHintView = new TextView(context);
		headerHintView.setText("下拉刷新");
		headerView.addView(headerHintView);
		// Zero height keeps the header hidden until a pull or startRefresh sets its height.
		headerView.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, 0));
		addHeaderView(headerView, null, false);

		footerView = new LinearLayout(context);
		footerView.setGravity(Gravity.CENTER);
		int pad = (int) (12 * density);
		footerView.setPadding(pad, pad, pad, pad);
		footerProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		footerProgress.setVisibility(View.GONE);
		footerView.addView(footerProgress);
		footerHintView = new TextView(context);
		footerHintView.setText("查看更多");
		footerHintView.setPadding(pad, 0, 0, 0);
		footerView.addView(footerHintView);
		// Tapping the footer takes the same path as a long enough pull.
		footerView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// 底部只加一次，且在设置适配器之前
		if (getFooterViewsCount() == 0) {
			addFooterView(footerView, null, false);
		}
		// enablePullLoad starts false, so the footer stays hidden until setPullLoadEnable(true).
		footerView.setVisibility(enablePullLoad ? View.VISIBLE : View.GONE);
		super.setAdapter(adapter);
	}

	public void setXListViewListener(IXListViewListener listener) {
		setXListViewListener(listener, 0);
	}

	/**
	 * @param delay 松开刷新后显示"正在刷新"多久(毫秒)再回调 onRefresh
	 */
	public void setXListViewListener(IXListViewListener listener, int delay) {
		this.listViewListener = listener;
		this.refreshDelay = delay;
	}

	public void setPullRefreshEnable(boolean enable) {
		enablePullRefresh = enable;
		if (!enable) {
			// Closes any open header at once.
			setHeaderHeight(0);
		}
	}

	public void setPullLoadEnable(boolean enable) {
		enablePullLoad = enable;
		// Clears any load in progress, so a later pull or tap can start a new one.
		pullLoading = false;
		footerView.setVisibility(enable ? View.VISIBLE : View.GONE);
		footerProgress.setVisibility(View.GONE);
	}

	public boolean isPullLoadEnable() {
		return enablePullLoad;
	}

	/** 底部提示文字的可见性 */
	public void setFootHintViewVisi(int visibility) {
		footerHintView.setVisibility(visibility);
	}

	/** 底部加载图标的可见性 */
	public void setImgVisibility(int visibility) {
		footerProgress.setVisibility(visibility);
	}

	public void setFootViewText(String text) {
		footerHintView.setText(text);
	}

	public boolean isRefreshing() {
		return pullRefreshing;
	}

	/**
	 * 显示正在刷新（不回调监听）
	 */
	public void startRefresh() {
		// With refresh disabled nothing changes, not even the flag.
		if (!enablePullRefresh) {
			return;
		}
		pullRefreshing = true;
		headerHintView.setText("正在刷新...");
		setHeaderHeight(headerHeight);
	}

	public void stopRefresh() {
		if (pullRefreshing) {
			pullRefreshing = false;
		}
		headerHintView.setText("下拉刷新");
		setHeaderHeight(0);
	}

	/**
	 * Hides the spinner and removes any pull padding; the footer hint text is left as it is.
	 */
	public void stopLoadMore() {
		if (pullLoading) {
			pullLoading = false;
		}
		footerProgress.setVisibility(View.GONE);
		setFooterBottom(0);
	}

	private void startLoadMore() {
		// Prevents a second onLoadMore while one is running.
		if (!enablePullLoad || pullLoading) {
			return;
		}
		pullLoading = true;
		footerProgress.setVisibility(View.VISIBLE);
		if (listViewListener != null) {
			listViewListener.onLoadMore();
		}
	}

	private void setHeaderHeight(int height) {
		AbsListView.LayoutParams lp = (AbsListView.LayoutParams) headerView.getLayoutParams();
		// Clamped at zero, so pushing back up past closed never sets a negative height.
		lp.height = Math.max(0, height);
		headerView.setLayoutParams(lp);
	}

	private int getHeaderHeight() {
		return headerView.getLayoutParams().height;
	}

	private void setFooterBottom(int bottom) {
		footerBottom = Math.max(0, bottom);
		// Bottom padding is the top padding plus the pull, so at rest both are equal.
		footerView.setPadding(footerView.getPaddingLeft(), footerView.getPaddingTop(),
				footerView.getPaddingRight(), footerView.getPaddingTop() + footerBottom);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// With no recorded start, the current position is used, so the first move gives zero
		// delta.
		if (lastY == -1) {
			lastY = ev.getRawY();
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			// Positive delta is a downward move; it is divided by OFFSET_RADIO, so a 90 px drag
			// changes the header by 50 px.
			final float deltaY = ev.getRawY() - lastY;
			lastY = ev.getRawY();
			// The header drags only while the first row shows; an upward move while it is open
			// shrinks it, so the user can close it again.
			if (enablePullRefresh && !pullRefreshing && getFirstVisiblePosition() == 0
					&& (getHeaderHeight() > 0 || deltaY > 0)) {
				// 第一项可见且下拉：拉出头部
				setHeaderHeight((int) (getHeaderHeight() + deltaY / OFFSET_RADIO));
				headerHintView.setText(getHeaderHeight() > headerHeight ? "松开刷新数据" : "下拉刷新");
				// Keeps the list pinned at the top while the header grows; returning true keeps
				// the list from scrolling on this move.
				setSelection(0);
				return true;
			} else if (enablePullLoad && !pullLoading && getLastVisiblePosition() == totalItemCount - 1
					&& (footerBottom > 0 || deltaY < 0)) {
				// 最后一项可见且上拉：拉出底部
				setFooterBottom((int) (footerBottom - deltaY / OFFSET_RADIO));
				// The footer pull does not consume the move, so the list still scrolls. Past
				// pullLoadMoreDelta the hint changes; otherwise the text is kept.
				footerHintView.setText(footerBottom > pullLoadMoreDelta ? "松开载入更多" : footerHintView.getText().toString());
			}
			break;
		// UP, CANCEL and every other action end the gesture.
		default:
			lastY = -1;
			if (getHeaderHeight() > 0) {
				// A pull past the threshold shows the refreshing header and calls onRefresh after
				// refreshDelay; a shorter pull closes the header. While a refresh runs, the header
				// keeps its height.
				if (enablePullRefresh && !pullRefreshing && getHeaderHeight() > headerHeight) {
					startRefresh();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (listViewListener != null) {
								listViewListener.onRefresh();
							}
						}
					}, refreshDelay);
				} else if (!pullRefreshing) {
					setHeaderHeight(0);
				}
			}
			if (footerBottom > 0) {
				// A load starts only if the release is past the threshold; the footer padding is
				// reset either way.
				if (footerBottom > pullLoadMoreDelta) {
					startLoadMore();
				}
				setFooterBottom(0);
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public void setOnScrollListener(OnScrollListener l) {
		// Stores the listener instead of installing it, so this view stays the real scroll
		// listener and forwards events.
		scrollListener = l;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollListener != null) {
			scrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Stored before forwarding, for the last-row check in onTouchEvent.
		this.totalItemCount = totalItemCount;
		if (scrollListener != null) {
			scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}

	/**
	 * 下拉刷新、加载更多的回调
	 */
	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}
}
