/*
 * Draws the index bar and the letter preview in draw, after the RecyclerView's own content, so
 * both sit on top of the rows. It claims touches that land on the bar before the list can scroll.
 * sections is reloaded from the adapter on setAdapter and on every change, insert or remove
 * notice, through sectionObserver. barRect is recomputed from the view size and the dp settings
 * before each draw and each hit test, and scrollToSection reads it as last set. Between a down on
 * the bar and the up or cancel, touchingBar sends moves to section scrolling, and currentSection
 * picks the previewed letter.
 */
package com.weldelix.indexfastscrollrecycler;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SectionIndexer;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView with an index bar along its right side. The letters are the sections of the
 * adapter, when it is a SectionIndexer (e.g. the first letters of the titles); touching or dragging
 * over a letter scrolls to the section's first row and shows the letter large in the middle of the
 * list while the finger is down. Without a SectionIndexer adapter no bar is shown.
 */
public class IndexFastScrollRecyclerView extends RecyclerView {

    private boolean indexBarVisible = true;
    /**
     * Width and margin are held in dp and turned into pixels by dp() at each use.
     */
    private float indexbarWidthDp = 20f;
    private float indexbarMarginDp = 5f;
    /**
     * Clamped to 0..1 when drawing and scaled to an alpha of 0..255; the default 0.6 gives (int)
     * 153.0 = 153.
     */
    private float transparentValue = 0.6f;
    private int indexBarTextColor = Color.WHITE;
    private int previewTextColor = Color.WHITE;

    /**
     * Null when the adapter is not a SectionIndexer. barShown is then false, so nothing is drawn
     * and no touch is claimed.
     */
    private Object[] sections;
    /**
     * -1 while no letter is under the finger. draw shows the preview only for 0 or more.
     */
    private int currentSection = -1;
    private boolean touchingBar;

    private final RectF barRect = new RectF();
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint letterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint previewPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint previewTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * A full change, an insert or a remove reloads the sections, since the indexer's letters may
     * differ afterwards.
     */
    private final AdapterDataObserver sectionObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            loadSections();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            loadSections();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            loadSections();
        }
    };

    public IndexFastScrollRecyclerView(Context context) {
        super(context);
    }

    public IndexFastScrollRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IndexFastScrollRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setIndexBarVisibility(boolean shown) {
        indexBarVisible = shown;
        invalidate();
    }

    /** Opacity of the bar's background, 0 (clear) to 1. */
    public void setIndexBarTransparentValue(float value) {
        transparentValue = value;
        invalidate();
    }

    /** Space between the bar and the list's edges, in dp. */
    public void setIndexbarMargin(float margin) {
        indexbarMarginDp = margin;
        invalidate();
    }

    /** Width of the bar, in dp. */
    public void setIndexbarWidth(float width) {
        indexbarWidthDp = width;
        invalidate();
    }

    /** A colour as Color.parseColor reads it, e.g. "blue" or "#0000FF". */
    public void setPreviewTextColor(String color) {
        previewTextColor = Color.parseColor(color);
        invalidate();
    }

    public void setIndexBarTextColor(String color) {
        indexBarTextColor = Color.parseColor(color);
        invalidate();
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // The observer is moved from the old adapter to the new one, so the old adapter's changes
        // no longer reload this bar.
        Adapter old = getAdapter();
        if (old != null) {
            old.unregisterAdapterDataObserver(sectionObserver);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(sectionObserver);
        }
        // Also runs for a null adapter, which clears sections and hides the bar.
        loadSections();
    }

    private void loadSections() {
        Adapter adapter = getAdapter();
        sections = adapter instanceof SectionIndexer ? ((SectionIndexer) adapter).getSections() : null;
        invalidate();
    }

    private boolean barShown() {
        return indexBarVisible && sections != null && sections.length > 0;
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (!barShown()) {
            return;
        }
        updateBarRect();
        barPaint.setColor(Color.BLACK);
        barPaint.setAlpha((int) (255 * Math.max(0f, Math.min(1f, transparentValue))));
        canvas.drawRoundRect(barRect, dp(5), dp(5), barPaint);

        // Each letter gets an equal slot of the bar's height: a 500 px bar with 25 letters gives
        // 20 px slots.
        float slot = barRect.height() / sections.length;
        letterPaint.setColor(indexBarTextColor);
        letterPaint.setTextAlign(Paint.Align.CENTER);
        // At most 12 dp, shrunk to 80% of a slot when the letters would not fit. At density 2, 20
        // px slots give min(24, 16) = 16 px.
        letterPaint.setTextSize(Math.min(dp(12), slot * 0.8f));
        for (int i = 0; i < sections.length; i++) {
            // ascent() is negative, so (slot - ascent - descent) / 2 puts the glyph's vertical
            // centre at the middle of slot i.
            float baseline = barRect.top + slot * i + (slot - letterPaint.ascent() - letterPaint.descent()) / 2f;
            canvas.drawText(String.valueOf(sections[i]), barRect.centerX(), baseline, letterPaint);
        }

        // A 60 dp square in the middle of the view, black at 96/255 opacity, with the current
        // letter drawn at 40 dp.
        if (touchingBar && currentSection >= 0) {
            float size = dp(60);
            float left = (getWidth() - size) / 2f;
            float top = (getHeight() - size) / 2f;
            previewPaint.setColor(Color.BLACK);
            previewPaint.setAlpha(96);
            canvas.drawRoundRect(new RectF(left, top, left + size, top + size), dp(5), dp(5), previewPaint);
            previewTextPaint.setColor(previewTextColor);
            previewTextPaint.setTextAlign(Paint.Align.CENTER);
            previewTextPaint.setTextSize(dp(40));
            float baseline = top + (size - previewTextPaint.ascent() - previewTextPaint.descent()) / 2f;
            canvas.drawText(String.valueOf(sections[currentSection]), left + size / 2f, baseline, previewTextPaint);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Claiming the down gives this view's onTouchEvent the whole gesture instead of a child
        // row.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && onBar(event)) {
            return true;
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (onBar(event)) {
                    touchingBar = true;
                    scrollToSection(event.getY());
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchingBar) {
                    scrollToSection(event.getY());
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (touchingBar) {
                    // Clearing currentSection hides the preview, and invalidate redraws the view
                    // without it.
                    touchingBar = false;
                    currentSection = -1;
                    invalidate();
                    return true;
                }
                break;
        }
        // Touches off the bar fall through to the list's own scrolling.
        return super.onTouchEvent(event);
    }

    private void updateBarRect() {
        float margin = dp(indexbarMarginDp);
        // The bar hugs the right edge, inset by the margin on the right, top and bottom.
        barRect.set(getWidth() - margin - dp(indexbarWidthDp), margin, getWidth() - margin, getHeight() - margin);
    }

    private boolean onBar(MotionEvent event) {
        if (!barShown()) {
            return false;
        }
        updateBarRect();
        // event coordinates are in this view's own space, as is barRect.
        return barRect.contains(event.getX(), event.getY());
    }

    /** Scrolls so that the first row of the section under y is at the top. */
    private void scrollToSection(float y) {
        // barRect is as onBar or draw last set it.
        float slot = barRect.height() / sections.length;
        // e.g. y 10 px below the bar's top with 20 px slots gives section 0. A drag above or below
        // the bar is clamped to the first or last section.
        int section = (int) ((y - barRect.top) / slot);
        section = Math.max(0, Math.min(sections.length - 1, section));
        currentSection = section;
        // The cast holds because sections is non-null only while the current adapter is a
        // SectionIndexer.
        int position = ((SectionIndexer) getAdapter()).getPositionForSection(section);
        LayoutManager layoutManager = getLayoutManager();
        // Offset 0 puts the section's first row at the top. Plain scrollToPosition would only
        // bring it into view.
        if (layoutManager instanceof LinearLayoutManager) {
            ((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(position, 0);
        } else {
            scrollToPosition(position);
        }
        invalidate();
    }
}
