/*
 * Checks that BitmapScaler.scaleBitmap fits a bitmap inside a maximum width and height while
 * keeping its aspect ratio. Results are compared as width x height strings.
 */
package com.weldelix.freenewplaylistmanager.libraries;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BitmapScalerTest {

    /**
     * Builds a blank ARGB_8888 bitmap of the given size, scales it and reports the resulting size.
     */
    private static String scaled(int width, int height, int maxWidth, int maxHeight) {
        Bitmap bitmap = BitmapScaler.scaleBitmap(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888), maxWidth, maxHeight);
        return bitmap.getWidth() + "x" + bitmap.getHeight();
    }

    @Test
    public void fitsInsideTheBoxKeepingTheShape() {
        // For 1000x500 into 400x300, the width factor 0.4 is smaller than the height factor 0.6,
        // so 0.4 applies and the result is 400x200.
        assertEquals("400x200", scaled(1000, 500, 400, 300));
        // For 1000x500 into 300x400, the factors are 0.3 and 0.8, so 0.3 applies and the result is
        // 300x150.
        assertEquals("300x150", scaled(1000, 500, 300, 400));
        // a tall cover in the track detail's square box
        assertEquals("60x120", scaled(500, 1000, 120, 120));
    }
}
