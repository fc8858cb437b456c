package com.weldelix.freenewplaylistmanager.libraries;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

/**
 * A loader whose subclass does the work in loadInBackground. The last result is kept and given
 * again when the loader restarts; a content change (or no result yet) loads anew.
 */
public abstract class BaseCursorLoader<T> extends AsyncTaskLoader<T> {

    private T result;

    public BaseCursorLoader(Context context) {
        super(context);
    }

    @Override
    public void deliverResult(T data) {
        result = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        if (result != null) {
            deliverResult(result);
        }
        if (takeContentChanged() || result == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        result = null;
    }
}
