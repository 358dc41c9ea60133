/*
 * Draws a ring with a gap at the bottom, fills its first part in proportion to progress/max, and
 * writes the progress number and typeLabel in the middle. Touches go from onTouchEvent to
 * updateProgress, which turns the touch angle into a progress value and calls invalidate, so
 * onDraw repaints from the shared max, progress and typeLabel fields. Only the angle of a touch
 * counts, not its distance from the centre.
 */
package com.kg.kgprotech.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A round seek bar: an arc whose progress, from 0 to max, the user sets by touching or dragging
 * along it. The type label is drawn in the centre of the arc.
 */
public class SeekArc extends View {

    /** The arc opens at the bottom: it starts at 120 degrees (clockwise from 3 o'clock). */
    private static final float START_ANGLE = 120;
    /**
     * The arc runs from 120 to 420 degrees, so the 60 degrees from 60 to 120, centred on 6
     * o'clock, stay open.
     */
    private static final float SWEEP_ANGLE = 300;

    private int max = 100;
    private int progress = 0;
    private String typeLabel = "";
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();

    public SeekArc(Context context) {
        this(context, null);
    }

    public SeekArc(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(8 * density);
        arcPaint.setColor(Color.LTGRAY);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(8 * density);
        progressPaint.setColor(Color.rgb(0, 0xC6, 0));
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(18 * density);
    }

    public void setMax(int max) {
        this.max = max;
        if (progress > max) {
            progress = max;
        }
    }

    public int getProgress() {
        return progress;
    }

    public void setTypeLabel(String typeLabel) {
        this.typeLabel = typeLabel;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Insets the square by a full stroke width, since a stroke is centred on the rect's edge
        // and half of it would otherwise fall outside the view; a 200×300 px view with an 8 px
        // stroke gets size 184, left 8, top 58.
        float inset = arcPaint.getStrokeWidth();
        float size = Math.min(getWidth(), getHeight()) - 2 * inset;
        float left = (getWidth() - size) / 2, top = (getHeight() - size) / 2;
        arcRect.set(left, top, left + size, top + size);
        canvas.drawArc(arcRect, START_ANGLE, SWEEP_ANGLE, false, arcPaint);
        // A max of 0 draws no progress instead of dividing by zero; otherwise 50 of 100 sweeps 150
        // degrees.
        float sweep = max > 0 ? SWEEP_ANGLE * progress / max : 0;
        canvas.drawArc(arcRect, START_ANGLE, sweep, false, progressPaint);
        canvas.drawText(String.valueOf(progress), getWidth() / 2f, getHeight() / 2f - textPaint.getTextSize() / 2, textPaint);
        canvas.drawText(typeLabel, getWidth() / 2f, getHeight() / 2f + textPaint.getTextSize(), textPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // Stops parents such as a scroll container from taking over the drag, and
                // returning true claims the gesture so MOVE and UP keep arriving.
                getParent().requestDisallowInterceptTouchEvent(true);
                updateProgress(event.getX(), event.getY());
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /** Turns the touched point into the progress at that angle; touches in the opening are ignored. */
    private void updateProgress(float x, float y) {
        // atan2 gives -180 to 180 degrees clockwise from 3 o'clock, because y grows downward;
        // adding 720 keeps the operand positive, so the result is 0 to 360 from the arc's start. A
        // touch straight left (180) gives 60, which is progress 20 for max 100; a touch straight
        // below (90) gives 330, inside the opening, so it is ignored.
        double angle = Math.toDegrees(Math.atan2(y - getHeight() / 2f, x - getWidth() / 2f));
        double fromStart = (angle - START_ANGLE + 720) % 360;
        if (fromStart > SWEEP_ANGLE) {
            return;
        }
        progress = (int) Math.round(fromStart / SWEEP_ANGLE * max);
        invalidate();
    }
}
