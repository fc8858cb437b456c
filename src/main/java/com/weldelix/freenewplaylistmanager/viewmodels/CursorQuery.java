/*
 * Runs one ContentResolver query on a background thread and returns a MutableLiveData that
 * receives the result when it completes. query builds a new AsyncQueryHandler for the given
 * resolver, then starts the query with token 0 and the LiveData as its cookie. onQueryComplete
 * casts the cookie back and posts either the cursor, positioned on its first row, or null when
 * there are no rows. Completion arrives on the thread that created the handler, and setValue needs
 * the main thread, so query must be called from the main thread.
 */
package com.weldelix.freenewplaylistmanager.viewmodels;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import androidx.lifecycle.MutableLiveData;

/**
 * Helper class for ViewModels to provide Live Data.
 */
public class CursorQuery {

    public static CursorQuery create() {
        return new CursorQuery();
    }

    /**
     * Replaced on every query call; runQuery relies on it having been set just before.
     */
    private QueryHandler handler;

    /**
     * Returns at once with an empty LiveData that fills later; if starting the query throws, the
     * trace is printed and the LiveData never receives a value.
     */
    private MutableLiveData<Cursor> runQuery(int whichQuery, Uri path, String[] columns
            , String selection, String[] selectedItemIds, String sortOrder){

        MutableLiveData<Cursor> cursorLiveData = new MutableLiveData<>();

        try {
            handler.startQuery(whichQuery, cursorLiveData, path, columns, selection, selectedItemIds
                    , sortOrder);}
        catch (Exception e) {
            e.printStackTrace();
        }
        return cursorLiveData;
    }

    public MutableLiveData<Cursor> query(ContentResolver resolver,
                                                   long itemId
            , Uri contentUri, String[] mColumns
            , String selection, String[] selectionArgs
            , String sortOrder) {
        // A fresh handler per call, bound to this resolver and to the calling thread's looper.
        handler = new QueryHandler(resolver);
        return runQuery(0, contentUri, mColumns, selection, selectionArgs, sortOrder);
    }

    private static class QueryHandler extends AsyncQueryHandler {
        public QueryHandler(ContentResolver cr) {
            super(cr);
        }

        @Override
        protected void onQueryComplete(int WHICH_QUERY, Object cookie, Cursor cursor) {
            // Only token 0 is handled, which matches the one query that runQuery starts.
            if (WHICH_QUERY == 0) {
                // moveToFirst returns false for an empty result, so an empty cursor is closed and
                // reported as null; a non-empty one is delivered already on its first row.
                if (cursor != null && cursor.moveToFirst()) {
                    cursor.getCount();
                    @SuppressWarnings("unchecked")
                    MutableLiveData<Cursor> cursorLiveData = (MutableLiveData<Cursor>) cookie;
                    cursorLiveData.setValue(cursor);
                } else {
                    if (cursor != null) {
                        cursor.close();
                    }
                    @SuppressWarnings("unchecked")
                    MutableLiveData<Cursor> cursorLiveData = (MutableLiveData<Cursor>) cookie;
                    cursorLiveData.setValue(null);
                }
            }
        }

        /**
         * Forwards every argument unchanged to AsyncQueryHandler.
         */
        @Override
        public void startQuery(int WHICH_QUERY, Object cookie, Uri uri, String[] mColumns
                , String selection, String[] selectionArgs, String sortOrder) {
            super.startQuery(WHICH_QUERY, cookie, uri, mColumns, selection, selectionArgs
                    , sortOrder);
        }

    }
}
