/*
 * Fragment whose view is the common loading layout, with its icon spinning endlessly. The
 * animation is built and started in onCreateView, so it starts again each time the view is
 * recreated.
 */
package com.obdera.chinaacc.ebook.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

import com.obdera.chinaacc.ebook.R;

/**
 * 通用的加载中浮层：旋转的图标和"正在加载中..."
 */
public class CommonLoadingFrag extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.common_loading, container, false);
		// The pivot is at half the icon's own width and height, so the icon spins in place around
		// its centre.
		RotateAnimation ra = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		ra.setDuration(1000);
		// Linear interpolation with a one-second period gives a constant 360 degrees per second,
		// with no easing pause at each repeat.
		ra.setInterpolator(new LinearInterpolator());
		ra.setRepeatCount(Animation.INFINITE);
		view.findViewById(R.id.iv_loading).startAnimation(ra);
		return view;
	}
}
