/*
 * Holds the five reading themes as parallel arrays. One theme index from settings picks the
 * background drawable, name and text color at the same position, so all three arrays must keep the
 * same order and length.
 */
package com.obdera.chinaacc.ebook.read.config;

import com.obdera.chinaacc.ebook.R;

/**
 * 阅读主题：背景、名称、文字颜色（1、3 为深色背景）
 */
public class ReadThemes {

    public static final int[] BACKGROUNDS = new int[] { R.drawable.read_theme_white, R.drawable.read_theme_gray,
            R.drawable.read_theme_yellow, R.drawable.read_theme_blue, R.drawable.read_theme_green };

    public static final String[] NAMES = new String[] { "白色", "灰色", "米黄", "深蓝", "护眼绿" };

    public static final String[] TEXT_COLORS = new String[] { "#333333", "#e0e0e0", "#4a3b26", "#d5dde6",
            "#2d3b2d" };
}
