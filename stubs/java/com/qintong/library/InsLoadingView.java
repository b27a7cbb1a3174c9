/*
 * Stand-in for com.qintong:insLoadingAnimation's InsLoadingView (not served): shows its drawable inside a
 * ring that shades from the start colour to the end colour, its arc growing and shrinking over the circle
 * duration while the ring turns once per rotate duration.
 */
package com.qintong.library;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

public class InsLoadingView extends ImageView {

    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int circleDuration = 2000;
    private int rotateDuration = 10000;
    private int startColor = Color.YELLOW;
    private int endColor = Color.BLUE;

    public InsLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(4 * density);
        int padding = (int) (6 * density);
        setPadding(padding, padding, padding, padding);
        // The picture is center-cropped into the padded square, while the library draws it clipped
        // to a circle inside the ring.
        setScaleType(ScaleType.CENTER_CROP);
    }

    public void setCircleDuration(int circleDuration) {
        this.circleDuration = circleDuration;
    }

    public void setRotateDuration(int rotateDuration) {
        this.rotateDuration = rotateDuration;
    }

    public void setStartColor(int startColor) {
        this.startColor = startColor;
    }

    public void setEndColor(int endColor) {
        this.endColor = endColor;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float stroke = ring.getStrokeWidth();
        long now = SystemClock.uptimeMillis();
        float phase = (now % circleDuration) / (float) circleDuration;
        float sweep = 20 + 320 * (phase < 0.5f ? phase * 2 : 2 - phase * 2);
        float turn = 360f * (now % rotateDuration) / rotateDuration;
        ring.setShader(new SweepGradient(getWidth() / 2f, getHeight() / 2f, startColor, endColor));
        RectF bounds = new RectF(stroke / 2, stroke / 2, getWidth() - stroke / 2, getHeight() - stroke / 2);
        canvas.drawArc(bounds, turn - 90, sweep, false, ring);
        // This requests a new frame every time it draws, so the ring spins without end; the
        // library's view also has clicked and unclicked states with a still ring.
        postInvalidateOnAnimation();
    }
}
