/*
 * Inflates the reader's top menu and forwards each button click to one TopMenuListener method. The
 * constructor registers this object as the click listener on all eight views, and onClick routes
 * each click by view id. setBuy, setMarked and the FAQ count methods change what the bar shows,
 * and show() and hide() switch the whole bar between VISIBLE and GONE.
 */
package com.obdera.chinaacc.ebook.read.view;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;

/**
 * 阅读页顶部菜单：返回、购买、答疑（新回复数）、搜索、朗读、书签、设置；下方空白处点击收起
 */
public class TopMenu implements View.OnClickListener {

    private ViewGroup view;

    private TopMenuListener listener;

    private TextView faqCount;

    private View buy;

    private View mark;

    public interface TopMenuListener {
        void onMenuClick(View view);

        void onMarkClick(View view);

        void onSoundClick(View view);

        void onSearchClick(View view);

        void onBackClick(View view);

        void onBlankClick(View view);

        void onFaqClick(View view);

        void onBuyClick(View view);
    }

    public TopMenu(Activity activity) {
        view = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.view_read_top_menu, null);
        faqCount = (TextView) view.findViewById(R.id.read_faq_count);
        buy = view.findViewById(R.id.read_buy);
        mark = view.findViewById(R.id.read_mark);
        // Every id listed here must exist in the layout; otherwise findViewById returns null and
        // the constructor throws.
        int[] ids = { R.id.read_back, R.id.read_buy, R.id.read_faq, R.id.read_search, R.id.read_sound,
                R.id.read_mark, R.id.read_menu, R.id.read_blank };
        for (int id : ids) {
            view.findViewById(id).setOnClickListener(this);
        }
    }

    public ViewGroup getView() {
        return view;
    }

    public void setListener(TopMenuListener listener) {
        this.listener = listener;
    }

    /** 已购买时不显示购买 */
    public void setBuy(boolean isBuy) {
        // GONE rather than INVISIBLE, so the purchase button gives up its space once the book is
        // bought.
        buy.setVisibility(isBuy ? View.GONE : View.VISIBLE);
    }

    public void setMarked(boolean marked) {
        mark.setSelected(marked);
    }

    public void show() {
        view.setVisibility(View.VISIBLE);
    }

    public void hide() {
        view.setVisibility(View.GONE);
    }

    public void showFaqCount(String count) {
        faqCount.setText(count);
        // Setting the text also makes the count visible; hideFaqCount() removes it from the layout
        // again.
        faqCount.setVisibility(View.VISIBLE);
    }

    public void hideFaqCount() {
        faqCount.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        // Clicks that arrive before setListener has been called are dropped.
        if (listener == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.read_back) {
            listener.onBackClick(v);
        } else if (id == R.id.read_buy) {
            listener.onBuyClick(v);
        } else if (id == R.id.read_faq) {
            listener.onFaqClick(v);
        } else if (id == R.id.read_search) {
            listener.onSearchClick(v);
        } else if (id == R.id.read_sound) {
            listener.onSoundClick(v);
        } else if (id == R.id.read_mark) {
            listener.onMarkClick(v);
        } else if (id == R.id.read_menu) {
            listener.onMenuClick(v);
        } else {
            // Any id not matched above, which here can only be read_blank, counts as a click on
            // the blank area.
            listener.onBlankClick(v);
        }
    }
}
