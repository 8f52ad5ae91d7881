/*
 * Entrance animation that slides each list item in from the right edge of its parent.
 */
package com.obdera.chinaacc.ebook.view.animalistview;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * 列表项从右侧滑入
 */
public class AnimaListAdapterImpl extends AnimaListAdapter {

	public AnimaListAdapterImpl(BaseAdapter baseAdapter) {
		super(baseAdapter);
	}

	@Override
	protected Animator getAnimator(ViewGroup parent, View view) {
		// The item starts one parent width to the right and moves to 0 over 300 ms. An unmeasured
		// parent has width 0, so the item does not move.
		return ObjectAnimator.ofFloat(view, "translationX", parent.getWidth(), 0).setDuration(300);
	}
}
