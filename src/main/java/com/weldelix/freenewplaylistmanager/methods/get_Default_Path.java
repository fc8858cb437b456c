/*
 * Resolves a File for one kind of folder by reading the path the user saved in the app's private
 * preferences, and falls back to a default built from the internal storage root when nothing is
 * saved. Only getDefaultPath does any work; onCreate just calls the superclass.
 */
package com.weldelix.freenewplaylistmanager.methods;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.weldelix.freenewplaylistmanager.R;
import com.weldelix.freenewplaylistmanager.libraries.StorageUtils;

import java.io.File;

public class get_Default_Path extends AppCompatActivity {

    private final StorageUtils storageHelper = new StorageUtils();
    private SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The selector string picks both the preference key and the fallback. Any selector not matched
     * below returns the relative path "/" + default_folder + "/" with no storage root in front.
     * For "music" with nothing saved, the result is the internal root plus "/Music/".
     */
    public File getDefaultPath(Context context, String selectedFolder) {

        String externalPath = StorageUtils.getInternalStoragePath();
        String defaultPath = "/" + context.getString(R.string.default_folder) + "/";
        preferences = context.getSharedPreferences(context.getString(R.string.preferences), Context.MODE_PRIVATE);
        String path = defaultPath;

        if (selectedFolder.equals("m3u")) {
            path = preferences.getString(context.getString(R.string.pref_m3u_export_folder), externalPath + defaultPath);
        }

        if (selectedFolder.equals("ratings")) {
            path = preferences.getString(context.getString(R.string.pref_ratings_export_folder), externalPath + defaultPath);
        }

        if (selectedFolder.equals("query")) {
            path = preferences.getString(context.getString(R.string.pref_smartq_local_export_folder), externalPath + defaultPath);
        }

        if (selectedFolder.equals("music")) {
            path = preferences.getString(context.getString(R.string.pref_local_music_folder), externalPath + "/Music/");
        }

        // The SD card root is looked up first and defaults to the detected card path. If that root
        // is null, path becomes null and new File(null) below throws NullPointerException.
        if (selectedFolder.equals("sdcard_music")) {
            String externalSDPath = preferences.getString(context.getString(R.string.pref_external_sdcard), StorageUtils.getSdCardPath(context));
            path = externalSDPath != null ? preferences.getString(context.getString(R.string.pref_sdcard_music_folder), externalSDPath + "/Music/") : null;
        }

        if (selectedFolder.equals("nas_playlist")) {
            path = preferences.getString(context.getString(R.string.pref_nas_playlist_folder), externalPath + defaultPath);
        }

        if (selectedFolder.equals("nas_music")) {
            path = preferences.getString(context.getString(R.string.pref_nas_music_folder), externalPath + defaultPath);
        }

        return new File(path);
    }
}
