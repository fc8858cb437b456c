package com.weldelix.freenewplaylistmanager;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.larswerkman.licenseview.LicenseView;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Screen that lists the app's licenses, themed from the stored theme preference like the other
 * screens.
 */
public class licenses extends AppCompatActivity
{

	private String themePrefKey = "ThemePref";
	private String themeKey;
  private SharedPreferences mSharedPrefs;
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    themeKey = getString(R.string.currentTheme);
    mSharedPrefs = getSharedPreferences(getString(R.string.preferences), Context.MODE_PRIVATE);
    // With no stored value this falls back to the default theme name, so the default overlay is
    // applied.
    String result = mSharedPrefs.getString(themeKey, getString(R.string.theme_default));

		//Get the theme currently applied
		if (result.equals(getString(R.string.theme_default)))
		{
			// Overlays must be applied before setContentView so the inflated views pick up their
			// colours; true lets the overlay replace existing attributes.
			getTheme().applyStyle(R.style.OverlayThemeDefault,true);   //set it to the new theme
		}
		if (result.equals(getString(R.string.theme_grey)))
		{
			getTheme().applyStyle(R.style.OverlayThemeGrey, true);   //set it to the new theme
		}
		if (result.equals(getString(R.string.theme_purple)))
		{
			getTheme().applyStyle(R.style.OverlayThemePurple, true);   //set it to the new theme
		}
		if (result.equals(getString(R.string.theme_grey)))
		{
			getTheme().applyStyle(R.style.OverlayThemeGrey, true);   //set it to the new theme
		}
    if(result.equals(getString(R.string.theme_purple)))
    {
      getTheme().applyStyle(R.style.OverlayThemePurple, true);   //set it to the new theme
    }

		if (result.equals(getString(R.string.theme_blue)))
		{
			getTheme().applyStyle(R.style.OverlayThemeBlue, true);   //set it to the new theme
		}
    if(result.equals(getString(R.string.theme_red)))
    {
      getTheme().applyStyle(R.style.OverlayThemeRed, true);   //set it to the new theme
    }
    if(result.equals(getString(R.string.theme_green)))
    {
      getTheme().applyStyle(R.style.OverlayThemeGreen, true);   //set it to the new theme
    }
    if(result.equals(getString(R.string.theme_lime)))
    {
      getTheme().applyStyle(R.style.OverlayThemeLime, true);   //set it to the new theme
    }

	  setContentView(R.layout.licenses);
		androidx.appcompat.widget.Toolbar toolbar = (androidx.appcompat.widget.Toolbar)findViewById(R.id.my_toolbar);
		setSupportActionBar(toolbar);

    try
    {
	    setSupportActionBar(toolbar);
	    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	    getSupportActionBar().setDisplayShowHomeEnabled(true);
    }
    catch(Exception e)
    {
    	// A toolbar setup failure is only logged; the screen still opens.
    	e.printStackTrace();
	
    }
	  LicenseView mLicenseView;
	  mLicenseView = (LicenseView) findViewById(R.id.licenseview);
    try
    {
	    // A missing or unreadable license resource is caught here and does not close the screen.
	    mLicenseView.setLicenses(R.xml.licenses);
    }
    catch(Resources.NotFoundException | XmlPullParserException | IOException e)
    {
    
    }
  }
	

  @Override
  public boolean onOptionsItemSelected(MenuItem item) 
  {
    int id = item.getItemId();
    switch (id)
    {
      case android.R.id.home:
			// The home arrow closes this screen; the event is still passed on to the superclass.
			finish();
	      break;
    }
      return super.onOptionsItemSelected(item);
  }

}
