/*
 * Shows the majors as a list of names with backgrounds alternating by row. Tapping a row calls
 * intentBookList on the hosting BookShopActivity with that row's position, so the context passed
 * in must be that activity.
 */
package com.obdera.med.ebook.shopping.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdera.med.ebook.R;
import com.obdera.med.ebook.app.entity.LeadMajor;
import com.obdera.med.ebook.shopping.ui.BookShopActivity;

import java.util.List;

/**
 * 书城首页默认展示为专业分类的适配器
 * 
 **/
public class BookShopAdapter extends BaseAdapter {

	private List<LeadMajor> majorLists;

	private LayoutInflater inflater;

	private Context context;

	public BookShopAdapter(Context context, List<LeadMajor> majors) {

		this.context = context;

		majorLists = majors;

		this.inflater = LayoutInflater.from(this.context);
	}

	@Override
	public int getCount() {
		// A null list is shown as empty.
		return null == majorLists ? 0 : majorLists.size();
	}

	@Override
	public Object getItem(int position) {
		return majorLists.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder item;

		if (null == convertView) {
			convertView = inflater.inflate(R.layout.shopping_major_item, null);

			item = new ViewHolder();

			item.majorName = (TextView) convertView
					.findViewById(R.id.major_name);
			item.majorLayout = (LinearLayout) convertView
					.findViewById(R.id.shop_major_lay);

			convertView.setTag(item);

		} else {

			item = (ViewHolder) convertView.getTag();

		}

		item.majorName.setText(majorLists.get(position).getMajorName());

		// Even positions such as 0 and 2 get the read selector, and odd positions such as 1 and 3
		// get the main selector.
		if (position % 2 == 0) {
			item.majorLayout
					.setBackgroundResource(R.drawable.shopping_read_button_selector);
		} else {
			item.majorLayout
					.setBackgroundResource(R.drawable.shopping_main_button_selector);
		}

		// Rebound on every call, so a recycled row reports its current position rather than the
		// one it was created for.
		item.majorLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				((BookShopActivity) context).intentBookList(position);
			}
		});

		return convertView;

	}

	static class ViewHolder {

		public TextView majorName;

		public LinearLayout majorLayout;

	}

}
