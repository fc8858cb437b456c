/*
 * Stand-in for Poweramp's API class (the decompiled code's c.b.a.a.a_2), which no registry serves.
 * Only what the app uses: the root URI of the player's library provider, to which it appends
 * "files", "playlists", "playlists/{id}/files" and "queue".
 */
package com.maxmpz.poweramp.player;

import android.net.Uri;

public final class PowerampAPI {
    public static final String PACKAGE_NAME = "com.maxmpz.audioplayer";
    public static final String AUTHORITY = "com.maxmpz.audioplayer.data";
    public static final Uri ROOT_URI = new Uri.Builder().scheme("content").authority(AUTHORITY).build();

    private PowerampAPI() {
    }
}
