/*
 * Feeds a two-level catalog to an ExpandableListView, where group i is group.get(i) and its
 * children are child.get(i), so the two lists must stay index-aligned and child needs an entry for
 * every group index. Group rows and child rows inflate the same layout and choose which of its
 * three sections to show through visibility. Type-1 groups show a plain title, type-2 groups show
 * a title with an expand icon and a free badge, and every child shows the third section.
 * notifyDataSetChanged(group, child) swaps both lists together before refreshing.
 */
package com.obdera.chinaacc.ebook.shopping.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.read.model.CatalogItem;

import java.util.List;

/**
 * 书籍详情适配器
 * 
 **/
public class BookDetailAdapter extends BaseExpandableListAdapter {

	private LayoutInflater inflater;
	private Context context;
	private List<CatalogItem> group;
	private List<List<CatalogItem>> child;
	/**
	 * Reassigned on every getGroupView and getChildView call, so these fields only hold the views
	 * of the row bound most recently.
	 */
	private LinearLayout type_three_layout, type_two_layout;
	private TextView one, two, three;

	public BookDetailAdapter(Context context, List<CatalogItem> group,
			List<List<CatalogItem>> child) {
		this.context = context;
		this.group = group;
		this.child = child;
		inflater = LayoutInflater.from(this.context);
	}

	@Override
	public CatalogItem getChild(int groupPosition, int childPosition) {
		return child.get(groupPosition).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		// A recycled view may last have been bound as a group row, so every section's visibility
		// is set again below.
		if (null == convertView) {
			convertView = inflater.inflate(
					R.layout.activity_details_catalog_item, null);
		}
		one = (TextView) convertView.findViewById(R.id.type_one);
		two = (TextView) convertView.findViewById(R.id.type_two);
		three = (TextView) convertView.findViewById(R.id.type_three);
		type_two_layout = (LinearLayout) convertView
				.findViewById(R.id.type_two_layout);
		type_three_layout = (LinearLayout) convertView
				.findViewById(R.id.type_three_layout);
		// Only the third section is shown for a child, whatever a previous group bind left
		// visible.
		one.setVisibility(View.GONE);
		type_two_layout.setVisibility(View.GONE);
		type_three_layout.setVisibility(View.VISIBLE);
		three.setText(child.get(groupPosition).get(childPosition).getTitle());
		// The free badge follows the parent group's isFree flag, not the child's own, so every
		// child of a free group shows it.
		if (group.get(groupPosition).isFree()) {
			convertView.findViewById(R.id.type_three_free).setVisibility(
					View.VISIBLE);
		} else {
			convertView.findViewById(R.id.type_three_free).setVisibility(
					View.GONE);
		}

		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// A null inner list counts as zero children, but the index groupPosition must still exist
		// in child.
		return null == child.get(groupPosition) ? 0 : child.get(groupPosition)
				.size();
	}

	@Override
	public CatalogItem getGroup(int groupPosition) {
		return group.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return null == group ? 0 : group.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		if (null == convertView) {
			convertView = inflater.inflate(
					R.layout.activity_details_catalog_item, null);
		}
		one = (TextView) convertView.findViewById(R.id.type_one);
		two = (TextView) convertView.findViewById(R.id.type_two);
		type_two_layout = (LinearLayout) convertView
				.findViewById(R.id.type_two_layout);
		type_three_layout = (LinearLayout) convertView
				.findViewById(R.id.type_three_layout);
		// Type 1 shows section one with the title. Type 2, handled below, shows section two. Other
		// types change no visibility.
		if (group.get(groupPosition).getType() == 1) {
			one.setVisibility(View.VISIBLE);
			type_two_layout.setVisibility(View.GONE);
			type_three_layout.setVisibility(View.GONE);
			one.setText(group.get(groupPosition).getTitle());
		}

		if (group.get(groupPosition).getType() == 2) {
			one.setVisibility(View.GONE);
			type_two_layout.setVisibility(View.VISIBLE);
			type_three_layout.setVisibility(View.GONE);
			two.setText(group.get(groupPosition).getTitle());
			ImageView group_icon = (ImageView) convertView
					.findViewById(R.id.group_icon);
			// The icon shows the group's state: horizontal when expanded, vertical when collapsed.
			if (isExpanded) {
				group_icon
						.setImageResource(R.drawable.icon_read_zk_horizontal);
			} else {
				group_icon.setImageResource(R.drawable.icon_read_zk_vertical);
			}

			// A free type-2 group shows its badge only while collapsed. Once it is expanded the
			// badge hides and its children show their own badges from getChildView.
			if (!isExpanded && group.get(groupPosition).isFree()) {
				convertView.findViewById(R.id.type_two_free).setVisibility(
						View.VISIBLE);
			} else {
				convertView.findViewById(R.id.type_two_free).setVisibility(
						View.GONE);
			}

		}
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		// Ids are plain positions, which move when the lists change, so they are reported as
		// unstable.
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	public void notifyDataSetChanged(List<CatalogItem> group,
			List<List<CatalogItem>> child) {
		this.group = group;
		this.child = child;
		super.notifyDataSetChanged();
	}
}
