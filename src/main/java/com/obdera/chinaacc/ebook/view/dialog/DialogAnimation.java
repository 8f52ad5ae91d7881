/*
 * Entrance effects for MessageDialog, each started on a view with a base duration.
 */
package com.obdera.chinaacc.ebook.view.dialog;

import android.animation.ObjectAnimator;
import android.view.View;

/**
 * MessageDialog 出现时的动画
 */
public enum DialogAnimation {
	/** 从底部滑入 */
	SlideBottom;

	public void start(View view, long duration) {
		switch (this) {
			case SlideBottom:
				ObjectAnimator.ofFloat(view, "translationY", 300, 0).setDuration(duration).start();
				// The fade lasts 1.5 times the slide in integer arithmetic, for example 750 ms
				// against 500 ms, so the view is still fading after it stops moving.
				ObjectAnimator.ofFloat(view, "alpha", 0, 1).setDuration(duration * 3 / 2).start();
				break;
		}
	}
}
