/*
 * A two-layer FrameLayout: a menu frame sits below and a content frame sits on top, and the
 * content slides right by translationX to uncover the menu. showMenu, showContent and toggle
 * animate the content to the menu width or to 0, and drags move it directly. Every change of
 * position goes through applyOffset, which also sets the menu's parallax shift, alpha and
 * visibility. menuShowing holds the target state, the content's translationX holds the current
 * position, and the shadow is drawn where that position puts it.
 */
package com.obdera.med.ebook.view.slidingmenu;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * 左侧滑动菜单：菜单(behind)在下，内容(above)在上，内容向右滑开即露出菜单
 */
public class SlidingMenu extends FrameLayout {

	/** 只能从屏幕边缘滑出 */
	public static final int TOUCHMODE_MARGIN = 0;
	/** 全屏均可滑出 */
	public static final int TOUCHMODE_FULLSCREEN = 1;
	/** 不能滑动 */
	public static final int TOUCHMODE_NONE = 2;

	private FrameLayout behindFrame;
	private FrameLayout aboveFrame;
	private Drawable shadowDrawable;
	private int shadowWidth;
	private int behindOffset;
	private float fadeDegree;
	private float behindScrollScale;
	private int touchModeAbove = TOUCHMODE_MARGIN;
	private boolean slidingEnabled = true;
	private boolean menuShowing = false;

	private final int touchSlop;
	private float downX;
	private float downY;
	private float downOffset;
	private boolean dragging;

	public SlidingMenu(Context context) {
		super(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		behindFrame = new FrameLayout(context);
		aboveFrame = new FrameLayout(context);
		// The menu frame is added first, so the content frame is drawn over it and gets touches
		// before it.
		addView(behindFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(aboveFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		setWillNotDraw(false);
	}

	public void setContent(View view) {
		aboveFrame.removeAllViews();
		aboveFrame.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public View getContent() {
		return aboveFrame.getChildCount() > 0 ? aboveFrame.getChildAt(0) : null;
	}

	public void setMenu(View view) {
		behindFrame.removeAllViews();
		behindFrame.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		applyOffset(aboveFrame.getTranslationX());
	}

	public View getMenu() {
		return behindFrame.getChildCount() > 0 ? behindFrame.getChildAt(0) : null;
	}

	public void setShadowWidthRes(int resId) {
		shadowWidth = getResources().getDimensionPixelSize(resId);
		invalidate();
	}

	public void setShadowDrawable(int resId) {
		shadowDrawable = getResources().getDrawable(resId);
		invalidate();
	}

	public void setBehindOffsetRes(int resId) {
		behindOffset = getResources().getDimensionPixelSize(resId);
		requestLayout();
	}

	public void setFadeDegree(float degree) {
		fadeDegree = degree;
	}

	public void setBehindScrollScale(float scale) {
		behindScrollScale = scale;
	}

	public void setTouchModeAbove(int mode) {
		touchModeAbove = mode;
	}

	public void setSlidingEnabled(boolean enabled) {
		slidingEnabled = enabled;
	}

	public boolean isSlidingEnabled() {
		return slidingEnabled;
	}

	public boolean isMenuShowing() {
		return menuShowing;
	}

	public void toggle() {
		if (menuShowing) {
			showContent();
		} else {
			showMenu();
		}
	}

	public void showMenu() {
		menuShowing = true;
		slideTo(getMenuWidth());
	}

	public void showContent() {
		menuShowing = false;
		slideTo(0);
	}

	/** 菜单宽度：总宽度减去内容露出的部分 */
	private int getMenuWidth() {
		// Before the first layout getWidth() is 0, so the screen width stands in. For example, a
		// width of 1080 with behindOffset 200 gives a menu 880 wide, and an offset larger than the
		// width gives 0.
		int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
		return Math.max(0, width - behindOffset);
	}

	private void slideTo(final float x) {
		behindFrame.setVisibility(View.VISIBLE);
		aboveFrame.animate().cancel();
		// Any running slide is cancelled first so two animations never drive the same property.
		// Each frame re-applies the current position so the menu's shift and fade follow the
		// content, and the end action applies the exact target, which also settles the menu's
		// visibility.
		aboveFrame.animate().translationX(x).setDuration(250).setUpdateListener(
				new android.animation.ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(android.animation.ValueAnimator animation) {
						applyOffset(aboveFrame.getTranslationX());
					}
				}).withEndAction(new Runnable() {
					@Override
					public void run() {
						applyOffset(x);
					}
				}).start();
	}

	/** 根据内容的位移设置菜单的视差、渐变 */
	private void applyOffset(float x) {
		aboveFrame.setTranslationX(x);
		int menuWidth = getMenuWidth();
		// openPercent runs from 0 when closed to 1 when open, and a zero menu width gives 0
		// instead of a division by zero. With menuWidth 880, x 440, behindScrollScale 0.25 and
		// fadeDegree 0.35, the menu sits at (440-880)*0.25 = -110 and its alpha is 1-0.35*0.5 =
		// 0.825. Fully open, it sits at 0 with alpha 1.
		float openPercent = menuWidth == 0 ? 0 : x / menuWidth;
		behindFrame.setTranslationX((x - menuWidth) * behindScrollScale);
		behindFrame.setAlpha(1 - fadeDegree * (1 - openPercent));
		// The menu is hidden only when the content is back at 0 and the target state is closed.
		behindFrame.setVisibility(x > 0 || menuShowing ? View.VISIBLE : View.INVISIBLE);
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The menu frame gets the menu width rather than the full width, and the offset is
		// re-applied so an open menu follows the new size.
		behindFrame.getLayoutParams().width = getMenuWidth();
		behindFrame.requestLayout();
		applyOffset(menuShowing ? getMenuWidth() : 0);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!slidingEnabled || touchModeAbove == TOUCHMODE_NONE) {
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// The start point and the content's start offset are recorded here, because
			// onTouchEvent measures its drag from them once it takes over the gesture.
			downX = ev.getX();
			downY = ev.getY();
			downOffset = aboveFrame.getTranslationX();
			dragging = false;
			// 菜单打开时点击内容区域即关闭
			return menuShowing && downX > downOffset;
		case MotionEvent.ACTION_MOVE:
			float dx = ev.getX() - downX;
			// In full-screen mode, or while the menu is open, a drag may start anywhere. In margin
			// mode it may start only within three touch slops of the left edge.
			boolean allowed = touchModeAbove == TOUCHMODE_FULLSCREEN || menuShowing
					|| downX < touchSlop * 3;
			// Once the move passes the slop and is more horizontal than vertical, returning true
			// takes the rest of the gesture away from the children.
			if (allowed && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
				dragging = true;
			}
			return dragging;
		default:
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!slidingEnabled) {
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			return true;
		case MotionEvent.ACTION_MOVE:
			float dx = ev.getX() - downX;
			if (Math.abs(dx) > touchSlop) {
				dragging = true;
			}
			if (dragging) {
				// The new position is the start offset plus the move, clamped to 0..menuWidth; for
				// example, downOffset 880 with dx -300 gives 580.
				applyOffset(Math.max(0, Math.min(getMenuWidth(), downOffset + dx)));
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (dragging) {
				// Releasing past half the menu width snaps open, otherwise closed. With a width of
				// 880, a release at 500 opens because 500 > 440. A tap without a drag closes an
				// open menu.
				if (aboveFrame.getTranslationX() > getMenuWidth() / 2) {
					showMenu();
				} else {
					showContent();
				}
			} else if (menuShowing) {
				showContent();
			}
			dragging = false;
			return true;
		default:
			return true;
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// The shadow is drawn after the children so it lies over the menu, and it is drawn only
		// while the content is moved right.
		super.dispatchDraw(canvas);
		// 内容左边缘的阴影
		float x = aboveFrame.getTranslationX();
		if (shadowDrawable != null && shadowWidth > 0 && x > 0) {
			shadowDrawable.setBounds((int) x - shadowWidth, 0, (int) x, getHeight());
			shadowDrawable.draw(canvas);
		}
	}
}
