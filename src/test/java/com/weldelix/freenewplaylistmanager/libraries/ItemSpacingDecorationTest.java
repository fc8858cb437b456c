/*
 * Checks the offsets that the spacing decoration gives each cell of a 3-column grid of six cells,
 * once with outer-edge spacing and once without. The helper builds a real RecyclerView with a
 * trivial adapter and lays it out so the child views exist. It then calls getItemOffsets on every
 * child and joins the results into one string, one line per row, which the test compares as a
 * whole.
 */
package com.weldelix.freenewplaylistmanager.libraries;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ItemSpacingDecorationTest {

    /** Offsets (left top right bottom) of the six cells of a 3-column grid, row by row. */
    private static String offsets(boolean includeEdge) {
        Context context = RuntimeEnvironment.getApplication();
        RecyclerView grid = new RecyclerView(context);
        grid.setLayoutManager(new GridLayoutManager(context, 3));
        grid.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View cell = new View(parent.getContext());
                // Every cell is 100 px tall, so both rows fit inside the 900 px grid and both get
                // laid out.
                cell.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
                return new RecyclerView.ViewHolder(cell) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 6;
            }
        });
        // The decoration is given 3 columns and 15 px of spacing; includeEdge switches between the
        // two expected layouts.
        ItemSpacingDecoration decoration = new ItemSpacingDecoration(3, 15, includeEdge);
        grid.addItemDecoration(decoration);
        // Measure and layout are needed to create the children; without them getChildCount would
        // be 0 and the string would be empty.
        grid.measure(View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 900, 900);

        StringBuilder all = new StringBuilder();
        Rect rect = new Rect();
        for (int i = 0; i < grid.getChildCount(); i++) {
            // The rect is cleared before each call, so a value left over from the previous cell
            // cannot show up in this one.
            rect.setEmpty();
            decoration.getItemOffsets(rect, grid.getChildAt(i), grid, new RecyclerView.State());
            // Cells are written as "left top right bottom", with a newline after every third cell.
            all.append(rect.left).append(' ').append(rect.top).append(' ')
                    .append(rect.right).append(' ').append(rect.bottom).append(i % 3 == 2 ? "\n" : ", ");
        }
        return all.toString();
    }

    @Test
    public void firstMiddleAndLastColumnsShareTheSpacingEqually() {
        // With edges, left runs 15, 10, 5 and right runs 5, 10, 15 across the columns, so left
        // plus right is 20 in every cell; top is 15 only on the first row. Without edges, left is
        // 0, 5, 10 and right is 10, 5, 0, summing to 10 in every cell, and top is 15 only from the
        // second row. Equal sums keep all columns the same width.
        assertEquals("15 15 5 15, 10 15 10 15, 5 15 15 15\n"
                + "15 0 5 15, 10 0 10 15, 5 0 15 15\n", offsets(true));
        assertEquals("0 0 10 0, 5 0 5 0, 10 0 0 0\n"
                + "0 15 10 0, 5 15 5 0, 10 15 0 0\n", offsets(false));
    }
}
