/*
 * Draws a filled circle in the background color, with a pie wedge in the percentage color on top.
 * The wedge starts at twelve o'clock and sweeps clockwise in proportion to progress. Every
 * constructor builds the paints and bounds once in initPaints, and each onDraw reuses them. The
 * setters update the matching paint and call invalidate so the next draw picks up the change.
 */
package com.bratavex.android.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class PercentView extends View {

    private int backgroundColor = Color.TRANSPARENT;
    private int percentageColor = Color.BLUE;
    Paint percentagePaint;
    Paint backgroundPaint;

    RectF arcBounds;

    /**
     * Holds a fraction, not a percent: setProgress divides by 100, and values outside 0 to 100 are
     * not clamped.
     */
    float progress = 0;

    public PercentView(Context context) {
        super(context);
        initPaints();
    }

    public PercentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public PercentView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints();
    }

    private void initPaints(){
        percentagePaint = new Paint();
        percentagePaint.setColor(percentageColor);
        percentagePaint.setAntiAlias(true);
        percentagePaint.setStyle(Paint.Style.FILL);

        backgroundPaint = new Paint();
        backgroundPaint.setColor(backgroundColor);
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setStyle(Paint.Style.FILL);

        arcBounds = new RectF();
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public int getPercentageColor() {
        return percentageColor;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = getWidth();
        int padding = 0;
        // Height is taken from width, so the circle's diameter follows the view's width alone,
        // anchored at the top-left corner.
        int height = width;
        // In Android arc angles 0 is three o'clock, so -90 is the top of the circle.
        int startAngle = -90;
        int endAngle = 360;

        arcBounds.set(0 + padding,
                0 + padding,
                width + padding,
                height + padding);
        // With useCenter true and a 360-degree sweep, this fills the whole disc rather than
        // drawing a ring.
        canvas.drawArc(arcBounds, startAngle, endAngle, true, backgroundPaint);

        // For example, setProgress(25) stores 0.25, giving a 90-degree wedge from the top to the
        // right edge. Zero skips the wedge entirely.
        if (progress != 0){
            canvas.drawArc(arcBounds, startAngle, (360*progress), true, percentagePaint);
        }
    }

    @Override
    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
        if (this.backgroundPaint != null) {
            this.backgroundPaint.setColor(backgroundColor);
        }
        invalidate();
    }

    public void setPercentageColor(int percentageColor) {
        this.percentageColor = percentageColor;
        if (this.percentagePaint != null) {
            this.percentagePaint.setColor(percentageColor);
        }
        invalidate();
    }

    public void setProgress(float progress) {
        this.progress = progress/100;
        invalidate();
    }
}
