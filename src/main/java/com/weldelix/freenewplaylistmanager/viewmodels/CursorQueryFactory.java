package com.weldelix.freenewplaylistmanager.viewmodels;

import android.app.Application;
import android.net.Uri;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

/**
 * Holds one set of query parameters and passes them to a new CursorQueryViewModel when
 * ViewModelProvider asks for a model. create ignores the requested class and always builds that
 * view model cast to T, so asking it for any other class fails with a ClassCastException at the
 * caller. All values are stored as given, with the arrays shared by reference.
 */
public class CursorQueryFactory implements ViewModelProvider.Factory {
    private Application application;
    private long itemId;
    private Uri uri;
    private String[] projection;
    private String selection;
    private String[] selectionArgs;
    private String sortOrder;

    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        return (T) new CursorQueryViewModel(
                application, itemId, uri, projection, selection, selectionArgs, sortOrder);
    }

    public CursorQueryFactory(Application application, long itemId, Uri uri
            , String[] projection, String selection, String[] selectionArgs
            , String sortOrder
    ){

        this.application = application;
        this.itemId = itemId;
        this.uri = uri;
        this.projection = projection;
        this.selection = selection;
        this.selectionArgs = selectionArgs;
        this.sortOrder = sortOrder;
    }

}
