/*
 * Builds the reader's bottom menu bar. It opens the catalog, toggles night mode and changes the
 * text size. Every tap first saves the current reading position in the ReadView. Setting changes
 * are written to AppPreferences and then reported through the SettingChangeListener so the page
 * can be laid out again.
 */
package com.obdera.chinaacc.ebook.read.view;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.config.AppPreferences;
import com.obdera.chinaacc.ebook.read.ui.CatalogActivity2;
import com.obdera.chinaacc.ebook.read.ui.ReadActivity;

/**
 * 阅读页底部菜单：目录、夜间模式、字号减小和增大
 */
public class BottomMenu implements View.OnClickListener {

    private final Activity activity;

    private View view;

    private TextView night;

    /**
     * setListener must be called before the night or font buttons are tapped, because onClick
     * calls it without a null check.
     */
    private MenuPopup.SettingChangeListener listener;

    public BottomMenu(Activity activity) {
        this.activity = activity;
        view = LayoutInflater.from(activity).inflate(R.layout.view_read_bottom_menu, null);
        night = (TextView) view.findViewById(R.id.read_night);
        view.findViewById(R.id.read_catalog).setOnClickListener(this);
        view.findViewById(R.id.read_font_minus).setOnClickListener(this);
        view.findViewById(R.id.read_font_plus).setOnClickListener(this);
        night.setOnClickListener(this);
        refresh();
    }

    public View getView() {
        return view;
    }

    public void setListener(MenuPopup.SettingChangeListener listener) {
        this.listener = listener;
    }

    public void show() {
        view.setVisibility(View.VISIBLE);
    }

    public void hide() {
        view.setVisibility(View.GONE);
    }

    /** 夜间模式在别处改变后更新文字 */
    public void refresh() {
        // The label shows the mode a tap will switch to, not the current mode.
        night.setText(AppPreferences.getInstance().isNightModel() ? "日间" : "夜间");
    }

    @Override
    public void onClick(View v) {
        AppPreferences prefs = AppPreferences.getInstance();
        int id = v.getId();
        // 设置改变后按保存的阅读位置重新分页，先保存当前位置
        ((ReadView) activity.findViewById(R.id.read)).saveReadPosition();
        if (id == R.id.read_catalog) {
            Intent i = new Intent(activity, CatalogActivity2.class);
            i.putExtra("bookId", ReadActivity.bookId);
            activity.startActivityForResult(i, 1987);
        } else if (id == R.id.read_night) {
            prefs.setNightModel(!prefs.isNightModel());
            refresh();
            // The first flag is used for a night-mode change and the second for a text-size
            // change.
            listener.onSettingChanged(true, false);
        } else {
            int size = prefs.getReadTextSize() + (id == R.id.read_font_plus ? 1 : -1);
            // Sizes stay between 15 and 40. For example, tapping plus at 40 gives 41, which is
            // ignored, and the listener is not called.
            if (size >= 15 && size <= 40) {
                prefs.setReadTextSize(size);
                listener.onSettingChanged(false, true);
            }
        }
    }
}
