/*
 * Feeds an ExpandableListView with the book catalog. groups and children are parallel lists, with
 * children.get(i) holding the items under groups.get(i). Both kinds of row use one layout filled
 * by bind, which indents by item level, colors text from the reading theme and shows the trial
 * marker for free items.
 */
package com.obdera.chinaacc.ebook.read.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.config.AppPreferences;
import com.obdera.chinaacc.ebook.read.config.ReadThemes;
import com.obdera.chinaacc.ebook.read.model.CatalogItem;

import java.util.List;

/**
 * 目录页：章、节为组，小节为子项；未购买时试读部分标“试读”
 */
public class CatalogExpandAdapter extends BaseExpandableListAdapter {

    private final Context context;

    /**
     * Must have the same length as children, or getChildrenCount fails for the missing index.
     */
    private List<CatalogItem> groups;

    private List<List<CatalogItem>> children;

    private final String bookId;

    /**
     * Computed once in refreshTheme and reused for every row until refreshTheme runs again.
     */
    private int textColor;

    public CatalogExpandAdapter(Context context, List<CatalogItem> groups, List<List<CatalogItem>> children,
                                String bookId) {
        this.context = context;
        this.groups = groups;
        this.children = children;
        this.bookId = bookId;
        refreshTheme();
    }

    /** 夜间模式或主题改变后更新文字颜色 */
    public void refreshTheme() {
        AppPreferences prefs = AppPreferences.getInstance();
        // Night mode overrides the theme. Otherwise getReadTheme() indexes ReadThemes.TEXT_COLORS
        // and must lie in 0..4.
        textColor = Color.parseColor(prefs.isNightModel() ? "#bcbfbe" : ReadThemes.TEXT_COLORS[prefs.getReadTheme()]);
        notifyDataSetChanged();
    }

    /**
     * Replaces both lists together so they stay paired.
     */
    public void setData(List<CatalogItem> groups, List<List<CatalogItem>> children) {
        this.groups = groups;
        this.children = children;
        notifyDataSetChanged();
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return children.get(groupPosition).size();
    }

    @Override
    public CatalogItem getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public CatalogItem getChild(int groupPosition, int childPosition) {
        return children.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are positions, and hasStableIds is false, so the list does not rely on them across
        // data changes.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        return bind(getGroup(groupPosition), convertView, parent);
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
                             ViewGroup parent) {
        return bind(getChild(groupPosition, childPosition), convertView, parent);
    }

    private View bind(CatalogItem item, View convertView, ViewGroup parent) {
        // Group and child rows share one layout, so a recycled view of either kind can be rebound
        // here.
        View v = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.item_read_catalog, parent, false);
        TextView title = (TextView) v.findViewById(R.id.catalog_item_title);
        TextView free = (TextView) v.findViewById(R.id.catalog_item_free);
        // 章顶格，节、小节依次缩进
        title.setPadding((item.getType() - 1) * 24 * (int) context.getResources().getDisplayMetrics().density, 0, 0, 0);
        title.setText(item.getTitle());
        title.setTextColor(textColor);
        // Visibility is set both ways because recycled views keep the previous row's state.
        free.setVisibility(item.isFree() ? View.VISIBLE : View.GONE);
        return v;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
