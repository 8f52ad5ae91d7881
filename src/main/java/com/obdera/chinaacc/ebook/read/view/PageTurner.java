/*
 * Times a 300 ms page turn and turns the elapsed time into horizontal offsets for the old and new
 * page. start() records the direction and start time. ReadView then polls isRunning() on each
 * frame and asks for oldPageX and newPageX. With no animation the direction stays 0, so nothing
 * runs.
 */
package com.obdera.chinaacc.ebook.read.view;

import android.os.SystemClock;

/**
 * 翻页动画：0 无，1 平移（两页一起移动），2 覆盖（旧页移出，新页在下）
 */
public class PageTurner {

    public static final int ANIM_NONE = 0;

    public static final int ANIM_SLIDE = 1;

    public static final int ANIM_COVER = 2;

    private static final long DURATION = 300;

    private int animType = ANIM_COVER;

    private long startTime;

    /** 1 向后翻，-1 向前翻，0 没有动画 */
    private int direction;

    /** 翻页后的页码变化 */
    public static class PageChangeListener {
        public void onPageChanged(int htmlIndex, int pageIndex) {
        }
    }

    public void setAnimType(int animType) {
        this.animType = animType;
    }

    public int getAnimType() {
        return animType;
    }

    public void start(int direction) {
        if (animType == ANIM_NONE) {
            this.direction = 0;
            return;
        }
        this.direction = direction;
        startTime = SystemClock.uptimeMillis();
    }

    public boolean isRunning() {
        // The animation ends lazily: the first isRunning() call made after 300 ms resets direction
        // to 0.
        if (direction != 0 && SystemClock.uptimeMillis() - startTime >= DURATION) {
            direction = 0;
        }
        return direction != 0;
    }

    public int getDirection() {
        return direction;
    }

    /** 动画进度 0..1 */
    public float progress() {
        return Math.min(1f, (SystemClock.uptimeMillis() - startTime) / (float) DURATION);
    }

    /** 旧页的横向位置 */
    public float oldPageX(int width) {
        // Example: a forward turn (direction 1) on a 1080 px page at progress 0.5 puts the old
        // page at -540. In slide mode the new page is then at 540; in cover mode it stays at 0
        // beneath.
        return -direction * width * progress();
    }

    /** 新页的横向位置，覆盖方式新页不动 */
    public float newPageX(int width) {
        return animType == ANIM_SLIDE ? direction * width * (1 - progress()) : 0;
    }

    public void stop() {
        direction = 0;
    }
}
