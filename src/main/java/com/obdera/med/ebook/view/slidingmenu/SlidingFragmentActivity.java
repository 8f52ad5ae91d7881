/*
 * A FragmentActivity whose window content is always one SlidingMenu, created in onCreate. Every
 * setContentView overload ends in the three-argument one, which puts the view on top, and
 * setBehindContentView puts a view underneath as the menu. The SlidingMenu is attached to the
 * window only once, by whichever comes first of setContentView and onPostCreate; later calls only
 * swap the inner views.
 */
package com.obdera.med.ebook.view.slidingmenu;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * 带左侧滑动菜单的FragmentActivity：setContentView的内容放在SlidingMenu的上层，
 * setBehindContentView的内容作为菜单
 */
public class SlidingFragmentActivity extends FragmentActivity {

	private SlidingMenu slidingMenu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		slidingMenu = new SlidingMenu(this);
	}

	@Override
	public void setContentView(int layoutResID) {
		setContentView(LayoutInflater.from(this).inflate(layoutResID, null));
	}

	@Override
	public void setContentView(View view) {
		setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * Requires onCreate to have run, since slidingMenu is null until then; params apply to the
	 * SlidingMenu itself, and only on the first call.
	 */
	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		slidingMenu.setContent(view);
		if (slidingMenu.getParent() == null) {
			super.setContentView(slidingMenu, params);
		}
	}

	public void setBehindContentView(int layoutResID) {
		setBehindContentView(LayoutInflater.from(this).inflate(layoutResID, null));
	}

	public void setBehindContentView(View view) {
		// 菜单在setContentView或onPostCreate时随内容一起装入窗口
		slidingMenu.setMenu(view);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (slidingMenu.getParent() == null) {
			super.setContentView(slidingMenu);
		}
	}

	public SlidingMenu getSlidingMenu() {
		return slidingMenu;
	}

	public void toggle() {
		slidingMenu.toggle();
	}

	public void showMenu() {
		slidingMenu.showMenu();
	}

	public void showContent() {
		slidingMenu.showContent();
	}
}
