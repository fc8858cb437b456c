/*
 * Builds the content URIs that the playlist code queries. For a bundled resource it gives an
 * android.resource URI, and it gives MediaStore external-volume URIs for albums, genres, audio
 * items, playlists and their member tables. The methods hold no state and do not depend on one
 * another. Those that branch on Build.VERSION.SDK_INT use getContentUri(VOLUME_EXTERNAL) from Q
 * onward.
 */
package com.weldelix.freenewplaylistmanager.methods;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

public class MediaUris {

    public Uri resourceUri(Context context, int resID) throws Resources.NotFoundException {
        Resources res = context.getResources();
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" +
                res.getResourcePackageName(resID) + '/' +
                res.getResourceTypeName(resID) + '/' +
                res.getResourceEntryName(resID));
    }

    public Uri albumsUri() {
        return MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
    }

    /**
     * Appends the genre ID and then the members directory, giving
     * .../audio/genres/<genreId>/members, which is the table of audio rows in that genre.
     */
    public Uri genreMembersUri(long genreId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return MediaStore.Audio.Genres.getContentUri(MediaStore.VOLUME_EXTERNAL).buildUpon()
                    .appendEncodedPath(Long.toString(genreId))
                    .appendEncodedPath(MediaStore.Audio.Genres.Members.CONTENT_DIRECTORY)
                    .build();
        } else {
            return MediaStore.Audio.Genres.getContentUri(MediaStore.VOLUME_EXTERNAL).buildUpon()
                    .appendEncodedPath(Long.toString(genreId))
                    .appendEncodedPath(MediaStore.Audio.Genres.Members.CONTENT_DIRECTORY)
                    .build();
        }
    }

    public Uri genresUri() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return MediaStore.Audio.Genres.getContentUri(MediaStore.VOLUME_EXTERNAL);
        }
        else {
            return MediaStore.Audio.Genres.getContentUri(MediaStore.VOLUME_EXTERNAL);
        }
    }

    public Uri audioMediaUri() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
        }
        else {
            return MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        }
    }

    /**
     * The id goes in through appendEncodedPath, so it is not escaped and must already be a valid
     * path segment; the numeric _ID "42" gives .../audio/media/42.
     */
    public Uri audioUri(String id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL).buildUpon()
                    .appendEncodedPath(id)
                    .build();
        }
        else {
            return MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.buildUpon()
                    .appendEncodedPath(id)
                    .build();
        }
    }

    /**
     * A null playlistId falls back to 0, giving .../playlists/0/members instead of a
     * NullPointerException when Long.toString unboxes it.
     */
    public Uri playlistMembersUri(Long playlistId) {
        if (playlistId == null) {
            playlistId = Long.valueOf(0);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return MediaStore.Audio.Playlists.getContentUri(MediaStore.VOLUME_EXTERNAL).buildUpon()
                    .appendEncodedPath(Long.toString(playlistId))
                    .appendEncodedPath(MediaStore.Audio.Playlists.Members.CONTENT_DIRECTORY)
                    .build();
        } else {
            return MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI.buildUpon()
                    .appendEncodedPath(Long.toString(playlistId))
                    .appendEncodedPath(MediaStore.Audio.Playlists.Members.CONTENT_DIRECTORY)
                    .build();
        }
    }

    public Uri playlistsUri() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return MediaStore.Audio.Playlists.getContentUri(MediaStore.VOLUME_EXTERNAL);
        }
        else {
            return MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
        }
    }
}
