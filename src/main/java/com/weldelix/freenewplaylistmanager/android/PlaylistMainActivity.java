/*
 * Runs the main screen: a swipe pager of playlist tabs, a toolbar with a navigation drawer and, on
 * layouts that contain a detail container, a side pane for playlist contents. The tab fragments
 * and dialogs report back through the callback interfaces listed on the class. A chosen playlist
 * is shown either by replacing the fragment in detailContainer or by starting a details activity,
 * and the dualPane flag set in onCreate decides which. The colour theme is read from
 * SharedPreferences and applied in onCreate before the layout is inflated, so changing it restarts
 * the activity. The drawer header shows user-picked pictures whose paths are saved through
 * selectionPrefs and loaded with Glide.
 */
package com.weldelix.freenewplaylistmanager.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentFactory;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.weldelix.freenewplaylistmanager.DontShowAgainDialog;
import com.weldelix.freenewplaylistmanager.FilePickerActivity;
import com.weldelix.freenewplaylistmanager.PlaylistSaver;
import com.weldelix.freenewplaylistmanager.PlaylistWriter;
import com.weldelix.freenewplaylistmanager.ProgressBarHelper;
import com.weldelix.freenewplaylistmanager.R;
import com.weldelix.freenewplaylistmanager.SelectionPreferenceActivity;
import com.weldelix.freenewplaylistmanager.android.library.showallMusicActivity;
import com.weldelix.freenewplaylistmanager.changelog;
import com.weldelix.freenewplaylistmanager.criteria.criteriaActivity;
import com.weldelix.freenewplaylistmanager.criteria.criteriaActivity_poweramp;
import com.weldelix.freenewplaylistmanager.criteria.queryedit_background;
import com.weldelix.freenewplaylistmanager.dialogs.FileCopier;
import com.weldelix.freenewplaylistmanager.dialogs.PlaylistPickerDialog;
import com.weldelix.freenewplaylistmanager.dialogs.PlaylistPickerDialog2;
import com.weldelix.freenewplaylistmanager.dialogs.PlaylistsDialog;
import com.weldelix.freenewplaylistmanager.folders.browseLocalFoldersActivity;
import com.weldelix.freenewplaylistmanager.folders.browseShareFolderActivity;
import com.weldelix.freenewplaylistmanager.libraries.FilePathResolver;
import com.weldelix.freenewplaylistmanager.libraries.PageTransformer;
import com.weldelix.freenewplaylistmanager.libraries.StorageUtils;
import com.weldelix.freenewplaylistmanager.licenses;
import com.weldelix.freenewplaylistmanager.m3u.M3uDetailsFragment;
import com.weldelix.freenewplaylistmanager.m3u.M3uPlaylistDetailFragment;
import com.weldelix.freenewplaylistmanager.m3u.M3uPlaylistFragment;
import com.weldelix.freenewplaylistmanager.m3u.SmbPlaylistFragment;
import com.weldelix.freenewplaylistmanager.m3u.new_m3uPlaylistDetailsActivity;
import com.weldelix.freenewplaylistmanager.m3u.new_smbPlaylistDetailsActivity;
import com.weldelix.freenewplaylistmanager.methods.PlaylistManager;
import com.weldelix.freenewplaylistmanager.methods.get_Default_Path;
import com.weldelix.freenewplaylistmanager.poweramp.PlaylistDetailsFragment;
import com.weldelix.freenewplaylistmanager.poweramp.PowerampPlaylistFragment;
import com.weldelix.freenewplaylistmanager.poweramp.PowerampPlaylist_Details_Activity;
import com.weldelix.freenewplaylistmanager.poweramp.PowerampVersionChecker;
import com.weldelix.freenewplaylistmanager.preferences.SettingsActivity;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PlaylistMainActivity extends AppCompatActivity
		implements PlaylistFragment.PlaylistCallbacks, PlaylistDetailFragment.Callbacks, PowerampPlaylistFragment.PlaylistFragmentListener, PlaylistDetailsFragment.Callbacks, M3uPlaylistFragment.PlaylistCallback,
		M3uPlaylistDetailFragment.PlaylistContentCallback, SmbPlaylistFragment.PanelCallbacks, M3uDetailsFragment.ListCallbacks, PlaylistsDialog.DialogDoneListener, PlaylistPickerDialog2.PlaylistChosenListener,
		PlaylistPickerDialog.PlaylistDialogListener, NavigationView.OnNavigationItemSelectedListener {

	/**
	 * Request codes passed to startActivityForResult. onActivityResult compares requestCode
	 * against them to tell which picker answered, so each value has to stay distinct. Results that
	 * come back with PLAYLIST_ACTIVITY_REQUEST_CODE match none of the branches there and only
	 * reach super.
	 */
	private static final int REQUEST_PERMISSION_FOR_ANDROID_10 = 42;
	private static final int NAVIGATION_IMAGE_CODE = 30;
	private static final int NAVIGATION_BACKGROUND_IMAGE_CODE = 35;
	private static final int PLAYLIST_ACTIVITY_REQUEST_CODE = 1001;

	private final PlaylistManager playlistDatabase = new PlaylistManager();
	private final SelectionPreferenceActivity selectionPrefs = new SelectionPreferenceActivity();
	/**
	 * Set to this at the start of onCreate and used for strings, preferences, Glide and intents,
	 * so nothing that reads it may run before onCreate.
	 */
	private Context context;
	private final PowerampVersionChecker powerampChecker = new PowerampVersionChecker();
	private final ProgressBarHelper progressHelper = new ProgressBarHelper();
	private ProgressBar progressBar;
	private ViewPager viewPager;
	private TabPagerAdapter pagerAdapter;
	private final FileCopier copyHelper = new FileCopier();
	private final StorageUtils libraryHelper = new StorageUtils();
	private ImageView circleImage;
	private ImageView navBackground;
	private RelativeLayout navHeader;
	/**
	 * Preference key under which the theme name is stored. It is read from resources at the top of
	 * onCreate, before the theme is looked up.
	 */
	private String themeKey;
	private SharedPreferences preferences;
	/**
	 * Tree URIs that the app holds persisted permissions for. refreshPersistedUris clears and
	 * refills it from the content resolver, and the HashSet collapses duplicates. It is
	 * package-private, so other classes in this package can read it directly.
	 */
	final Set<Uri> persistedUris = new HashSet<>();
	private List<UriPermission> persistedPermissions;
	private TextView nameView;
	private TextView emailView;
	private Toolbar toolbar;
	private NavigationView navigationView;
	private static final get_Default_Path defaultPath = new get_Default_Path();
	//boolean for separating fragments side by side
	private boolean dualPane = false;
	private final PlaylistSaver playlistWriter = new PlaylistSaver();
	private final PlaylistWriter fileOperations = new PlaylistWriter();
	private View rootView;
	private View navHeaderView;
	/**
	 * Kept as a field so onPause and onStop can dismiss it; it stays null until showThemeDialog
	 * first runs.
	 */
	private Dialog themeDialog = null;


	@NonNull
	private Intent createStoreIntent(String link) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("%s?id=%s", link, getPackageName())));
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
				Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
				Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		return intent;
	}

	// sends email to developer
	private void sendEmail() {
		// The mailto: data with the text/plain type, plus EXTRA_EMAIL, prefills the recipient from
		// R.string.email. The chooser lets the user pick a client, and when no app can take the
		// intent the ActivityNotFoundException becomes a snackbar instead of a crash.
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setDataAndType(Uri.parse("mailto:"), "text/plain");
		intent.putExtra(Intent.EXTRA_EMAIL, new String[]{ context.getString(R.string.email) });
		intent.putExtra(Intent.EXTRA_SUBJECT, "New Playlist Manager");

		try {
			context.startActivity(Intent.createChooser(intent, "Send mail..."));
		} catch (ActivityNotFoundException ex) {
			showSnackbar("There is no email client installed.");
		}
	}

	/**
	 * Shows at most one notice per call: the androidQ text on API 29 and the androidR text on
	 * anything above 29, with nothing below 29. Both are skipped once the message_checked
	 * preference is true, and this method only reads that flag, never writes it.
	 */
	private void showAndroidNotice() {
		//show message
		//checked means that the message box should not be shown
		boolean checked = preferences.getBoolean(getString(R.string.message_checked), false);
		if (Build.VERSION.SDK_INT == 29 && !checked) {
			String osLevel = getString(R.string.androidQ);
			showMessageBox(getString(R.string.attention), osLevel);
		}
		if (Build.VERSION.SDK_INT > 29 && !checked) {
			String osLevel = getString(R.string.androidR);
			showMessageBox(getString(R.string.attention), osLevel);
		}
	}

	/**
	 * Anchored to android.R.id.content, so it works with both the single-pane and the dual-pane
	 * layout.
	 */
	private void showSnackbar(String message) {
		Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG).show();
	}

	/**
	 * Builds a new theme picker on each call and stores it in themeDialog. The radio button that
	 * matches the saved theme is pre-checked, and a saved string matching no known theme leaves
	 * all of them unchecked. Clicking any button saves that theme at once, clears
	 * background_new_selected so the next onCreate skips applyBackgroundColor, and restarts the
	 * activity so the new overlay style is applied.
	 */
	private void showThemeDialog() {
		themeDialog = new Dialog(context);
		//layout/set_theme.xml
		themeDialog.setContentView(R.layout.set_theme);
		themeDialog.setTitle(R.string.set_themeTitle);
		Button ok = themeDialog.findViewById(R.id.okbutton);
		ok.setVisibility(View.GONE);
		RadioButton light = themeDialog.findViewById(R.id.default_theme);
		RadioButton darkred = themeDialog.findViewById(R.id.red);
		RadioButton darkgreen = themeDialog.findViewById(R.id.green);
		RadioButton darkblue = themeDialog.findViewById(R.id.blue);
		RadioButton darklime = themeDialog.findViewById(R.id.lime);
		RadioButton darkgrey = themeDialog.findViewById(R.id.grey);
		RadioButton darkpurple = themeDialog.findViewById(R.id.purple);
		// Defaults to theme_default when nothing is saved, so on a fresh install the light button
		// is the one pre-checked.
		String currentTheme = preferences.getString(themeKey, getString(R.string.theme_default));
		if (currentTheme.equals(getString(R.string.theme_default))) {
			light.toggle();
		}
		if (currentTheme.equals(getString(R.string.theme_blue))) {
			darkblue.toggle();
		}
		if (currentTheme.equals(getString(R.string.theme_red))) {
			darkred.toggle();
		}
		if (currentTheme.equals(getString(R.string.theme_green))) {
			darkgreen.toggle();
		}
		if (currentTheme.equals(getString(R.string.theme_lime))) {
			darklime.toggle();
		}
		if (currentTheme.equals(getString(R.string.theme_grey))) {
			darkgrey.toggle();
		}
		if (currentTheme.equals(getString(R.string.theme_purple))) {
			darkpurple.toggle();
		}
		light.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Two separate edits, each applied asynchronously. apply() updates the in-memory
				// preferences immediately, so the onCreate of the restarted activity already sees
				// both the new theme and the cleared background flag.
				preferences.edit().putString(themeKey, context.getString(R.string.theme_default)).apply();
				//set background tag to false
				preferences.edit().putBoolean(getString(R.string.background_new_selected), false).apply();
				restartActivity();
			}
		});
		darkblue.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				preferences.edit().putString(themeKey, context.getString(R.string.theme_blue)).apply();
				//set background tag to false
				preferences.edit().putBoolean(getString(R.string.background_new_selected), false).apply();
				restartActivity();
			}
		});
		darkgreen.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				preferences.edit().putString(themeKey, context.getString(R.string.theme_green)).apply();
				//set background tag to false
				preferences.edit().putBoolean(getString(R.string.background_new_selected), false).apply();
				restartActivity();
			}
		});
		darkgrey.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				preferences.edit().putString(themeKey, context.getString(R.string.theme_grey)).apply();
				//set background tag to false
				preferences.edit().putBoolean(getString(R.string.background_new_selected), false).apply();
				restartActivity();
			}
		});
		darkpurple.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				preferences.edit().putString(themeKey, context.getString(R.string.theme_purple)).apply();
				//set background tag to false
				preferences.edit().putBoolean(getString(R.string.background_new_selected), false).apply();
				restartActivity();
			}
		});
		darklime.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				preferences.edit().putString(themeKey, context.getString(R.string.theme_lime)).apply();
				//set background tag to false
				preferences.edit().putBoolean(getString(R.string.background_new_selected), false).apply();
				restartActivity();
			}
		});
		darkred.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				preferences.edit().putString(themeKey, context.getString(R.string.theme_red)).apply();
				//set background tag to false
				preferences.edit().putBoolean(getString(R.string.background_new_selected), false).apply();
				restartActivity();
			}
		});
		// Uses the same restart sequence as restartActivity, except that the dialog is dismissed
		// before the activity finishes.
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = getIntent();
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				themeDialog.dismiss();

				finish();
				overridePendingTransition(0, 0);

				startActivity(intent);
				overridePendingTransition(0, 0);
			}
		});
		// Now that the dialog is set up, it's time to show it
		themeDialog.show();
	}

	@Override
	public void onPlaylistSelected(Bundle states) {
		// playlistname for multi select contextual actionbar
		// fullpath for data retrieval
		if (states != null) {
			// The title comes from smbPlaylistName. A null bundle leaves the title unchanged and,
			// in single-pane mode, starts the details activity with no extras.
			setTitle(states.getString("smbPlaylistName"));
		}
		Intent intent;
		// In dual-pane mode the whole bundle goes to M3uDetailsFragment as its arguments.
		// Otherwise only fullpath and smbPlaylistName are copied into the extras for
		// new_smbPlaylistDetailsActivity.
		if (dualPane) {
			M3uDetailsFragment fragment = new M3uDetailsFragment();
			fragment.setArguments(states);
			FragmentManager fm = getSupportFragmentManager();
			// commitAllowingStateLoss lets the replace go through even when the callback arrives
			// after onSaveInstanceState. The cost is that the swap can be lost if the activity is
			// later restored from that saved state.
			fm.beginTransaction().replace(R.id.detailContainer, fragment).commitAllowingStateLoss();

		} else {
			intent = new Intent(this, new_smbPlaylistDetailsActivity.class);
			if (states != null) {
				intent.putExtra("fullpath", states.getString("fullpath"));
				intent.putExtra("smbPlaylistName", states.getString("smbPlaylistName"));
			}
			startActivityForResult(intent, PLAYLIST_ACTIVITY_REQUEST_CODE);

		}
	}

	/**
	 * All progress callbacks share the one progressBar. showProgress and onUpdateStarted show it,
	 * while hideProgress, onPlaylistReady and onTaskCancelled all route to onDataLoaded to hide
	 * it, so a change to hiding only needs onDataLoaded.
	 */
	@Override
	public void showProgress() {
		progressHelper.show(progressBar);
	}

	@Override
	public void onDataLoaded() {
		progressHelper.hide(progressBar);
	}

	@Override
	public void hideProgress() {
		onDataLoaded();
	}

	@Override
	public void onPlaylistReady() {
		onDataLoaded();
	}

	@Override
	public void onTaskCancelled() {
		onDataLoaded();
	}

	/*
	saves the members to each playlist separately
	 */
	@Override
	public void onPlaylistCreated(ArrayList<Long> id, ArrayList<String> members, String name) {
		// Each id is written with the same members and name. For example, ids [5, 9] give two
		// savePlaylist calls, first with "5" and then with "9"; each id is passed as a decimal
		// string and the last argument is null. An empty id list saves nothing.
		int size = id.size();
		for (int index = 0; index < size; index++) {
			long id2 = id.get(index);
			playlistWriter.savePlaylist(context, Long.toString(id2), members, name, null);
		}
	}

	public void onUpdateStarted() {
		progressHelper.show(progressBar);
	}

	/**
	 * copy files to another folder
	 */
	@Override
	public void onExportRequested(ArrayList<String> targetPlaylistMembers,
	              String stringDestinationPlaylistFolder, Boolean
	              deleteSource) {


		// An empty member list or a null destination shows the incomplete message and copies
		// nothing. deleteSource is passed to copyFiles unchanged.
		if (targetPlaylistMembers.size() > 0 && stringDestinationPlaylistFolder != null) {
			showSnackbar(context.getString(R.string.copystarted));
			String resultString = copyHelper.copyFiles(context, targetPlaylistMembers, stringDestinationPlaylistFolder, deleteSource);
			// The copy runs in the background and reports through a notification; a message
			// returned at once (none so far) gets a second snackbar.
			if (resultString != null) showSnackbar(resultString);
		} else {
			showSnackbar(getString(R.string.incomplete));
		}

	}

	@Override
	public void exportToFolder(ArrayList<String> targetPlaylistMembers, String stringDestinationPlaylistFolder, Boolean deleteSource) {
		// A second callback name for the same export. It delegates with identical arguments, so
		// both entry points share the checks in onExportRequested.
		onExportRequested(targetPlaylistMembers, stringDestinationPlaylistFolder, deleteSource);
	}

	/**
	 * creates a playlist from the given members
	 */
	@Override
	public void onPlaylistsChosen(ArrayList<String> targetPlaylistMembers, ArrayList<String> members, String name) {
		// Both lists and the name go straight to fileOperations.createPlaylist. Nothing is checked
		// here, so empty or null input reaches the writer unchanged.
		fileOperations.createPlaylist(context, targetPlaylistMembers, members, name);
	}

	@Override
	public void showDetail(long id) {

		// Shows the playlist with this id in PlaylistDetailsFragment inside detailContainer on
		// dual-pane layouts, and in PowerampPlaylist_Details_Activity otherwise. The activity gets
		// a nested Bundle under the extra key playlist_Id, which itself holds the long under the
		// same key, so the receiver has to call getBundleExtra first and then getLong.
		Intent intent;
		Bundle lBundle = new Bundle();
		lBundle.putLong("playlist_Id", id);
		if (dualPane) {
			PlaylistDetailsFragment fragment = new PlaylistDetailsFragment();
			fragment.setArguments(lBundle);
			FragmentManager fm = getSupportFragmentManager();
			fm.beginTransaction().replace(R.id.detailContainer, fragment).commitAllowingStateLoss();

		} else {
			intent = new Intent(this, PowerampPlaylist_Details_Activity.class);
			intent.putExtra("playlist_Id", lBundle);
			// the function onActivityResult is called after this
			startActivityForResult(intent, PLAYLIST_ACTIVITY_REQUEST_CODE);
		}
	}

	void showMessageBox(String title, String message) {
		// Create the fragment and show it as a dialog.
		Bundle arguments = new Bundle();
		// The dialog reads its text from the Title and Message argument keys. It is shown under
		// the tag messageBox through the support fragment manager, so it is restored along with
		// the activity's fragments.
		arguments.putString("Title", title);
		arguments.putString("Message", message);
		DontShowAgainDialog newFragment = new DontShowAgainDialog();
		newFragment.setArguments(arguments);

		newFragment.show(getSupportFragmentManager(), "messageBox");
	}

	/**
	 * Launches the Google Play Store if installed, Amazon app store for
	 * devices like the Kindle Fire otherwise the web browser is used.
	 */
	public void openStoreListing() {
		// The first and last attempts share createStoreIntent, so both carry ?id= with the package
		// name and the task flags. The middle attempt passes the package as p= and adds no flags.
		// If the final web intent also finds no handler, its ActivityNotFoundException propagates
		// to the caller.
		try {
			startActivity(createStoreIntent("market://details"));
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
			try {
				final Intent marketIntent =
						new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?p=" + getPackageName()));

				startActivity(marketIntent);
			} catch (ActivityNotFoundException e2) {
				e2.printStackTrace();
				startActivity(createStoreIntent("https://play.google.com/store/apps/details"));
			}
		}
	}


	@Override
	public boolean onNavigationItemSelected(@NonNull MenuItem item) {

		// Maps each drawer item to an action. Afterwards the drawer is closed from the start edge
		// and true is returned for every id, unknown ones included, so the tapped item is shown as
		// selected.
		switch (item.getItemId()) {
			case R.id.changelog:
				Intent changelogIntent = new Intent(context, changelog.class);
				startActivity(changelogIntent);
				break;
			case R.id.criteria:
				// The rule-based screen needs two conditions: the installed version must be
				// supported, and the saved playlist format must equal the poweramp string. The
				// format defaults to the android string, so with no saved choice the plain
				// criteriaActivity opens even on a supported version.
				String playlistFormat = preferences
						.getString(getString(R.string.set_playlist_pref_key), getString(R.string.android));
				boolean createPowerampPlaylists =
						powerampChecker.isSupportedPowerampVersion(context) && playlistFormat.equals(getString(R.string.poweramp));
				Intent criteriaIntent;
				if (createPowerampPlaylists) {
					criteriaIntent = new Intent(context, criteriaActivity_poweramp.class);
				} else {
					criteriaIntent = new Intent(context, criteriaActivity.class);
				}
				startActivity(criteriaIntent);
				break;
			case R.id.exit:
				// finishAffinity closes this activity together with every activity below it in the
				// task that shares its affinity.
				finishAffinity();
				break;
			case R.id.folder_network:
				Intent networkIntent = new Intent(context, browseShareFolderActivity.class);
				startActivity(networkIntent);
				break;
			case R.id.folder_smallest:
				Intent browseIntent = new Intent(context, browseLocalFoldersActivity.class);
				startActivity(browseIntent);
				break;
			case R.id.goldstar:
				openStoreListing();
				break;
			case R.id.help:
				// Web links start only when resolveActivity finds a handler. Otherwise the tap
				// does nothing apart from closing the drawer; the same holds for the privacy and
				// support items.
				Intent helpIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.createplaylist_url)));
				if (helpIntent.resolveActivity(getPackageManager()) != null) {
					startActivity(helpIntent);
				}
				break;
			case R.id.license:
				Intent licenseIntent = new Intent(context, licenses.class);
				startActivity(licenseIntent);
				break;
			case R.id.list_albums:
				Intent albumIntent = new Intent(context, showallMusicActivity.class);
				startActivity(albumIntent);
				break;
			case R.id.new_settings:
				Intent settingsIntent = new Intent(context, SettingsActivity.class);
				startActivity(settingsIntent);
				break;
			case R.id.permissions:
				Intent intent = new Intent(context, FilePickerActivity.class);
				startActivity(intent);
				break;
			case R.id.privacy_statement:
				Intent privacyIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.privacy_url)));
				if (privacyIntent.resolveActivity(getPackageManager()) != null) {
					startActivity(privacyIntent);
				}
				break;
			case R.id.smart_playlists:
				Intent queryIntent = new Intent(context, queryedit_background.class);
				startActivity(queryIntent);
				break;
			case R.id.style:
				showThemeDialog();
				break;
			case R.id.support:
				Intent supportIntent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(context.getString(R.string.support_url)));
				if (supportIntent.resolveActivity(getPackageManager()) != null) {
					startActivity(supportIntent);
				}
				break;
			default:
				break;
		}
		DrawerLayout drawer = findViewById(R.id.drawer_layout);
		drawer.closeDrawer(GravityCompat.START);
		return true;
	}

	public void restartActivity() {
		// Reuses the launching intent so the new instance gets the same extras, finishes this one,
		// and starts it again with both transition animations suppressed. The restart is what
		// makes a new theme take effect, because onCreate applies the overlay style only once,
		// before setContentView.
		Intent intent = getIntent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

		finish();
		//override transition animation
		overridePendingTransition(0, 0);

		startActivity(intent);
		//override transition animation
		overridePendingTransition(0, 0);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Each of the three branches runs only on RESULT_OK, so a cancelled picker changes
		// nothing.
		if (requestCode == REQUEST_PERMISSION_FOR_ANDROID_10 && resultCode == Activity.RESULT_OK) {
			final Uri treeUri = data.getData();
			if (treeUri == null) {
				// nothing was picked
				return;
			}
			// The returned tree gets a persistable read and write grant, which outlives this
			// process. persistedUris is rebuilt afterwards so that it includes the new tree.
			getContentResolver().takePersistableUriPermission(treeUri,
					Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			//finally update the list
			refreshPersistedUris();
		}
		//this is the picture selected by the user from the library to be shown on the circle
		if (requestCode == NAVIGATION_IMAGE_CODE && resultCode == Activity.RESULT_OK) {
			Uri uri = data.getData();
			String path = FilePathResolver.getPath(getApplicationContext(), uri);
			selectionPrefs.setDrawerPicture(path, context);
			if (uri != null) {
				loadCircleImage(uri);
			}

		}
		//this is the background picture selected by the user from the library to be shown on the
		// nav header
		if (requestCode == NAVIGATION_BACKGROUND_IMAGE_CODE && resultCode == Activity.RESULT_OK) {
			Uri uri = data.getData();
			// Same flow as the circle picture, but the path is saved as the nav header background
			// and shown in navBackground.
			String path = FilePathResolver.getPath(getApplicationContext(), uri);
			selectionPrefs.setNavHeaderBackground(path, context);
			if (uri != null) {
				loadNavBackground(uri);
			}

		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters here: the theme overlay has to be applied before setContentView inflates
		// the views, and progressBar, dualPane and the header views have to be set before the
		// pager fragments or the drawer can call back into them.
		super.onCreate(savedInstanceState);
		//needs to be executed before a theme is set
		themeKey = getString(R.string.currentTheme);
		context = this;
		preferences = getSharedPreferences(getString(R.string.preferences), MODE_PRIVATE);
		// Each if compares the saved theme with one known string, so at most one matches; its
		// overlay style is applied with force set to true, so its attributes replace those of the
		// base theme. An unknown string applies no overlay and leaves the base theme as it is.
		String theme = preferences.getString(themeKey, context.getString(R.string.theme_default));
		if (theme.equals(getString(R.string.theme_default))) {
			getTheme().applyStyle(R.style.OverlayThemeDefault, true);
		}
		if (theme.equals(getString(R.string.theme_grey))) {
			getTheme().applyStyle(R.style.OverlayThemeGrey, true);
		}
		if (theme.equals(getString(R.string.theme_purple))) {
			getTheme().applyStyle(R.style.OverlayThemePurple, true);
		}
		if (theme.equals(getString(R.string.theme_blue))) {
			getTheme().applyStyle(R.style.OverlayThemeBlue, true);
		}
		if (theme.equals(getString(R.string.theme_red))) {
			getTheme().applyStyle(R.style.OverlayThemeRed, true);
		}
		if (theme.equals(getString(R.string.theme_green))) {
			getTheme().applyStyle(R.style.OverlayThemeGreen, true);
		}
		if (theme.equals(getString(R.string.theme_lime))) {
			getTheme().applyStyle(R.style.OverlayThemeLime, true);
		}
		setContentView(R.layout.activity_main);

		rootView = findViewById(android.R.id.content);
		progressBar = rootView.findViewById(R.id.progressBar);
		// The custom background colour is applied only while background_new_selected is true.
		// Picking any theme in showThemeDialog resets the flag to false.
		boolean backgroundSelected = preferences.getBoolean(getString(R.string.background_new_selected), false);
		if (backgroundSelected) {
			applyBackgroundColor();
		}
		// This detail fragment container is visible only when two panes could be shown so it will only be
		// found from tablets layout. False if only one pane can be shown.
		if (rootView.findViewById(R.id.detailContainer) != null) {
			//for laying the fragments side by side
			dualPane = true;

		} else {
			dualPane = false;
		}

		//set swipe tab
		pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
		// Adds the pager tabs: TabPagerAdapter decides how many tabs there are and in what order.
		pagerAdapter.notifyDataSetChanged();
		// Set up the ViewPager with the sections adapter.
		viewPager = rootView.findViewById(R.id.viewpagercontainer);
		// With reverseDrawingOrder set to true, later pages are drawn before earlier ones while
		// PageTransformer animates the swipe. An offscreen limit of 1 keeps one page on each side
		// of the current tab alive.
		viewPager.setPageTransformer(true, new PageTransformer());

		viewPager.setAdapter(pagerAdapter);
		viewPager.setOffscreenPageLimit(1);
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int arg0) {
				viewPager.getCurrentItem();
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
		// set up toolbar
		toolbar = rootView.findViewById(R.id.my_toolbar);
		setSupportActionBar(toolbar);
		try {
			setSupportActionBar(toolbar);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// navigation drawer
		DrawerLayout drawer = rootView.findViewById(R.id.drawer_layout);

		// The toggle ties the toolbar's home button to the drawer. Registering it as a drawer
		// listener and calling syncState keeps the icon in step with whether the drawer is open.
		ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawer,
				toolbar,
				R.string.navigation_drawer_open,
				R.string.navigation_drawer_close) {

			@Override
			public void onDrawerStateChanged(int newState) {
				//the header images get loaded when the drawer starts settling
				if (newState == DrawerLayout.STATE_SETTLING) {
					String navDefaultPicturePath = selectionPrefs.getNavHeaderBackground(context);
					if (navDefaultPicturePath != null) {
						loadNavBackground(Uri.parse("file://" + navDefaultPicturePath));
					}
					String picturePath = selectionPrefs.getDrawerPicture(context);
					if (picturePath != null) {
						loadCircleImage(Uri.parse("file://" + picturePath));
					}
				}

			}

			/**
			 * Called when a drawer's position changes.
			 */
			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
				super.onDrawerSlide(drawerView, slideOffset);
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
			}
		};

		drawer.addDrawerListener(drawerToggle);
		drawerToggle.syncState();
		String devName = context.getString(R.string.emaildeveloper);
		String devEmail = context.getString(R.string.email);
		navigationView = rootView.findViewById(R.id.nav_view);
		// A null tint list keeps each menu icon's own colours instead of tinting them all with one
		// colour.
		navigationView.setItemIconTintList(null);
		navigationView.setNavigationItemSelectedListener(this);


		// Inflate the layout initially at startup
		navHeaderView = navigationView.inflateHeaderView(R.layout.nav_header);
		navHeader = navHeaderView.findViewById(R.id.nav_header);
		//setting the current drawer picture as circle view
		circleImage = navHeaderView.findViewById(R.id.circleView);
		navBackground = navHeaderView.findViewById(R.id.nav_background);
		//initializing the text views
		nameView = navHeaderView.findViewById(R.id.name);
		// The header shows the developer name and email strings from resources; tapping the email
		// line opens sendEmail.
		nameView.setText(devName);
		emailView = navHeaderView.findViewById(R.id.email);
		emailView.setText(devEmail);
		emailView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				sendEmail();
			}
		});


		circleImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType("image/*");
				startActivityForResult(intent, NAVIGATION_IMAGE_CODE);
			}
		});
		navHeader.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType("image/*");

				// A tap elsewhere on the header picks the background picture instead, and its
				// result is returned under NAVIGATION_BACKGROUND_IMAGE_CODE.
				startActivityForResult(intent, NAVIGATION_BACKGROUND_IMAGE_CODE);
			}
		});
		navHeader.setOnLongClickListener(new View.OnLongClickListener() {
			// Clears both stored pictures and loads the defaults at once. Returning true consumes
			// the long press, so the header's normal click, which opens the picker, does not fire
			// as well.
			public boolean onLongClick(View view) {
				// revert to default picture
				selectionPrefs.setDrawerPicture(null, context);
				// revert to default navheader picture
				selectionPrefs.setNavHeaderBackground(null, context);
				loadNavBackground(null);
				loadCircleImage(null);

				return true;
			}
		});
		// Runs on every creation, including restarts after a theme change, until the
		// message_checked flag is set.
		showAndroidNotice();
	}
	@Override
	protected void onPause() {
		// A dialog still showing when its activity goes away leaks its window, so the theme dialog
		// is dismissed here and again in onStop. The isShowing check makes the second call do
		// nothing.
		if (themeDialog != null) {
			if (themeDialog.isShowing()) {
				themeDialog.dismiss();
			}
		}
		super.onPause();
	}

	/**
	 * Called when activity start-up is complete (after {@link
	 * #onStart onStart()} and {@link #onRestoreInstanceState onRestoreInstanceState()} have been
	 * called).
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

	/**
	 * Called when activity resume is complete (after {@link #onResume} has been called).
	 */
	@Override
	protected void onPostResume() {
		super.onPostResume();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu follows the current tab, and the tab order depends on whether the version check
		// passes. For example, index 1 is the android list when the version is supported and the
		// m3u list when it is not. Each branch clears the menu before inflating, so menus don't
		// pile up. This mapping has to stay in step with TabPagerAdapter.getItem.
		int currentViewPager = viewPager.getCurrentItem();

		if (powerampChecker.isSupportedPowerampVersion(context)) {
			//poweramp playlists
			if (currentViewPager == 0) {
				menu.clear();
				getMenuInflater().inflate(R.menu.poweramp_playlistmenu, menu);
			}
			//android playlists
			if (currentViewPager == 1) {
				menu.clear();
				getMenuInflater().inflate(R.menu.playlistmenu, menu);
			}
			//m3u
			if (currentViewPager == 2) {
				menu.clear();
				getMenuInflater().inflate(R.menu.m3ufragment_menu, menu);
			}
			//smb
			if (currentViewPager == 3) {
				menu.clear();
				getMenuInflater().inflate(R.menu.smb_menu, menu);
			}
		}
		if (!powerampChecker.isSupportedPowerampVersion(context)) {
			//android playlists
			if (currentViewPager == 0) {
				menu.clear();
				getMenuInflater().inflate(R.menu.playlistmenu, menu);
			}
			//m3u
			if (currentViewPager == 1) {
				menu.clear();
				getMenuInflater().inflate(R.menu.m3ufragment_menu, menu);
			}
			//smb
			if (currentViewPager == 2) {
				menu.clear();
				getMenuInflater().inflate(R.menu.smb_menu, menu);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Called when the activity is becoming visible to the user.
	 */
	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Called when the activity is no longer visible to the user.
	 */
	@Override
	public void onStop() {
		if (themeDialog != null) {
			if (themeDialog.isShowing()) {
				themeDialog.dismiss();
			}
		}
		super.onStop();

	}

	public void loadCircleImage(Uri path) {
		if (circleImage != null) {
			//load Current user picture
			if (path == null) {
				Resources inResources = getResources();
				//generate uri of the default picture
				int inDefaultPictureID = getResources().getIdentifier("playlist", "drawable",
						getPackageName());
				int resID =
						inDefaultPictureID;
				path = new Uri.Builder()
						.scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
						.authority(inResources.getResourcePackageName(resID))
						.appendPath(inResources.getResourceTypeName(resID))
						.appendPath(inResources.getResourceEntryName(resID))
						.build();
			}

			try {
				Glide
						.with(context)
						.load(path)
						.error(
								Glide.with(circleImage)
										.load(R.drawable.app_icon))
						.into(circleImage);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	//chooses the color instead
	public void applyBackgroundColor() {
		// Only tablet layouts contain detailContainer, so on phones main_content is coloured
		// instead.
		CoordinatorLayout square = rootView.findViewById(R.id.detailContainer);
		String resourceView = preferences
				.getString(getString(R.string.new_background_selected), getString(R.string.background_colour_default));
		String color = preferences
				.getString(getString(R.string.new_background_selected), getString(R.string.background_colour_default));
		long longColor = 0;
		try {
			// The colour is stored as a decimal string. A string that fails to parse leaves
			// longColor at 0, which as an ARGB int is fully transparent.
			longColor = Long.parseLong(color);
		} catch (NumberFormatException nfe) {
			nfe.printStackTrace();
		}
		// Parsing as long and then casting keeps the ARGB bits of values above Integer.MAX_VALUE;
		// for example, "4294901760" (0xFFFF0000) becomes -65536, which is opaque red.
		int colorInt = (int) longColor;
		if (square != null) {
			square.setBackgroundColor(colorInt);
		} else { //no detail container, colour the main content instead
			square = rootView.findViewById(R.id.main_content);
			square.setBackgroundColor(colorInt);
		}
	}

	/**
	 * A non-null path is loaded into navBackground, with app_icon shown on a load error. A null
	 * path paints the header with colorPrimary and gives Glide a null model, which clears the
	 * current image so the colour shows through. Nothing happens before onCreate has found
	 * navBackground.
	 */
	public void loadNavBackground(Uri path) {
		if (navBackground != null) {
			//load Current user picture
			if (path != null) {
				try {
					Glide
							.with(context)
							.load(path)
							.error(
									Glide.with(navBackground)
											.load(R.drawable.app_icon))
							.into(navBackground);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				navHeader
						.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary));
				Glide
						.with(context)
						.load(path)
						.into(navBackground);
			}
		}
	}

	public void refreshPersistedUris() {
		// Rebuilds the set from scratch on each call, so grants that were released since the last
		// call drop out, and a tree granted twice appears once.
		persistedUris.clear();
		persistedPermissions = getContentResolver().getPersistedUriPermissions();
		for (UriPermission permission : persistedPermissions) {
			persistedUris.add(permission.getUri());
		}
	}

	@Override
	public void showDetail2(Bundle states) {
		// Works like onPlaylistSelected, but for m3u playlists. m3uPlaylistName gives the title
		// and, in single-pane mode, is copied along with fullpath into the extras for
		// new_m3uPlaylistDetailsActivity. In dual-pane mode the whole bundle becomes the arguments
		// of M3uPlaylistDetailFragment. selectPlaylist calls this with null to fill the pane with
		// a fragment that has no arguments.
		if (states != null) {
			setTitle(states.getString("m3uPlaylistName"));
		}
		Intent intent;
		if (dualPane) {
			M3uPlaylistDetailFragment fragment = new M3uPlaylistDetailFragment();
			fragment.setArguments(states);
			FragmentManager fm = getSupportFragmentManager();
			fm.beginTransaction().replace(R.id.detailContainer, fragment).commitAllowingStateLoss();

		} else {
			intent = new Intent(this, new_m3uPlaylistDetailsActivity.class);
			if (states != null) {
				intent.putExtra("fullpath", states.getString("fullpath"));
				intent.putExtra("m3uPlaylistName", states.getString("m3uPlaylistName"));
			}
			startActivityForResult(intent, PLAYLIST_ACTIVITY_REQUEST_CODE);

		}
	}

	@Override
	public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory) {
		return null;
	}

	@Override
	public void selectPlaylist(Long id) {
		// A non-null id is first checked, if verification is enabled, and then shown in
		// PlaylistDetailFragment in the pane or in Playlist_Details_Activity. As in showDetail,
		// the id is passed inside a nested Bundle under playlist_Id. A null id only acts in
		// dual-pane mode, and any exception from that call is swallowed.
		Intent intent;
		if (id != null) {
			// Verification runs only while the preference is on, and the flag is switched off
			// after one pass over a non-null cursor, so it happens once each time it is enabled; a
			// null cursor leaves it on for the next selection. Example: of three members, one
			// whose file was deleted causes a single removePlaylistMember call with that member's
			// media id, and the other two are kept.
			if (selectionPrefs.isPlaylistVerification(context)) {
				Cursor playlistCursor = playlistDatabase
						.queryPlaylistMembers(context, id);
				//check playlist item validity
				String path = null;
				int mediaStoreId = -1;
				if (playlistCursor != null) {
					playlistCursor.moveToFirst();
					while (!playlistCursor.isAfterLast()) {
						int iMediaStore =
								playlistCursor.getColumnIndex(MediaStore.Audio.Media._ID);
						int iColData = playlistCursor.getColumnIndex(MediaStore.Audio.Media.DATA);
						try {
							path = playlistCursor.getString(iColData);

							String mediaStoreIdValue = playlistCursor.getString(iMediaStore);
							// A non-numeric _ID throws NumberFormatException, which skips the file
							// check for that row only; the loop then moves on to the next row.
							mediaStoreId = Integer.parseInt(mediaStoreIdValue);

							File file;
							try {
								// new File(null) throws, so a member with a null DATA value counts
								// as a missing file and is removed like one.
								file = new File(path);
							} catch (Exception e) {
								file = null;
								e.printStackTrace();
							}
							if (file == null || !file.exists()) {
								// remove members whose file no longer exists
								try {
									playlistDatabase.removePlaylistMember(context, id, mediaStoreId);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						} catch (NumberFormatException nfe) {
							nfe.printStackTrace();
						}
						playlistCursor.moveToNext();
					}

					playlistCursor.close();

					selectionPrefs.setPlaylistVerification(context, Boolean.FALSE);
				}
			}

			Bundle lBundle = new Bundle();
			lBundle.putLong("playlist_Id", id);
			if (dualPane) {
				PlaylistDetailFragment fragment = new PlaylistDetailFragment();
				fragment.setArguments(lBundle);
				FragmentManager fm = getSupportFragmentManager();
				fm.beginTransaction().replace(R.id.detailContainer, fragment).commitAllowingStateLoss();
			} else {
				intent = new Intent(this, Playlist_Details_Activity.class);
				intent.putExtra("playlist_Id", lBundle);
				// the function onActivityResult is not called after this
				startActivity(intent);
			}
		} else {
			try {
				if (dualPane) {
					showDetail2(null);
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Supplies the pager's tabs. getCount, getPageTitle and getItem each ask powerampChecker
	 * again, and all three use the same order: poweramp, android, m3u, smb when the version is
	 * supported, and android, m3u, smb when it is not. FragmentPagerAdapter keeps the fragments it
	 * has created in the FragmentManager, so getItem runs only for positions that have no fragment
	 * yet.
	 */
	public class TabPagerAdapter extends FragmentPagerAdapter {

		public TabPagerAdapter(
				FragmentManager fm) {
			super(fm);
		}

		@Override
		public void startUpdate(ViewGroup container) {
			super.startUpdate(container);
		}

		@Override
		public int getCount() {
			// Example: a supported version gives 4 tabs, indexes 0 to 3; otherwise there are 3,
			// indexes 0 to 2.
			int powerampTabNumber;

			if (powerampChecker.isSupportedPowerampVersion(context)) {
				//poweramp playlists, android playlists, m3u playlists,  smb playlists
				powerampTabNumber = 4;
			} else {
				//android playlist, m3u playlists , smb playlists
				powerampTabNumber = 3;
			}

			return powerampTabNumber;
		}


		// set the title of the tabs
		@Override
		public CharSequence getPageTitle(int index) {
			// Index 3 is always smb, and it is only requested when four tabs exist. Any index
			// outside 0 to 3 returns null.
			String name = null;
			if (index == 0) {
				if (powerampChecker.isSupportedPowerampVersion(context)) {
					name = context.getString(R.string.poweramp);
				} else {
					name = context.getString(R.string.android);
				}
			} else if (index == 1) {
				if (powerampChecker.isSupportedPowerampVersion(context)) {
					name = context.getString(R.string.android);
				} else {
					name = context.getString(R.string.m3u);
				}

			} else if (index == 2) {
				if (powerampChecker.isSupportedPowerampVersion(context)) {
					name = context.getString(R.string.m3u);
				} else {
					name = context.getString(R.string.smb);
				}


			} else if (index == 3) {
				name = context.getString(R.string.smb);
			}
			return name;
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}

		@Override
		public void finishUpdate(ViewGroup container) {
			super.finishUpdate(container);
		}

		@Override
		public Fragment getItem(int position) {
			// Fragments are created by class name through the manager's FragmentFactory, the same
			// path used when the manager restores them, so a custom factory set on the manager
			// applies here too. A position beyond the count returns null.
			FragmentFactory fragmentFactory = getSupportFragmentManager()
					.getFragmentFactory();

			Fragment fragment = null;
			if (powerampChecker.isSupportedPowerampVersion(context)) {
				if (position == 0) {
					fragment = fragmentFactory.instantiate(getClassLoader(),
							PowerampPlaylistFragment.class.getName());
				} else if (position == 1) {
					fragment = fragmentFactory.instantiate(getClassLoader(),
							PlaylistFragment.class.getName());

				} else if (position == 2) {
					fragment = fragmentFactory.instantiate(getClassLoader(),
							M3uPlaylistFragment.class.getName());

				} else if (position == 3) {
					fragment = fragmentFactory.instantiate(getClassLoader(),
							SmbPlaylistFragment.class.getName());
				}
			}//poweramp not installed
			else if (position == 0) {
				fragment = fragmentFactory.instantiate(getClassLoader(),
						PlaylistFragment.class.getName());
			} else if (position == 1) {
				fragment = fragmentFactory.instantiate(getClassLoader(),
						M3uPlaylistFragment.class.getName());
			} else if (position == 2) {
				fragment = fragmentFactory.instantiate(getClassLoader(),
						SmbPlaylistFragment.class.getName());
			} else {
				getCount();
			}

			return fragment;
		}

	}
}
