/*
 * Draws 27 index keys evenly down its height and turns the y position of a touch into a key. Down
 * and move events report a key only when it differs from the last one. Up or cancel clears the
 * highlight and tells the listener the touch ended. The selected field carries the highlighted key
 * from the touch handler to onDraw after each invalidate.
 */
package com.ralnodor.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A vertical strip of the index letters (the keys that MyPinyinControler.getFirstChar gives).
 * Touching or sliding over it reports the letter under the finger; lifting reports the end.
 */
public class AssortView extends View {
    private static final String[] KEYS = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
            "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};

    public interface OnTouchAssortListener {
        void onTouchAssortListener(String key);

        void onTouchAssortUP();
    }

    private OnTouchAssortListener onTouchAssortListener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * -1 means no key is held. It is reset on up, so the next press reports its key even if it is
     * the same one.
     */
    private int selected = -1;

    public AssortView(Context context) {
        super(context);
    }

    public AssortView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AssortView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnTouchAssortListener(OnTouchAssortListener onTouchAssortListener) {
        this.onTouchAssortListener = onTouchAssortListener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Each key gets an equal cell: on a 540 px strip a cell is 20 px, the text 16 px, and the
        // first baseline sits at 16 px.
        float height = (float) getHeight() / KEYS.length;
        paint.setTextSize(height * 0.8f);
        paint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < KEYS.length; i++) {
            paint.setColor(i == selected ? Color.BLACK : Color.GRAY);
            canvas.drawText(KEYS[i], getWidth() / 2f, height * (i + 1) - height * 0.2f, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // y = 100 on a 540 px view gives 100 / 540 * 27 = 5, which is key F. A finger dragged
        // above or below the strip clamps to A or #.
        int index = (int) (event.getY() / getHeight() * KEYS.length);
        index = Math.max(0, Math.min(KEYS.length - 1, index));
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                if (index != selected) {
                    selected = index;
                    if (onTouchAssortListener != null) {
                        onTouchAssortListener.onTouchAssortListener(KEYS[index]);
                    }
                    invalidate();
                }
                // Returning true keeps the following move and up events coming to this view.
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                selected = -1;
                if (onTouchAssortListener != null) {
                    onTouchAssortListener.onTouchAssortUP();
                }
                invalidate();
                return true;
        }
        return super.onTouchEvent(event);
    }
}
