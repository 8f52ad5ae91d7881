/*
 * Shows a reading-settings panel inflated from a layout and keeps it in step with the
 * AppPreferences singleton: theme, night mode, font size, text style, line spacing, brightness and
 * page-turn mode. The constructor builds and wires the views, then fills them from preferences.
 * The caller adds getSettingView() to its own layout, calls showOut to display the panel and
 * hideIn to hide it. Each control writes its preference at once and may raise a change flag.
 * hideIn passes all three flags to the registered OnCloseLisenter so the reader knows what to
 * redraw.
 */
package com.obdera.chinaacc.ebook.read.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.config.AppPreferences;
import com.obdera.chinaacc.ebook.read.config.ReadThemes;
import com.obdera.chinaacc.ebook.read.data.ReadConfig;
import com.obdera.chinaacc.ebook.read.util.ReadUtils;

public class SettingView {

    /**
     * The index into this array is the stored page-turn mode. initData and the choice dialog index
     * it directly, so a stored mode must lie in 0..2.
     */
    public static final String[] TURN_PAGE_NAME = new String[] { "无", "平移翻页", "仿真翻页" };

    public static final String[] LINE_SPACE = {"1.2", "1.7", "2.2"};

    /**
     * Holds one inflated item for each ReadThemes.BACKGROUNDS entry. An item's index equals both
     * its view tag and the theme number stored by setReadTheme.
     */
    private View[] themeItem;
    private TextView night_mode;
    private TextView textBrightness;
    private TextView textSizeOfText;
    private TextView minus;
    private TextView plus;
    private SeekBar bright_seek;
    private Button size_minus;
    private Button size_plus;
    private Button spacing_one;
    private Button spacing_two;
    private Button spacing_three;
    private Button close;
    private Button textStyleLTH;
    private Button textStyleNULL;
    private TextView turn_page;
    private LinearLayout settingView;
    private LinearLayout themeLay;
    private HorizontalScrollView themeScroll;
    private View page_turn_layout;
    private View pointLeft;
    private View pointRight;
    private View pointCenter;
    private Context context;
    private AppPreferences preference;

    /**
     * These flags are cleared by showOut and reported by hideIn. themeChanged is raised by a theme
     * pick, the night-mode toggle and a text-style click. textSizeChanged is raised by font size
     * and line spacing changes. restTimeChanged is only ever reset here.
     */
    private boolean themeChanged = false;
    private boolean textSizeChanged = false;
    private boolean restTimeChanged = false;

    OnCloseLisenter onCloseLisenter;

    /**
     * Receives the change flags for the current showing once the panel hides.
     */
    public interface OnCloseLisenter {
        public void close(boolean themeChanged, boolean textSizeChanged, boolean restTimeChanged);
    }

    /**
     * initView must run first, because initData writes into the views that initView finds.
     */
    public SettingView(Context context) {
        this.context = context;
        initView();
        initData();
    }

    /**
     * Clears the change flags, so the close callback reports only changes made during this
     * showing, and shows the current settings (the bottom menu changes night mode and font size too).
     */
    public void showOut() {
        themeChanged = false;
        restTimeChanged = false;
        textSizeChanged = false;
        initData();
        settingView.setVisibility(View.VISIBLE);

        // Each theme item is treated as 100 * ReadConfig.density pixels wide. For example, theme 3
        // at density 2 starts at 600 and ends at 800. With the scroll at 0 and a width of 700, 800
        // > 700, so the view scrolls to 100 and the item's right edge lines up with the visible
        // edge. An item left of the current scroll is brought in by scrolling to its left edge.
        // The value -1 means the item is already fully visible and nothing moves.
        int scrollTo = -1;
        int currentScroll = themeScroll.getScrollX();
        int scrollX = (int) (preference.getReadTheme() * 100 * ReadConfig.density);

        if (scrollX < currentScroll)
            scrollTo = scrollX;
        if (scrollX + 100 * ReadConfig.density > currentScroll + themeScroll.getWidth()) {
            scrollTo = (int) (scrollX + 100 * ReadConfig.density - themeScroll.getWidth());
        }
        if (scrollTo != -1)
            themeScroll.scrollTo(scrollTo, 0);

    }

    /**
     * The panel is hidden with INVISIBLE rather than GONE, so it keeps its layout space. Both the
     * close button and the night-mode toggle end here.
     */
    public void hideIn() {
        settingView.setVisibility(View.INVISIBLE);
        if (onCloseLisenter != null) {
            onCloseLisenter.close(themeChanged, textSizeChanged, restTimeChanged);
        }
    }

    /**
     * Returns the panel's root view. This class never attaches it anywhere, so the caller must add
     * it to its own view hierarchy.
     */
    public LinearLayout getSettingView() {
        return settingView;
    }

    private void initView() {
        preference = AppPreferences.getInstance();
        // Inflating with a null parent drops any layout params on the layout's root, so the caller
        // supplies them when it adds the view.
        settingView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.view_read_setting, null);
        themeLay = (LinearLayout) settingView.findViewById(R.id.theme_lay);

        themeScroll = (HorizontalScrollView) settingView.findViewById(R.id.theme_scroll);
        // 主题
        themeItem = new View[ReadThemes.BACKGROUNDS.length];
        // Highlights the item for the stored theme with the blue background; every other item gets
        // a transparent one.
        for (int i = 0; i < themeItem.length; i++) {
            themeItem[i] = LayoutInflater.from(context).inflate(R.layout.item_read_theme, null);
            themeLay.addView(themeItem[i]);
            if (preference.getReadTheme() == i) {
                themeItem[i].setBackgroundColor(Color.parseColor("#0093db"));
            } else {
                themeItem[i].setBackgroundColor(Color.parseColor("#00000000"));
            }
            TextView textView = (TextView) themeItem[i].findViewById(R.id.theme_text);
            textView.setBackgroundResource(ReadThemes.BACKGROUNDS[i]);
            textView.setText(ReadThemes.NAMES[i]);
            textView.setTextColor(Color.parseColor(ReadThemes.TEXT_COLORS[i]));
            // The tag records the item's index so the shared click listener can tell which theme
            // was chosen.
            themeItem[i].setTag(i);
            themeItem[i].setOnClickListener(ThemeItemClickListener);
        }

        close = (Button) settingView.findViewById(R.id.close);
        night_mode = (TextView) settingView.findViewById(R.id.night_mode);
        textBrightness = (TextView) settingView.findViewById(R.id.brightness);
        textSizeOfText = (TextView) settingView.findViewById(R.id.size_of_text);
        minus = (TextView) settingView.findViewById(R.id.minus);
        plus = (TextView) settingView.findViewById(R.id.plus);
        bright_seek = (SeekBar) settingView.findViewById(R.id.bright_seek);
        size_minus = (Button) settingView.findViewById(R.id.size_minus);
        size_plus = (Button) settingView.findViewById(R.id.size_plus);
        textStyleLTH = (Button) settingView.findViewById(R.id.style_lth);
        textStyleNULL = (Button) settingView.findViewById(R.id.style_null);
        spacing_one = (Button) settingView.findViewById(R.id.spacing_one);
        spacing_two = (Button) settingView.findViewById(R.id.spacing_two);
        spacing_three = (Button) settingView.findViewById(R.id.spacing_three);
        page_turn_layout = settingView.findViewById(R.id.page_turn_layout);
        turn_page = (TextView) settingView.findViewById(R.id.turn_page);
        pointLeft = settingView.findViewById(R.id.point_left);
        pointCenter = settingView.findViewById(R.id.point_center);
        pointRight = settingView.findViewById(R.id.point_right);

        // 亮度
        bright_seek.setOnSeekBarChangeListener(onSeekBarChangeListener);

        // 关闭
        close.setOnClickListener(closeClickListener);

        // 夜间模式
        night_mode.setOnClickListener(nightModeClickListener);

        minus.setOnClickListener(minusClickListener);
        plus.setOnClickListener(plusClickListener);
        // 文字大小
        size_minus.setOnClickListener(sizeMinusClickListener);
        size_plus.setOnClickListener(sizePlusClickListener);
        textStyleLTH.setOnClickListener(textStyleBtnClickListener);
        textStyleNULL.setOnClickListener(textStyleBtnClickListener);
        spacing_one.setOnClickListener(spacingOneClickListener);
        spacing_two.setOnClickListener(spacingTwoClickListener);
        spacing_three.setOnClickListener(spacingThreeClickListener);
        page_turn_layout.setOnClickListener(turnPageClickListener);
    }

    /**
     * Copies the stored values into the labels and highlights. It runs on construction and again
     * on every showOut, because other screens can change night mode and font size in between.
     */
    private void initData() {
        int brightness = preference.getBrightness();
        textBrightness.setText("当前亮度：" + brightness);
        bright_seek.setProgress(brightness);

        int textSize = preference.getReadTextSize();
        textSizeOfText.setText("当前字号：" + textSize);

        int lineSpacing = preference.getLineSpacing();
        setLineSpacing(lineSpacing);

        int textStyle = preference.getReadTextStyle();
        setTextStyle(textStyle);

        // The stored page-turn mode must be 0, 1 or 2 to index TURN_PAGE_NAME.
        turn_page.setText(TURN_PAGE_NAME[preference.getModelOfTurnPage()]);

        // Integer division splits the themes into two halves for the two indicator dots. With 8
        // themes, 8 / 2 = 4, so themes 0..4 light the left dot and themes 5..7 light the right
        // one.
        if (preference.getReadTheme() <= ReadThemes.BACKGROUNDS.length / 2) {
            pointLeft.setBackgroundResource(R.drawable.icon_read_smallpoint);
            pointRight.setBackgroundResource(R.drawable.icon_read_whitepoint);
        }else {
            pointLeft.setBackgroundResource(R.drawable.icon_read_whitepoint);
            pointRight.setBackgroundResource(R.drawable.icon_read_smallpoint);
        }

        // The label names the action the button will perform, not the current state.
        if (preference.isNightModel()) {
            night_mode.setText("退出夜间模式");
        } else {
            night_mode.setText("进入夜间模式");
        }
    }

    // ====================== action ================================

    private OnClickListener closeClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            hideIn();
        }
    };

    private OnClickListener nightModeClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Flips the stored night mode and relabels the button. It then marks the theme changed
            // and closes the panel right away, so the reader redraws in the new mode.
            if (preference.isNightModel()) {
                preference.setNightModel(false);
                night_mode.setText("进入夜间模式");
            } else {
                preference.setNightModel(true);
                night_mode.setText("退出夜间模式");
            }
            themeChanged = true;
            hideIn();
        }
    };
    private OnClickListener ThemeItemClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            try {
                // The tag was set to the item's index in initView.
                int position = (Integer) v.getTag();
                if (preference.getReadTheme() != position) {
                    // The old highlight is found through the stored theme, so it must be cleared
                    // before setReadTheme overwrites that value.
                    themeItem[preference.getReadTheme()].setBackgroundColor(Color.parseColor("#00000000"));
                    themeItem[position].setBackgroundColor(Color.parseColor("#0093db"));
                    themeItem[position].requestFocus();
                    themeChanged = true;
                    preference.setReadTheme(position);

                    // Repeats the scroll logic from showOut for the newly stored theme, so the
                    // chosen item ends up fully visible.
                    int scrollTo = -1;
                    int currentScroll = themeScroll.getScrollX();
                    int scrollX = (int) (preference.getReadTheme() * 100 * ReadConfig.density);

                    if (scrollX < currentScroll)
                        scrollTo = scrollX;
                    if (scrollX + 100 * ReadConfig.density > currentScroll + themeScroll.getWidth()) {
                        scrollTo = (int) (scrollX + 100 * ReadConfig.density - themeScroll.getWidth());
                    }
                    if (scrollTo != -1)
                        themeScroll.scrollTo(scrollTo, 0);
                }
            } catch (Exception e) {
            }

        }
    };

    private OnClickListener minusClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {

        }
    };

    private OnClickListener plusClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {

        }
    };

    /** 字号缩小 */
    private OnClickListener sizeMinusClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // The size only drops while it is above 15, so 15 is the floor. For example, 16
            // becomes 15, and the next press shows the minimum-size toast without changing
            // anything.
            int textSize = preference.getReadTextSize();
            if (textSize > 15) {
                textSizeChanged = true;
                textSize--;
                preference.setReadTextSize(textSize);
                textSizeOfText.setText("当前字号：" + textSize);
            } else {
                Toast.makeText(context, "已经是最小字体", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /** 字号放大 */
    private OnClickListener sizePlusClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // The size only rises while it is below 40, so 40 is the ceiling. At 40 the toast is
            // shown and the stored value stays unchanged.
            int textSize = preference.getReadTextSize();
            if (textSize < 40) {
                textSizeChanged = true;
                textSize++;
                preference.setReadTextSize(textSize);
                textSizeOfText.setText("当前字号：" + textSize);
            } else {
                Toast.makeText(context, "已经是最大字体", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /** 字体样式切换 */
    private OnClickListener textStyleBtnClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // The flag is raised even when the already-selected style is clicked again. Styles 1
            // and 2 are the only values setTextStyle highlights.
            themeChanged = true;
            if (v.getId() == R.id.style_lth) {
                preference.setReadTextStyle(1);
                setTextStyle(1);
            } else if (v.getId() == R.id.style_null) {
                preference.setReadTextStyle(2);
                setTextStyle(2);
            }

        }
    };

    /** 小行间距 */
    private OnClickListener spacingOneClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Line-spacing changes are reported through textSizeChanged; there is no separate
            // flag. The values 60, 80 and 120 are the cases that setLineSpacing recognises.
            textSizeChanged = true;
            preference.setLineSpacing(60);
            setLineSpacing(60);
        }
    };
    /** 中行间距 */
    private OnClickListener spacingTwoClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            textSizeChanged = true;
            preference.setLineSpacing(80);
            setLineSpacing(80);
        }
    };

    /** 大行间距 */
    private OnClickListener spacingThreeClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            textSizeChanged = true;
            preference.setLineSpacing(120);
            setLineSpacing(120);
        }
    };

    private SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

        /* 滚动时 */
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // The label never shows 0; progress 0 is displayed as 1. The raw progress is still
            // passed on to ReadUtils.setBrightness.
            textBrightness.setText("当前亮度：" + (progress == 0 ? +1 : progress));
            // Brightness is applied live on every move of the bar. The context passed to the
            // constructor must be an Activity, or this cast throws.
            ReadUtils.setBrightness((Activity) context, progress);
        }

        /* 开始滚动 */
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        /* 结束滚动 */
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Brightness is saved only when the drag ends. Values passed through during the drag
            // are applied to the screen but never stored.
            preference.setBrightness(bright_seek.getProgress());
        }
    };

    private OnClickListener turnPageClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // The dialog preselects the stored mode. Picking an item saves it, updates the label
            // and dismisses the dialog, while Cancel leaves everything as it was. A page-turn
            // change raises none of the close flags.
            new AlertDialog.Builder(context).setTitle("翻页方式").setIcon(android.R.drawable.ic_dialog_info)
                    .setSingleChoiceItems(TURN_PAGE_NAME, preference.getModelOfTurnPage(), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            preference.setModelOfTurnPage(which);
                            turn_page.setText(TURN_PAGE_NAME[which]);
                            dialog.dismiss();
                        }
                    }).setNegativeButton("取消", null).show();
        }
    };

    /**
     * Highlights the button for style 1 or style 2. Any other value leaves both buttons as they
     * were.
     */
    private void setTextStyle(int type) {
        switch (type) {
        case 1:
            textStyleLTH.setBackgroundResource(R.drawable.btn_read_surebox_highlight);
            textStyleNULL.setBackgroundResource(R.drawable.btn_read_surebox_normal);
            break;
        case 2:
            textStyleNULL.setBackgroundResource(R.drawable.btn_read_surebox_highlight);
            textStyleLTH.setBackgroundResource(R.drawable.btn_read_surebox_normal);
            break;
        }
    }
    /**
     * Maps 60, 80 and 120 to the first, second and third spacing buttons and highlights that
     * button. A stored value outside those three changes no highlight.
     */
    private void setLineSpacing(int type) {
        switch (type) {
        case 80:
            spacing_one.setBackgroundResource(R.drawable.btn_read_surebox_normal);
            spacing_two.setBackgroundResource(R.drawable.btn_read_surebox_highlight);
            spacing_three.setBackgroundResource(R.drawable.btn_read_surebox_normal);
            break;
        case 60:
            spacing_one.setBackgroundResource(R.drawable.btn_read_surebox_highlight);
            spacing_two.setBackgroundResource(R.drawable.btn_read_surebox_normal);
            spacing_three.setBackgroundResource(R.drawable.btn_read_surebox_normal);
            break;
        case 120:
            spacing_one.setBackgroundResource(R.drawable.btn_read_surebox_normal);
            spacing_two.setBackgroundResource(R.drawable.btn_read_surebox_normal);
            spacing_three.setBackgroundResource(R.drawable.btn_read_surebox_highlight);
            break;
        }
    }
    /**
     * Only one listener is held at a time. A later call replaces the earlier listener, and passing
     * null stops the close report.
     */
    public void setOnCloseLisenter(OnCloseLisenter onCloseLisenter) {
        this.onCloseLisenter = onCloseLisenter;
    }
    /**
     * Returns true only while the panel is VISIBLE, so it becomes false after hideIn sets it to
     * INVISIBLE.
     */
    public boolean isShowing() {
        return settingView.getVisibility() == View.VISIBLE;
    }
}
