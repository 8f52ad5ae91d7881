/*
 * Grid adapter over a list of majors. Each cell shows the major's name and is selected when its id
 * equals the value passed to setSelectedMajorId. Views are recycled through convertView, so the
 * selected flag is set on every bind, true or false, to clear it from reused cells. The setter
 * only stores the id, so the caller must refresh the grid after changing it.
 */
package com.obdera.chinaacc.ebook.shopping.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.entity.MajorEntity;

import java.util.List;

/**
 * 书城专业菜单（网格），当前专业高亮
 */
public class MajorMenuAdapter extends BaseAdapter {

	private List<MajorEntity> majors;
	private LayoutInflater inflater;
	private String selectedMajorId;

	public MajorMenuAdapter(Context context, List<MajorEntity> majors) {
		this.majors = majors;
		this.inflater = LayoutInflater.from(context);
	}

	public void setSelectedMajorId(String selectedMajorId) {
		this.selectedMajorId = selectedMajorId;
	}

	@Override
	public int getCount() {
		// A null list counts as empty.
		return null == majors ? 0 : majors.size();
	}

	@Override
	public Object getItem(int position) {
		return majors.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.major_menu_item, parent, false);
		}
		TextView name = (TextView) convertView.findViewById(R.id.major_name);
		MajorEntity major = majors.get(position);
		name.setText(major.getName());
		// A major with a null id is never selected, even when selectedMajorId is also null.
		name.setSelected(major.getId() != null && major.getId().equals(selectedMajorId));
		return convertView;
	}
}
