/*
 * Holds the inflated sound panel layout and switches it between VISIBLE and GONE, and isShowing()
 * reads that same visibility. The view is inflated without a parent, so the caller must add
 * getView() to a layout.
 */
package com.obdera.chinaacc.ebook.read.view;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;

import com.obdera.chinaacc.ebook.R;

/**
 * 朗读暂停时显示的面板，点击继续朗读
 */
public class SoundPanel {

    private View view;

    public SoundPanel(Activity activity) {
        view = LayoutInflater.from(activity).inflate(R.layout.view_read_sound_panel, null);
    }

    public View getView() {
        return view;
    }

    public void show() {
        view.setVisibility(View.VISIBLE);
    }

    public void hide() {
        view.setVisibility(View.GONE);
    }

    public boolean isShowing() {
        return view.getVisibility() == View.VISIBLE;
    }
}
