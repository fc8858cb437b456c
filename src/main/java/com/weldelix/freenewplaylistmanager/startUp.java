/*
 * Acts as the entry screen: it opens PlaylistMainActivity and closes itself once storage access is
 * settled. From API 23 up, if write and read storage are both granted it opens the main screen at
 * once. Otherwise it asks for write first, then for read from the permission callback, and opens
 * the main screen only once a request is granted; on a denial it just finishes. Below API 23 it
 * opens the main screen straight away. Mobile ads are initialised on every creation.
 */
package com.weldelix.freenewplaylistmanager;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.weldelix.freenewplaylistmanager.android.PlaylistMainActivity;
import com.google.android.gms.ads.MobileAds;

public class startUp extends AppCompatActivity
{
	/**
	 * Compile-time constants, so they can serve as case labels in onRequestPermissionsResult,
	 * where they tell the write and read results apart.
	 */
	private final int writeRequestCode = 123;
	private final int readRequestCode = 321;
	private final SelectionPreferenceActivity preferenceHelper =
			new SelectionPreferenceActivity();
	private Context context;
	
	private void requestReadStoragePermission()
	{
		androidx.core.app.ActivityCompat.requestPermissions(this,
				new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
				readRequestCode);
	}
	
	private void requestWriteStoragePermission()
	{
		androidx.core.app.ActivityCompat.requestPermissions(this,
				new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
				writeRequestCode);
	}
	/**
	 * Asks for write first and for read only when write is already held; after a write grant, the
	 * read request is made from onRequestPermissionsResult. The toast appears when the system
	 * reports that write was refused before.
	 */
	private void requestStoragePermissions()
	{
		if (androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
		{
			// Show a long Toast
			Toast.makeText(this, getString(R.string.setpermissions), Toast.LENGTH_LONG).show();
		}
		if (!hasWriteStoragePermission())
		{
			requestWriteStoragePermission();
		}
		else
		{
			requestReadStoragePermission();
		}
	}
	
	private boolean hasReadStoragePermission()
	{
		return androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
				== PackageManager.PERMISSION_GRANTED;
	}
	
	private boolean hasWriteStoragePermission()
	{
		return androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				== PackageManager.PERMISSION_GRANTED;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		context = this;

		// Runs only on first creation; when the activity is recreated, this block is skipped.
		if (savedInstanceState == null)
		{
			// Storage permissions are requested at runtime only from API 23 up.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			{
				// for Marshmallow
				if (hasWriteStoragePermission() && hasReadStoragePermission())
				{
					Intent pl_Act = new Intent(this, PlaylistMainActivity.class);
					startActivity(pl_Act);
					finish();
				}
				else
				{
					requestStoragePermissions();
					String personal_pref_value;
					// The playlist type is read and stored back through the helper, and the
					// activity stays open until the permission result arrives.
					personal_pref_value = preferenceHelper.getPlaylistType(this);
					// and save it in sharedprefs
					preferenceHelper.setPlaylistPreference(this, personal_pref_value);
				}
			}
            else
            {
			    Intent pl_Act = new Intent(this, PlaylistMainActivity.class);
			    startActivity(pl_Act);
			    finish();
            }
		}

		// This runs even when finish() was called above, because finish does not end onCreate
		// early.
		MobileAds.initialize(this, new com.google.android.gms.ads.initialization.OnInitializationCompleteListener() {
			@Override
			public void onInitializationComplete(com.google.android.gms.ads.initialization.InitializationStatus initializationStatus)
			{

			}
		});
	}
	@Override
	public void onRequestPermissionsResult(int permsRequestCode, String[] permissions, int[] grantResult)
	{
		super.onRequestPermissionsResult(permsRequestCode, permissions, grantResult);
		switch (permsRequestCode)
		{
			// Each request asks for a single permission, so only grantResult[0] is checked; an
			// empty array from a cancelled request leaves the activity open with nothing launched.
			case writeRequestCode:
				// If request is cancelled, the result arrays are empty.
				if (grantResult.length > 0)
				{
					// If write is granted but read is still missing, the read request follows; if
					// write is granted and read is already held, the main screen opens; if write
					// is denied, the activity closes.
					if (grantResult[0] == PackageManager.PERMISSION_GRANTED && !hasReadStoragePermission())
					{
						requestReadStoragePermission();
					}
					else if (grantResult[0] == PackageManager.PERMISSION_GRANTED)
					{
						Intent pl_Act = new Intent(this, PlaylistMainActivity.class);
						startActivity(pl_Act);
						finish();
					}
					else
					{
						finish();
					}
				}
				break;
				// A read grant opens the main screen, and a denial closes the activity.
				case readRequestCode:
				// If request is cancelled, the result arrays are empty.
				if (grantResult.length > 0)
				{
					if (grantResult[0] == PackageManager.PERMISSION_GRANTED)
					{
						Intent pl_Act = new Intent(this, PlaylistMainActivity.class);
						startActivity(pl_Act);
						finish();
					}
					else
					{
						finish();
					}
				}
				break;
		}
	}
	@Override
	protected void onResume() {
		super.onResume();

	}
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// call superclass to save any view hierarchy
		super.onSaveInstanceState(outState);
	
	}
	
	@Override
	protected void onUserLeaveHint()
	{
		super.onUserLeaveHint();
	
	}
}
