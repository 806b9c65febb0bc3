// Stand-in for Todd Davies' ProgressWheel: a View drawing a rim circle and a bar arc; the arc turns while spinning, or shows a set progress (0 to 360 degrees).
package com.todddavies.components.progressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The arc is drawn from the top: a fixed progress sweep when not spinning, or a 60-degree bar that
 * advances spinSpeed degrees each frame while spinning.
 */
public class ProgressWheel extends View {

    private static final int BAR_LENGTH = 60;

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();

    private boolean spinning;
    private int spinSpeed = 2;
    private int progress;

    public ProgressWheel(Context context) {
        this(context, null);
    }

    /**
     * Colours and stroke widths are fixed here. The XML attributes reach only View, whereas the
     * library reads its own styled attributes, such as bar and rim colour.
     */
    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setStrokeWidth(4 * density);
        barPaint.setColor(Color.argb(0xCC, 0x33, 0x33, 0x33));
        rimPaint.setStyle(Paint.Style.STROKE);
        rimPaint.setStrokeWidth(4 * density);
        rimPaint.setColor(Color.argb(0x44, 0xDD, 0xDD, 0xDD));
    }

    /** Starts the endless turning. */
    public void spin() {
        spinning = true;
        invalidate();
    }

    public void stopSpinning() {
        spinning = false;
        progress = 0;
        invalidate();
    }

    public boolean isSpinning() {
        return spinning;
    }

    /** Degrees the arc moves per frame while spinning. */
    public void setSpinSpeed(int speed) {
        spinSpeed = speed;
    }

    public int getSpinSpeed() {
        return spinSpeed;
    }

    /** Shows a fixed arc of the given degrees (0 to 360) and stops any spinning. */
    public void setProgress(int degrees) {
        spinning = false;
        progress = degrees;
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float inset = barPaint.getStrokeWidth() / 2;
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2;
        bounds.set(left + inset, top + inset, left + size - inset, top + size - inset);
        canvas.drawArc(bounds, 360, 360, false, rimPaint);
        if (spinning) {
            canvas.drawArc(bounds, progress - 90, BAR_LENGTH, false, barPaint);
            progress = (progress + spinSpeed) % 360;
            if (isShown()) {
                postInvalidateDelayed(16);
            }
        } else {
            canvas.drawArc(bounds, -90, progress, false, barPaint);
        }
    }
}
