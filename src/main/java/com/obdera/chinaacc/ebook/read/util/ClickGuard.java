/*
 * Detects repeated taps within a given interval, using a single time shared by all callers in the
 * process.
 */
package com.obdera.chinaacc.ebook.read.util;

import android.os.SystemClock;

/**
 * 防止连续点击
 */
public class ClickGuard {

    /**
     * This static value is shared by every caller, so a tap on one control can make the next tap
     * on another control count as fast.
     */
    private static long lastClickTime;

    /** 距上次点击不足 ms 毫秒时返回 true */
    public static synchronized boolean isFastClick(int ms) {
        // elapsedRealtime is not affected by changes to the wall clock.
        long now = SystemClock.elapsedRealtime();
        // The very first call is never fast. The time is updated even when the tap is fast. With
        // ms=500, taps at 1000 and 1300 make the second one fast, and a tap at 1900 is not fast
        // because only 600 ms passed since 1300.
        boolean fast = lastClickTime != 0 && now - lastClickTime < ms;
        lastClickTime = now;
        return fast;
    }
}
