/*
 * Hosts the shelf and shop pages as child fragments in one container and switches between them
 * with show and hide, so each page is created once and keeps its state. Tab clicks, showShopPage
 * and locateBook all go through showPage. showPage also updates the tab selection and whether
 * MainActivity lets the side menu slide. refreshShelf and refreshShop pass reloads on only to
 * pages that already exist.
 */
package com.obdera.chinaacc.ebook.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.shelf.ui.BookshelfActivity;
import com.obdera.chinaacc.ebook.shelf.ui.MainActivity;
import com.obdera.chinaacc.ebook.shopping.ui.BookListActivity;

/**
 * 主页第一个标签：书架和书城两页，顶部切换
 */
public class BookShelfShopFragment extends Fragment implements View.OnClickListener {

	private BookshelfActivity shelfFragment;
	private BookListActivity shopFragment;
	private View shelfTab;
	private View shopTab;
	/** 当前是否显示书城 */
	private boolean shopShowing;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_shelf_shop, container, false);
		shelfTab = view.findViewById(R.id.tab_shelf);
		shopTab = view.findViewById(R.id.tab_shop);
		shelfTab.setOnClickListener(this);
		shopTab.setOnClickListener(this);
		view.findViewById(R.id.shelf_menu).setOnClickListener(this);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Needs the tab views from onCreateView, which have been created by this point.
		showPage(false);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tab_shelf:
			showPage(false);
			break;
		case R.id.tab_shop:
			showShopPage();
			break;
		case R.id.shelf_menu:
			((MainActivity) getActivity()).toggle();
			break;
		}
	}

	public void showShopPage() {
		showPage(true);
	}

	private void showPage(boolean shop) {
		shopShowing = shop;
		FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
		if (shop) {
			// The first showing adds the page and leaves sliding unchanged here. Only a later
			// showing calls onBookListStart, which turns sliding off.
			if (shopFragment == null) {
				shopFragment = new BookListActivity();
				transaction.add(R.id.shelf_shop_content, shopFragment);
			} else {
				transaction.show(shopFragment);
				onBookListStart();
			}
			if (shelfFragment != null) {
				transaction.hide(shelfFragment);
			}
		} else {
			if (shelfFragment == null) {
				shelfFragment = new BookshelfActivity();
				transaction.add(R.id.shelf_shop_content, shelfFragment);
			} else {
				transaction.show(shelfFragment);
			}
			if (shopFragment != null) {
				transaction.hide(shopFragment);
			}
			// 书架页可以滑出左侧菜单
			((MainActivity) getActivity()).setSlidingAllowed(true);
		}
		// commit is scheduled, not immediate, so the tab selection below changes before the
		// fragments actually switch.
		transaction.commit();
		shelfTab.setSelected(!shop);
		shopTab.setSelected(shop);
	}

	/**
	 * 书城页开始显示：其中的分页可左右滑动，不再滑出菜单
	 */
	public void onBookListStart() {
		// Prevents a late call from disabling sliding while the shelf is showing.
		if (shopShowing) {
			((MainActivity) getActivity()).setSlidingAllowed(false);
		}
	}

	/**
	 * 刷新书架：同步勘误后从数据库重新加载；书城各页重新加载（如购买后）
	 */
	public void refreshShelf() {
		// getView is null until the child has built its view. Right after the first add, which is
		// committed later, the shelf sync is skipped.
		if (shelfFragment != null && shelfFragment.getView() != null) {
			shelfFragment.syncBookshelf();
		}
		refreshShop();
	}

	/**
	 * 书城各页重新加载：帐号的已购图书有变化（如登录后）
	 */
	public void refreshShop() {
		if (shopFragment != null) {
			shopFragment.refreshPages();
		}
	}

	/**
	 * 定位到书架页（如书卡验证后"去书架"）
	 */
	public void locateBook(int target) {
		showPage(false);
	}

	/**
	 * 退出程序前暂停所有下载
	 */
	public void onAppExit() {
		if (getActivity() != null) {
			// setPackage limits the broadcast to receivers in this app's own package.
			getActivity().sendBroadcast(new Intent("pauseFileDownloader").setPackage(getActivity().getPackageName()));
		}
	}
}
