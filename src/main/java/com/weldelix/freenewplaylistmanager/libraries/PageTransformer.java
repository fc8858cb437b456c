package com.weldelix.freenewplaylistmanager.libraries;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * The tab pagers' page change effect: the page on the right stays in place, shrinking and fading,
 * while the page on the left slides over it (the pagers draw in reverse order, left on top).
 */
public class PageTransformer implements ViewPager.PageTransformer {

    private static final float MIN_SCALE = 0.85f;

    @Override
    public void transformPage(View page, float position) {
        if (position <= -1f || position > 1f) {
            // Off screen.
            page.setAlpha(0f);
        } else if (position <= 0f) {
            // The left page slides as usual.
            page.setAlpha(1f);
            page.setTranslationX(0f);
            page.setScaleX(1f);
            page.setScaleY(1f);
        } else {
            // The right page: its slide is cancelled, it fades and shrinks as it goes.
            float scale = MIN_SCALE + (1f - MIN_SCALE) * (1f - position);
            page.setAlpha(1f - position);
            page.setTranslationX(page.getWidth() * -position);
            page.setScaleX(scale);
            page.setScaleY(scale);
        }
    }
}
