/*
 * Keeps one private MediaStoreQueries instance, created with each LibraryHolder.
 */
package com.weldelix.freenewplaylistmanager.libraries;

import com.weldelix.freenewplaylistmanager.methods.MediaStoreQueries;

public class LibraryHolder {
    private MediaStoreQueries holder = new MediaStoreQueries();

    public LibraryHolder() {
    }
}
