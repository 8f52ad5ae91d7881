/*
 * Entrance animation that moves each list item up from below while it fades in, both over the same
 * 300 ms.
 */
package com.obdera.chinaacc.ebook.view.animalistview;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * 列表项从下方滑入并淡入
 */
public class AnimatedListAdapter extends AnimaListAdapter {

	private static final long DURATION = 300;

	public AnimatedListAdapter(BaseAdapter baseAdapter) {
		super(baseAdapter);
	}

	@Override
	protected Animator getAnimator(ViewGroup parent, View view) {
		// Items start a quarter of the parent's height below their place, for example 200 px for
		// an 800 px list. An unmeasured parent falls back to 100 px.
		float from = parent.getHeight() > 0 ? parent.getHeight() / 4f : 100f;
		AnimatorSet set = new AnimatorSet();
		set.playTogether(ObjectAnimator.ofFloat(view, "translationY", from, 0),
				ObjectAnimator.ofFloat(view, "alpha", 0, 1));
		set.setDuration(DURATION);
		return set;
	}
}
