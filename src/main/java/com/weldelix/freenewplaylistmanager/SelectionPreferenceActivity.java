/*
 * Reads and writes app settings in the default SharedPreferences of the Context passed to each
 * method. Each setter writes one key and calls apply(), which updates the in-memory copy at once
 * and writes to disk in the background. Each getter reads one key with a fixed default. Most keys
 * come from string resources, while savePreference, getPreference and removePreference take the
 * raw key. The methods use only the Context argument and the Poweramp checker field, so an
 * instance made with new, as PlaylistSaver does, works without the activity being started.
 */
package com.weldelix.freenewplaylistmanager;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.weldelix.freenewplaylistmanager.poweramp.PowerampVersionChecker;

public class SelectionPreferenceActivity extends PreferenceActivity {
    /**
     * Used only by getPlaylistType to decide whether the stored playlist type is returned.
     */
    private final PowerampVersionChecker powerampSupport = new PowerampVersionChecker();
    /**
     * A null path passed to putString is treated as removal of the key.
     */
    public void setExternalStorageAccessUri (Context context, String path) {
        String key = context.getString(R.string.ExternalStorageAccessUri);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(key, path);
        editor.apply();
    }
    /**
     * The value comes before the key here. Pair this with getPreference or removePreference on the
     * same raw key.
     */
    public void savePreference(Context context, String message, String key) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(key, message);
        editor.apply();
    }
    /**
     * Returns true whatever happens, since apply() reports no failure. status is unboxed, so a
     * null Boolean throws NullPointerException.
     */
    public boolean setPlaylistVerification(Context context, Boolean status) {
        final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        final String key = context.getString(R.string.playlist_verification);
        final boolean value = status;
        SharedPreferences.Editor editor = p.edit();
        editor.putBoolean(key, value);
        editor.apply();
        return true;
    }
    /**
     * Read back by getPlaylistDetailsLayout, which returns "grid" when nothing is stored.
     */
    public void setPlaylistDetailsFragmentLayout(Context context, String value) {
        final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        String key = context.getString(R.string.Playlist_Details_Fragment_layout);
        SharedPreferences.Editor editor = p.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Read back by getPlaylistLayout, whose default is "list".
     */
    public void setPlaylistFragmentLayout(Context context, String value) {
        final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        String key = context.getString(R.string.Playlist_Fragment_layout);
        SharedPreferences.Editor editor = p.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Read back by getPowerampPlaylistDetailsLayout, default "grid".
     */
    public void setPowerampPlaylistDetailsLayout(Context context, String value) {
        final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        String key = context.getString(R.string.PowerampPlaylist_Details_Fragment_layout);
        SharedPreferences.Editor editor = p.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Read back by getPowerampPlaylistLayout, default "grid".
     */
    public void setPowerampPlaylistLayout(Context context, String value) {
        final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        String key = context.getString(R.string.PowerampPlaylist_Fragment_layout);
        SharedPreferences.Editor editor = p.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Writes the key that getPlaylistType reads. That getter returns the stored value only when a
     * supported Poweramp version is present.
     */
    public void setPlaylistPreference(Context context, String value) {
        final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        String key = context.getString(R.string.set_playlist_pref_key);
        SharedPreferences.Editor editor = p.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Read back by getM3uPlaylistDetailsLayout, default "grid".
     */
    public void setM3uPlaylistDetailsLayout(Context context, String value) {
        final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        String key = context.getString(R.string.m3uPlaylist_Details_Fragment_layout);
        SharedPreferences.Editor editor = p.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Read back by getM3uPlaylistLayout, default "list".
     */
    public void setM3uPlaylistLayout(Context context, String value) {
        final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        String key = context.getString(R.string.m3uPlaylist_Fragment_layout);
        SharedPreferences.Editor editor = p.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Unlike most setters here, the value comes first and the Context second.
     */
    public void setManualPlaylistKey(String Value, Context context) {
        final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        String key = context.getString(R.string.manual_playlist_key);
        final String value = Value;
        SharedPreferences.Editor editor = p.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Value-first argument order, as in setManualPlaylistKey. getNavHeaderBackground returns null
     * until this is called.
     */
    public void setNavHeaderBackground(String Value, Context context) {
        final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        String key = context.getString(R.string.navheaderBackground);
        final String value = Value;
        SharedPreferences.Editor editor = p.edit();
        editor.putString(key, value);
        editor.apply();
    }
    /**
     * Read back by getSmbPlaylistDetailsLayout, default "grid".
     */
    public void setSmbPlaylistDetailsLayout(Context context, String value) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        String key = context.getString(R.string.smbPlaylist_Details_Fragment_layout);
        SharedPreferences.Editor editor = p.edit();
        editor.putString(key, value);
        editor.apply();
    }
    /**
     * Returns the stored layout, or "grid" when the key has never been set or was removed. The
     * artists, genres, tracks and criteria getters below follow the same pattern, each paired with
     * the setter of the same name further down.
     */
    public String getAlbumsLayout(Context context) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        String key = context.getString(R.string.ShowAllAlbumsFragment_layout);
        return p.getString(key,p.getString(key,"grid"));
    }

    public String getArtistsLayout(Context context) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        String key = context.getString(R.string.ShowAllArtistsFragment_layout);
        return p.getString(key,p.getString(key,"grid"));
    }

    public String getGenresLayout(Context context) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        String key = context.getString(R.string.ShowAllGenresFragment_layout);
        return p.getString(key,p.getString(key,"grid"));
    }

    public String getTracksLayout(Context context) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        String key = context.getString(R.string.ShowAllTracksFragment_layout);
        return p.getString(key,p.getString(key,"grid"));
    }
    public String getCriteriaLayout(Context context) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        String key = context.getString(R.string.CriteriaActivity_layout);
        return p.getString(key,p.getString(key,"grid"));
    }
    public void setAlbumsLayout(Context context, String value) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        String key = context.getString(R.string.ShowAllAlbumsFragment_layout);
        SharedPreferences.Editor editor = p.edit();
        editor.putString(key, value);
        editor.apply();
    }
    public void setArtistsLayout(Context context, String value) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        String key = context.getString(R.string.ShowAllArtistsFragment_layout);
        SharedPreferences.Editor editor = p.edit();
        editor.putString(key, value);
        editor.apply();
    }
    public void setGenresLayout(Context context, String value) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        String key = context.getString(R.string.ShowAllGenresFragment_layout);
        SharedPreferences.Editor editor = p.edit();
        editor.putString(key, value);
        editor.apply();
    }
    public void setTracksLayout(Context context, String value) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        String key = context.getString(R.string.ShowAllTracksFragment_layout);
        SharedPreferences.Editor editor = p.edit();
        editor.putString(key, value);
        editor.apply();
    }
    public void setCriteriaLayout(Context context, String value) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        String key = context.getString(R.string.CriteriaActivity_layout);
        SharedPreferences.Editor editor = p.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Value-first argument order, like setNavHeaderBackground.
     */
    public void setDrawerPicture(String Value,Context context) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        String key = context.getString(R.string.drawerPicture);
        final String value = Value;
        SharedPreferences.Editor editor = p.edit();
        editor.putString(key, value);
        editor.apply();
    }
    /**
     * Null means no picture has been chosen, so callers must handle it.
     */
    public String getDrawerPicture(Context context) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        String key = context.getString(R.string.drawerPicture);
        return p.getString(key,null);
    }
    /**
     * Raw-key counterpart of savePreference; returns null when unset. SharedPreferences throws
     * ClassCastException if the key holds a non-string value.
     */
    public String getPreference(Context cxt, String key) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(cxt);

        return p.getString(key,null);
    }
    /**
     * Verification is on by default: this returns true until setPlaylistVerification stores false.
     */
    public boolean isPlaylistVerification(Context cxt) {
        final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(cxt);
        final String key = cxt.getString(R.string.playlist_verification);
        final boolean defaultValue = true;
        return p.getBoolean(key,p.getBoolean(key,defaultValue));
    }
    public String getPlaylistDetailsLayout(Context cxt) {
        final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(cxt);
        final String key = cxt.getString(R.string.Playlist_Details_Fragment_layout);
        final String defaultValue = "grid";
        return p.getString(key,p.getString(key,defaultValue));
    }

    /**
     * Defaults to "list", unlike most layout getters here, which default to "grid".
     */
    public String getPlaylistLayout(Context cxt) {
        final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(cxt);
        final String key = cxt.getString(R.string.Playlist_Fragment_layout);
        final String defaultValue = "list";
        return p.getString(key,p.getString(key,defaultValue));
    }

    public String getPowerampPlaylistDetailsLayout(Context cxt) {
        final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(cxt);
        final String key = cxt.getString(R.string.PowerampPlaylist_Details_Fragment_layout);
        final String defaultValue = "grid";
        return p.getString(key,p.getString(key,defaultValue));
    }

    public String getPowerampPlaylistLayout(Context cxt) {
        final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(cxt);
        final String key = cxt.getString(R.string.PowerampPlaylist_Fragment_layout);
        final String defaultValue = "grid";
        return p.getString(key,p.getString(key,defaultValue));
    }

    /**
     * On either side of the Q check, a supported Poweramp version gives the stored type, or the
     * Poweramp type string when none is stored.
     */
    public String getPlaylistType(Context cxt) {
        final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(cxt);
        final String defaultValue = cxt.getString(R.string.android);
        final String key = cxt.getString(R.string.set_playlist_pref_key);
        final int SDK_INT = android.os.Build.VERSION.SDK_INT;
        if (SDK_INT < Build.VERSION_CODES.Q) {
            if (powerampSupport.isSupportedPowerampVersion(cxt)) {
                return p.getString(key, cxt.getString(R.string.poweramp));
            } else if (powerampSupport.isSupportedPowerampVersion(cxt)) {
                return p.getString(key, cxt.getString(R.string.android));
            }
        } else if (SDK_INT >= Build.VERSION_CODES.Q) {
            if (powerampSupport.isSupportedPowerampVersion(cxt)) {
                return p.getString(key, cxt.getString(R.string.poweramp));
            } else if (powerampSupport.isSupportedPowerampVersion(cxt)) {
                return p.getString(key, cxt.getString(R.string.m3u));
            }
        }
        // Without a supported Poweramp the stored preference is not consulted
        return defaultValue;
    }

    public String getM3uPlaylistDetailsLayout(Context cxt) {
        final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(cxt);
        final String key = cxt.getString(R.string.m3uPlaylist_Details_Fragment_layout);
        final String defaultValue = "grid";
        return p.getString(key,p.getString(key,defaultValue));
    }

    public String getM3uPlaylistLayout(Context cxt) {
        final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(cxt);
        final String key = cxt.getString(R.string.m3uPlaylist_Fragment_layout);
        final String defaultValue = "list";
        return p.getString(key,p.getString(key,defaultValue));
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
     public void onRestart() {
        super.onRestart();
    }
    public String getNavHeaderBackground(Context context) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        String key = context.getString(R.string.navheaderBackground);
        return p.getString(key,null);
    }
    /**
     * Defaults to true until a false value is stored under this key.
     */
    public boolean isShowFilenameInLog(Context cxt) {
        final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(cxt);
        final String key = cxt.getString(R.string.show_filename_in_log_key);
        final boolean defaultValue = true;
        return p.getBoolean(key,p.getBoolean(key,defaultValue));
    }
    public String getSmbPlaylistDetailsLayout(Context cxt) {
        final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(cxt);
        final String key = cxt.getString(R.string.smbPlaylist_Details_Fragment_layout);
        final String defaultValue = "grid";
        return p.getString(key,p.getString(key,defaultValue));
    }

    /**
     * Defaults to true until a false value is stored under this key.
     */
    public boolean isUpdatePowerampFromPopm(Context cxt) {
            final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(cxt);
            final String key = cxt.getString(R.string.updatePowerampFromPopm_key);
            final boolean defaultValue = true;
            return p.getBoolean(key,p.getBoolean(key,defaultValue));
    }

    /**
     * After removal, the matching getter returns its default again, for example "grid" for most
     * layout keys.
     */
    public void removePreference(Context context, String key) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.remove(key);
        editor.apply();
    }
}
