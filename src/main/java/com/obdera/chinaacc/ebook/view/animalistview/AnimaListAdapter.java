/*
 * Decorator adapter. Every count, item, id and view-type query is forwarded to the wrapped
 * adapter, and getView adds a one-time entrance animation for each position. An observer
 * registered in the constructor relays change notifications from the wrapped adapter to whatever
 * list uses this wrapper. Subclasses supply the Animator, and animation only happens after
 * setListView has been given a non-null list.
 */
package com.obdera.chinaacc.ebook.view.animalistview;

import android.animation.Animator;
import android.database.DataSetObserver;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

/**
 * 包装一个列表适配器，列表项第一次显示时播放动画。数据变化由被包装的适配器通知。
 */
public abstract class AnimaListAdapter extends BaseAdapter {

	protected final BaseAdapter decoratedAdapter;
	private AbsListView listView;
	/** 已播放过动画的位置 */
	private final SparseBooleanArray animatedPositions = new SparseBooleanArray();

	public AnimaListAdapter(BaseAdapter baseAdapter) {
		this.decoratedAdapter = baseAdapter;
		// The relay keeps a list attached to this wrapper in step with the wrapped adapter's data.
		// The observer is never unregistered.
		decoratedAdapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				notifyDataSetChanged();
			}

			@Override
			public void onInvalidated() {
				notifyDataSetInvalidated();
			}
		});
	}

	public void setListView(AbsListView listView) {
		this.listView = listView;
	}

	public AbsListView getListView() {
		return listView;
	}

	@Override
	public int getCount() {
		return decoratedAdapter.getCount();
	}

	@Override
	public Object getItem(int position) {
		return decoratedAdapter.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return decoratedAdapter.getItemId(position);
	}

	@Override
	public int getViewTypeCount() {
		return decoratedAdapter.getViewTypeCount();
	}

	@Override
	public int getItemViewType(int position) {
		return decoratedAdapter.getItemViewType(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = decoratedAdapter.getView(position, convertView, parent);
		// Positions are remembered rather than views, so a recycled view that scrolls back to an
		// already animated position is not animated again. Positions are never cleared, even when
		// the data changes.
		if (listView != null && !animatedPositions.get(position)) {
			// The position is marked before the animation starts, so another getView for the same
			// position does not start a second animation.
			animatedPositions.put(position, true);
			getAnimator(parent, view).start();
		}
		return view;
	}

	/**
	 * 列表项出现时的动画
	 */
	protected abstract Animator getAnimator(ViewGroup parent, View view);
}
