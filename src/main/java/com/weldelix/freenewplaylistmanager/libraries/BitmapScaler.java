package com.weldelix.freenewplaylistmanager.libraries;

import android.graphics.Bitmap;

public class BitmapScaler {



    /**
     * Non-positive bounds return the bitmap unchanged. A 1000x500 bitmap in a 400x300 box becomes
     * 400x200; in a 300x400 box it becomes 300x150.
     */
    public  static Bitmap scaleBitmap(Bitmap bitmapy, int maxWidth, int maxHeight){
        if ((maxHeight > 0) && (maxWidth > 0)) {
            int width = bitmapy.getWidth();
            int height = bitmapy.getHeight();
            float ratioBitmap = (float)width/(float)height;
            float ratioMax1 = (float)maxWidth/(float)maxHeight;

            int finalWidth = maxWidth;
            int finalHeight = maxHeight;
            if (ratioMax1 > ratioBitmap) {
                finalWidth = (int) ((float) maxHeight * ratioBitmap);
            } else {
                finalHeight = (int) ((float) maxWidth / ratioBitmap);
            }

            bitmapy = Bitmap.createScaledBitmap(bitmapy, finalWidth, finalHeight, true);
            return bitmapy;
        } else {
            return bitmapy;
        }





    }

}
