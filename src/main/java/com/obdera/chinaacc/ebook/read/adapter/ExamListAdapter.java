/*
 * Lists catalog items that have exercises, one row each. It reuses the catalog row layout and
 * appends " 练习题" to the title. Text color follows night mode and the reading theme, as in
 * CatalogExpandAdapter.
 */
package com.obdera.chinaacc.ebook.read.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.config.AppPreferences;
import com.obdera.chinaacc.ebook.read.config.ReadThemes;
import com.obdera.chinaacc.ebook.read.model.CatalogItem;

import java.util.ArrayList;

/**
 * 目录页的题目列表：有练习题的节和小节
 */
public class ExamListAdapter extends BaseAdapter {

    private final Context context;

    private final ArrayList<CatalogItem> items;

    private int textColor;

    public ExamListAdapter(Context context, ArrayList<CatalogItem> items) {
        this.context = context;
        this.items = items;
        refreshTheme();
    }

    /**
     * Call after night mode or the theme changes; it recomputes the shared color and redraws.
     */
    public void refreshTheme() {
        AppPreferences prefs = AppPreferences.getInstance();
        textColor = Color.parseColor(prefs.isNightModel() ? "#bcbfbe" : ReadThemes.TEXT_COLORS[prefs.getReadTheme()]);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public CatalogItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.item_read_catalog, parent, false);
        TextView title = (TextView) v.findViewById(R.id.catalog_item_title);
        title.setText(items.get(position).getTitle() + " 练习题");
        title.setTextColor(textColor);
        // Set in both directions since convertView may come from a free row.
        v.findViewById(R.id.catalog_item_free).setVisibility(items.get(position).isFree() ? View.VISIBLE : View.GONE);
        return v;
    }
}
