package com.weldelix.freenewplaylistmanager.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.weldelix.freenewplaylistmanager.PlaylistSaver;
import com.weldelix.freenewplaylistmanager.ProgressBarHelper;
import com.weldelix.freenewplaylistmanager.R;
import com.weldelix.freenewplaylistmanager.SelectionPreferenceActivity;
import com.weldelix.freenewplaylistmanager.dialogs.PlaylistsDialog;
import com.weldelix.freenewplaylistmanager.libraries.StorageUtils;
import com.weldelix.freenewplaylistmanager.methods.PlaylistManager;

import java.util.ArrayList;

/**
 * Hosts the detail fragment for one playlist; the fragment reports finished loading and newly
 * created playlists through these callbacks.
 */
public class Playlist_Details_Activity extends AppCompatActivity implements PlaylistDetailFragment.Callbacks, PlaylistsDialog.DialogDoneListener
{
	private ProgressBar progressBar;
	private SharedPreferences sharedPreferences;
	private String themeKey;
	private String themePrefKey = "ThemePref";
	private final SelectionPreferenceActivity selectionPrefs =
			new SelectionPreferenceActivity();
	private PlaylistManager playlistManager = new PlaylistManager();
	private final ProgressBarHelper progressHelper = new ProgressBarHelper();
	private final Context context = this;
	private final StorageUtils storageUtils = new StorageUtils();
	private final PlaylistSaver playlistSaver = new PlaylistSaver();
	
	@Override
	public void onDataLoaded()
	{
		// Called once the fragment's data has loaded, to hide the loading indicator.
		progressHelper.hide(progressBar);
	}
	
	@Override
	public void onPlaylistCreated(ArrayList<Long> pIds, ArrayList<String> trackPaths, String playlistName)
	{
		// An empty id list saves nothing. Every id is saved with the same track paths and name.
		int size = pIds.size();
		int i = 0;
		while (i < size)
		{
			long pId = pIds.get(i++);
			String playlistIdString = Long.toString(pId);
			playlistSaver.savePlaylist(context, playlistIdString, trackPaths, playlistName, null);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		themeKey = getString(R.string.currentTheme);
		sharedPreferences = getSharedPreferences(getString(R.string.preferences), Context.MODE_PRIVATE);
		// With no stored theme, the default theme name is used, so the default overlay applies.
		String result = sharedPreferences.getString(themeKey, context.getString(R.string.theme_default));

		//Get the theme currently applied
		if (result.equals(getString(R.string.theme_default)))
		{
			// Theme overlays must be applied before setContentView below, or the inflated views
			// keep the base theme colours.
			getTheme().applyStyle(R.style.OverlayThemeDefault, true);   //set it to the new theme
		}
		if (result.equals(getString(R.string.theme_grey)))
		{
			getTheme().applyStyle(R.style.OverlayThemeGrey, true);   //set it to the new theme
		}
		if (result.equals(getString(R.string.theme_purple)))
		{
			getTheme().applyStyle(R.style.OverlayThemePurple, true);   //set it to the new theme
		}

		if (result.equals(getString(R.string.theme_blue)))
		{
			getTheme().applyStyle(R.style.OverlayThemeBlue, true);   //set it to the new theme
		}
		if (result.equals(getString(R.string.theme_red)))
		{
			getTheme().applyStyle(R.style.OverlayThemeRed, true);   //set it to the new theme
		}
		if (result.equals(getString(R.string.theme_green)))
		{
			getTheme().applyStyle(R.style.OverlayThemeGreen, true);   //set it to the new theme
		}
		if (result.equals(getString(R.string.theme_lime)))
		{
			getTheme().applyStyle(R.style.OverlayThemeLime, true);   //set it to the new theme
		}


        setContentView(R.layout.activity_playlist_detail);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		
		androidx.appcompat.widget.Toolbar toolbar = (androidx.appcompat.widget.Toolbar) findViewById(R.id.my_toolbar);
		setSupportActionBar(toolbar);
		
		
		try
		{
			setSupportActionBar(toolbar);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
		}
		catch (Exception e)
		{
			// A toolbar setup failure is only logged; the screen still opens.
			e.printStackTrace();
		
		}
		
		
		if (savedInstanceState == null)
		{
			// savedInstanceState is non-null when there is fragment state
			// saved from previous configurations of this activity
			// (e.g. when rotating the screen from portrait to landscape).
			// In this case, the fragment will automatically be re-added
			// to its container so we don't need to manually add it.
			//
			// Create the detail fragment and add it to the activity
			// using a fragment transaction.
			Fragment fragment = new PlaylistDetailFragment();
			// Read from the launching intent under "playlist_Id"; getBundleExtra returns null when
			// that extra is absent.
			Bundle plIdBundle = getIntent().getBundleExtra("playlist_Id");
			
			fragment.setArguments(plIdBundle);
			getSupportFragmentManager().beginTransaction().add(R.id.detailContainer, fragment).commit();
		}
	}
	@Override
	public void onResume() {
		super.onResume();
	}
}
