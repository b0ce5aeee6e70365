/*
 * Main game activity on top of FeralGameActivity. It loads the native libraries when the class
 * loads, sets up FMOD before the base onCreate and closes it before the base onDestroy. It adds
 * settings pages, and once startup finishes it installs a transfer handler and may queue a
 * profile-transfer prompt when the demo app is installed. It also registers the preferences, saves
 * and profile items that Drive sync should cover.
 */
package com.belrebex.tropico3;

import android.content.Context;
import android.os.Bundle;

import com.belrebex.framework.DriveFileInfo;

import app.config.ConfigFileFilter;
import app.config.LegacyFrameworkBase;

import com.belrebex.framework.DriveSyncManager;
import com.belrebex.framework.FeralGameActivity;
import com.belrebex.framework.PackageAsset;
import com.belrebex.framework.GameActivityTask;
import com.belrebex.framework.PendingTransferHandler;
import com.belrebex.framework.ResourceEntry;
import com.belrebex.framework.fragments.SettingsEntry;
import com.belrebex.framework.fragments.SettingsListFragment;

import java.io.File;
import java.util.ArrayList;

import org.fmod.FMOD;

public class MainActivity extends FeralGameActivity
{
	/**
	 * Runs once when the class is initialised, so both native libraries are loaded before any
	 * instance exists; fmod is loaded ahead of the game library.
	 */
	static
	{
		System.loadLibrary( "fmod" );
		System.loadLibrary( "Tropico3" );
	}

	@Override
	public final String[] getInAppProductsList()
	{
		return new String[]{ "tropico3missionpack2" };
	}

	@Override
	public final String[] getAvailableLocales( Context context )
	{
		return context.getResources().getStringArray( R.array.available_locales );
	}

	@Override
	public final String getGameName()
	{
		return getResources().getString( R.string.game_name );
	}

	@Override
	public final void onCreate( Bundle instance )
	{
		// FMOD is set up before the base class starts; onDestroy mirrors this by closing it before
		// the base teardown.
		FMOD.init( this );

		super.onCreate( instance );
	}

	@Override
	public final void onDestroy()
	{
		FMOD.close();

		super.onDestroy();
	}

	@Override
	public final void addFeralNetPage()
	{
		super.addFeralNetPage();

		SettingsListFragment fragment = getOrCreateSettingsFragment();
		// A header row with no icon, tag or listener is appended directly to the list, so it
		// appears just above the General page added next.
		SettingsEntry entry = new SettingsEntry();
		entry.isHeader = true;
		entry.titleResId = R.string.GenericUI_MenuTitleGeneral;
		entry.summaryResId = 0;
		entry.iconResId = 0;
		entry.tag = null;
		entry.listener = null;
		fragment.entries.add( entry );

		getOrCreateSettingsFragment()
				.addPreferencesPage( R.xml.settings_generic, 0, R.string.GenericUI_MenuTitleGeneral, "general" );

		getOrCreateSettingsFragment();

		// The internal page is added when nativeGetBuildType returns false, or when the preference
		// override is set.
		if( !nativeGetBuildType()
				|| getPreferences().getBoolean( "feralinternal harmfulinternalfeatures", false ) )
		{
			getOrCreateSettingsFragment()
					.addPreferencesPage( R.xml.settings_internal, R.xml.settings_internal_headers, R.string.feral_settings_internal, null );
		}
	}

	@Override
	public final void onStartupFinished()
	{
		PendingTransferHandler handler = null;

		try
		{
			// If instantiation fails, transferHandler is null. The prompt is then skipped and the flag is
			// not set, so the next startup tries again.
			handler = LegacyFrameworkBase.class.newInstance();

			if( handler != null )
			{
				handler.activity = this;
				handler.mainActivity = this;
				// The handler is registered under dialog id 1005, and applyPendingTransfer runs
				// only after both activity references are set.
				dialogHandlers.put( 1005, handler );
				handler.applyPendingTransfer();
			}
		}
		catch( IllegalAccessException | InstantiationException e )
		{
			handler = null;
			e.printStackTrace();
		}

		transferHandler = handler;

		// Once this flag is true, later startups skip the whole check. It is set only when
		// transfer is disabled or the demo has no launch intent.
		if( !getPreferences().getBoolean( "ProfileTransferRequested", false ) )
		{
			if( transferHandler != null )
			{
				// getLaunchIntentForPackage returns null when the demo package is missing or has
				// no launchable activity.
				if( !profileTransferDisabled && transferHandler.activity.getPackageManager().getLaunchIntentForPackage( "com.belrebex.tropico3demo" ) != null )
				{
					profileTransferPending = true;

					// With the demo present, the flag is left unset, and task 13 is deferred until
					// the activity is resumed.
					runWhenResumed( new GameActivityTask( this, 13 ) );
				}
				else
				{
					getPreferences().edit()
							.putBoolean( "ProfileTransferRequested", true )
							.apply();
				}
			}
		}
	}

	@Override
	public final void onDriveSyncCreated( DriveSyncManager manager )
	{
		// This maps the backup archive path to the local preferences folder, with no flag, filter
		// or file info.
		ResourceEntry preferencesEntry = new ResourceEntry( "feral_backup/preferences.zip", "feral_app_support/preferences", false, null, null );
		ArrayList files = manager.registeredItems;
		files.add( preferencesEntry );

		manager.wantsSync = true;

		File externalFilesDir = manager.appActivity.getExternalFilesDir( null );
		PackageAsset savesFolder = new PackageAsset();
		savesFolder.appFolder = "VFS/Local/AppData/ExSaves";
		savesFolder.driveFolderName = "Saves";
		// The directory sits under the external files dir, and appFolder is the same location
		// relative to feral_app_support.
		savesFolder.localFolder = new File( externalFilesDir, "feral_app_support/VFS/Local/AppData/ExSaves" );
		savesFolder.driveNode = null;
		// Keyed by the same name as driveFolderName, "Saves".
		manager.driveSources.put( "Saves", savesFolder );

		ConfigFileFilter profileFilter = new ConfigFileFilter();

		manager.wantsSync = true;

		DriveFileInfo profileArchive = new DriveFileInfo( "Profile.zip", null );
		// Unlike the preferences entry, this one sets the flag and supplies both a filter and file
		// info whose name matches the archive name in the Drive path.
		files.add( new ResourceEntry( "feral_drive/Profile.zip", "feral_app_support/VFS/Local/AppData", true, profileFilter, profileArchive ) );
	}
}
