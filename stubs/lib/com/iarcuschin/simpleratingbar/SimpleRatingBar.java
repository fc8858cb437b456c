/*
 * Stand-in for the SimpleRatingBar library (com.iarcuschin.simpleratingbar), which no registry serves.
 * Only what the app calls: a row of five stars showing a rating (getRating/setRating); a touch sets the
 * rating to the star touched (touching the left half of a star gives a half star) and then runs the
 * view's click listener, which reads the new rating.
 */
package com.iarcuschin.simpleratingbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Draws five grey stars and clips an amber copy of each to the rating's share, so a rating of 2.5
 * fills two stars and the left half of the third. On touch release it rounds the touch point up to
 * the next half star (1.3 star widths gives ceil(2.6)/2 = 1.5), clamps the result to 0-5, then
 * calls performClick.
 */
public class SimpleRatingBar extends View {

    private static final int STARS = 5;

    private float rating;
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint empty = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path star = new Path();

    public SimpleRatingBar(Context context) {
        this(context, null);
    }

    public SimpleRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        fill.setColor(Color.rgb(0xFF, 0xB3, 0x00));
        empty.setColor(Color.LTGRAY);
        setClickable(true);
    }

    public float getRating() {
        return rating;
    }

    public void setRating(float rating) {
        this.rating = Math.max(0f, Math.min(STARS, rating));
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int starSize = (int) (20 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(starSize * STARS + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(starSize + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            float starWidth = (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) STARS;
            if (starWidth > 0) {
                float x = event.getX() - getPaddingLeft();
                setRating((float) Math.ceil(x / starWidth * 2f) / 2f);
            }
            performClick();
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float starWidth = (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) STARS;
        float size = Math.min(starWidth, getHeight() - getPaddingTop() - getPaddingBottom());
        if (size <= 0) {
            return;
        }
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2f;
        for (int i = 0; i < STARS; i++) {
            float left = getPaddingLeft() + i * starWidth + (starWidth - size) / 2f;
            buildStar(left, top, size);
            canvas.drawPath(star, empty);
            float filled = Math.max(0f, Math.min(1f, rating - i));
            if (filled > 0f) {
                canvas.save();
                canvas.clipRect(left, top, left + size * filled, top + size);
                canvas.drawPath(star, fill);
                canvas.restore();
            }
        }
    }

    private void buildStar(float left, float top, float size) {
        star.reset();
        float cx = left + size / 2f;
        float cy = top + size / 2f;
        float outer = size / 2f;
        float inner = outer * 0.4f;
        for (int point = 0; point < 10; point++) {
            double angle = Math.PI / 5 * point - Math.PI / 2;
            float radius = point % 2 == 0 ? outer : inner;
            float x = cx + (float) (radius * Math.cos(angle));
            float y = cy + (float) (radius * Math.sin(angle));
            if (point == 0) {
                star.moveTo(x, y);
            } else {
                star.lineTo(x, y);
            }
        }
        star.close();
    }
}
