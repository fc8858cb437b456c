/*
 * Reads the activity's display once, at construction, to derive the density, the screen width and
 * height in density-independent pixels, and a density bucket label; the getters only return those
 * stored values.
 */
package com.weldelix.freenewplaylistmanager.libraries;

import android.app.Activity;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.Display;

import com.weldelix.freenewplaylistmanager.R;

public class ScreenMetrics {

    private float density;
    private float widthDp;
    private float heightDp;
    private Activity activity;
    private String densityBucket;

    public ScreenMetrics(Activity activity) {
        this.activity = activity;
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        Resources resources = activity.getResources();
        activity.getResources().getDimension(R.dimen.dpi);
        density = resources.getDisplayMetrics().density;
        // Pixels divided by density give dp; 1080 px at density 2.75 is about 392.7 dp.
        heightDp = outMetrics.heightPixels / density;
        widthDp = outMetrics.widthPixels / density;
        // Must run after density is assigned, because computeDensityBucket reads that field.
        densityBucket = computeDensityBucket();
    }

    public float getDensity(){
        return  density;
    }

    public float getHeightDp(){
        return heightDp;
    }

    public float getWidthDp(){
        return  widthDp;
    }

    public String getDensityBucket()
    {
        return densityBucket;
    }

    public String computeDensityBucket()
    {
        String bucket;
        int dpii = (int) activity.getResources().getDimension(R.dimen.dpi);
        // The truncated density is floored at 1 so the division below cannot be by zero; 2.75
        // becomes 2 and 0.75 becomes 1.
        int density = Math.max(1, (int) this.density);
        // ratio of the resource-qualified dpi dimension to the device density
        int result = dpii/density;
        // Integer division truncates, so a 10 px dimension over density 3 gives 3, labelled xhdpi;
        // any result outside 1 to 7 becomes other.
        switch (result) {
            case 1:
                bucket="default";
                break;
            case 2:
                bucket="hdpi";
                break;

            case  3:
                bucket="xhdpi";
                break;
            case  4:
                bucket="xxhdpi";
                break;
            case  5:
                bucket="xxxhdpi";
                break;
            case  6:
                bucket="sw600dp";
                break;

            case  7:
                bucket="wqxga";
                break;

            default:
                bucket="other";
                break;
        }

        return bucket;
    }
}
