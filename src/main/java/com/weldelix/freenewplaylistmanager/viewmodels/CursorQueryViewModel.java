/*
 * Keeps a cursor for a screen in LiveData that is refreshed by setting a new id. The constructor
 * stores the initial query parameters but starts nothing. updateQuery stores new parameters and
 * then posts an id, which makes switchMap call CursorQuery.query with the current fields. The
 * LiveData returned by that call replaces the previous source, so observers of getCursorLiveData
 * see each new cursor.
 */
package com.weldelix.freenewplaylistmanager.viewmodels;

import android.app.Application;
import android.database.Cursor;
import android.net.Uri;

import androidx.arch.core.util.Function;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.MutableLiveData;

/**
 * ViewModel to hold Cursor object
 */
public class CursorQueryViewModel extends AndroidViewModel {

    /**
     * Each value set here triggers a new query through the switchMap below.
     */
    private final MutableLiveData<Long> idLiveData = new MutableLiveData<>();

    private Application application;
    private long itemId;
    private Uri uri;
    private String[] projection;
    private String selection;
    private String[] selectionArgs;
    private String sortOrder;

    private final CursorQuery queryHelper = CursorQuery.create();

    public CursorQueryViewModel(Application application, Long itemId, Uri uri
            , String[] projection, String selection, String[] selectionArgs
            , String sortOrder
    ){
        super(application);
        this.itemId = itemId;
        this.application = application;
        this.uri = uri;
        this.projection = projection;
        this.selection = selection;
        this.selectionArgs = selectionArgs;
        this.sortOrder = sortOrder;
    }


    /**
     * switchMap calls apply only for an observed result, so the query does not run until something
     * observes getCursorLiveData. It then reads the fields at that moment, and each new LiveData
     * replaces the previous one as the source.
     */
    private final LiveData<Cursor> cursorLiveData = Transformations.switchMap(idLiveData,
            new Function<Long, LiveData<Cursor>>() {
        @Override
        public LiveData<Cursor> apply(Long itemId) {



            return queryHelper.query(getApplication().getContentResolver()
                    , CursorQueryViewModel.this.itemId
                    , uri, projection, selection, selectionArgs, sortOrder
            );
        }
    });


    /**
     * Cursor that is updated asynchronously
     * @return new Cursor
     */
    public LiveData<Cursor> getCursorLiveData() {
        return cursorLiveData;
    }

    /**
     * Must run on the main thread, since it calls setValue.
     */
    public void updateQuery(Long newId, Uri uri, String[] projection, String selection
            , String[] selectionArgs, String sortOrder) {
        this.sortOrder = sortOrder;
        this.selection = selection;
        this.selectionArgs = selectionArgs;
        this.projection = projection;
        this.uri = uri;
        // Set last, after the fields, because the switchMap function reads them as soon as the id
        // changes; doing it first would run the query with the old parameters.
        idLiveData.setValue(newId);
    }

}
