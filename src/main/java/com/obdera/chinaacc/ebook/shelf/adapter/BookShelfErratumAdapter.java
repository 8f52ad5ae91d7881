/*
 * List adapter for erratum entries: each row shows where the error sits and the text before and
 * after correction. A null list from the constructor or from setData becomes an empty one, so
 * getCount never sees null. setData swaps the list and refreshes the view.
 */
package com.obdera.chinaacc.ebook.shelf.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.shelf.entity.Corrigendum;

import java.util.ArrayList;
import java.util.List;

/**
 * 勘误列表：所在章节、勘误前后的内容
 */
public class BookShelfErratumAdapter extends BaseAdapter {

	private Context context;
	/**
	 * The list is kept as given, and changes made to it outside show up on the next refresh.
	 */
	private List<Corrigendum> list;

	public BookShelfErratumAdapter(Context context, List<Corrigendum> list) {
		this.context = context;
		this.list = list == null ? new ArrayList<Corrigendum>() : list;
	}

	public void setData(List<Corrigendum> list) {
		this.list = list == null ? new ArrayList<Corrigendum>() : list;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Rows are inflated once and reused, and every field is set again on each call.
			convertView = LayoutInflater.from(context).inflate(R.layout.item_erratum, parent, false);
		}
		Corrigendum item = list.get(position);
		// Joins the piece, chapter and section names with single spaces, skipping null or empty
		// ones; ("A", "", "C") gives "A C", and all empty gives a blank title.
		StringBuilder title = new StringBuilder();
		for (String name : new String[] { item.getPieceName(), item.getChapterName(), item.getSectionName() }) {
			if (name != null && name.length() > 0) {
				title.append(title.length() > 0 ? " " : "").append(name);
			}
		}
		((TextView) convertView.findViewById(R.id.erratum_item_title)).setText(title);
		((TextView) convertView.findViewById(R.id.erratum_item_before)).setText("原文：" + item.getContextBefore());
		((TextView) convertView.findViewById(R.id.erratum_item_after)).setText("勘误：" + item.getContextAfter());
		return convertView;
	}
}
