/*
 * ViewPager that never takes touch input, so user swipes cannot move it, and that swallows
 * IllegalArgumentException thrown while drawing.
 */
package com.bratavex.mirroring.bigscreen;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import unnamed.AppUtils;

public class NoScrollViewPager extends ViewPager {

    private static final String TAG = NoScrollViewPager.class.getSimpleName();

    public NoScrollViewPager(Context context) {
        super(context);
    }

    public NoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    /**
     * Returning false means the pager never intercepts touches meant for its child views.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return false;
    }

    /**
     * Because no event is consumed, dragging never scrolls the pager.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    @Override
    public void draw(Canvas canvas) {
        try {
            super.draw(canvas);
        } catch (IllegalArgumentException e) {
            AppUtils.logException(e);
            Log.w(TAG, e);
        }
    }
}
