/*
 * Robolectric test of IndexFastScrollRecyclerView's index bar. A 60-row adapter with sections A, B
 * and C is laid out at 1080 by 1800 pixels. Touches on the bar's strip at the right edge scroll to
 * the first row of the touched letter, and a hidden bar lets the touch pass without scrolling. The
 * list is laid out again after each tap, so the new scroll position shows in the layout manager.
 */
package com.weldelix.indexfastscrollrecycler;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IndexFastScrollRecyclerViewTest {

    /** 20 titles each under A, B and C; the sections as the library adapters give them. */
    static class Titles extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements SectionIndexer {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView row = new TextView(parent.getContext());
            // Fixed 100-pixel rows, so 18 rows fill the 1800-pixel height.
            row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
            return new RecyclerView.ViewHolder(row) { };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView).setText("ABC".charAt(position / 20) + " title " + position);
        }

        @Override
        public int getItemCount() {
            return 60;
        }

        @Override
        public Object[] getSections() {
            return new String[]{"A", "B", "C"};
        }

        @Override
        public int getPositionForSection(int section) {
            return section * 20;
        }

        @Override
        public int getSectionForPosition(int position) {
            return position / 20;
        }
    }

    /**
     * A down and an up at the same point 50 ms apart, sent straight to the view's
     * dispatchTouchEvent.
     */
    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Exact measure specs of 1080 by 1800 fix the bar's height, so the y values below land in
     * known thirds.
     */
    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1800);
    }

    @Test
    public void touchingALetterOfTheIndexBarScrollsToItsFirstRow() {
        Context context = RuntimeEnvironment.getApplication();
        IndexFastScrollRecyclerView list = new IndexFastScrollRecyclerView(context);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        list.setLayoutManager(layoutManager);
        list.setAdapter(new Titles());
        // As ShowAllTracksFragment sets it up.
        list.setIndexbarWidth(40);
        list.setIndexbarMargin(2);
        list.setIndexBarTransparentValue(0.2f);
        list.setIndexBarTextColor("blue");
        list.setPreviewTextColor("blue");
        layout(list);

        // The bar runs down the right edge; C is its lowest third.
        float barX = 1080 - context.getResources().getDisplayMetrics().density * 20;
        // y 1500 lies in the lowest third of 1800 (1200 to 1800), so C is touched and row 40
        // becomes the first one shown.
        tap(list, barX, 1500);
        layout(list);
        assertEquals(40, layoutManager.findFirstVisibleItemPosition());

        // y 700 falls in the middle third (600 to 1200), which is B, starting at row 20.
        tap(list, barX, 700);
        layout(list);
        assertEquals(20, layoutManager.findFirstVisibleItemPosition());

        // A hidden bar leaves the touch to the list.
        list.setIndexBarVisibility(false);
        // y 100 would touch A and move to row 0 if the bar took the touch; the first row stays 20.
        tap(list, barX, 100);
        layout(list);
        assertEquals(20, layoutManager.findFirstVisibleItemPosition());
    }
}
