package com.weldelix.freenewplaylistmanager;

import android.view.View;
import android.widget.ProgressBar;

/**
 * Shows and hides a screen's progress bar; a screen without one passes null, which is ignored.
 */
public class ProgressBarHelper {

    public void show(ProgressBar progressBar) {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    public void hide(ProgressBar progressBar) {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }
}
