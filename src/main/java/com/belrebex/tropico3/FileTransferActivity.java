/*
 * Runs without a screen to carry out one step of a profile-transfer exchange driven by ACTION_SYNC
 * intents, then finishes at once. The step is picked by the integer in EXTRA_INTENT, and the
 * transfer name comes from EXTRA_TEXT. The caller's package is checked before an incoming profile
 * URI is accepted or the local profile is zipped and shared back. The result is RESULT_CANCELED
 * with no data unless a branch succeeds.
 */
package com.belrebex.tropico3;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import app.config.LegacyFrameworkBase;

import com.belrebex.framework.FileShareProvider;
import com.belrebex.framework.PathPrefixFilter;
import com.belrebex.framework.PendingTransferHandler;
import com.belrebex.framework.Utilities;

import java.io.File;
import java.util.Arrays;

public class FileTransferActivity extends Activity
{
	@Override
	public final void onCreate( Bundle instance )
	{
		// Passes null instead of the saved state, so nothing from an earlier instance is restored.
		super.onCreate( null );

		PendingTransferHandler pendingTransferHandler = new LegacyFrameworkBase();

		// The handler works through this field, so it has to point at this activity before any
		// handler call below.
		pendingTransferHandler.activity = this;

		Intent inboundData = getIntent();

		// A missing extra gives 0, which falls to the default branch and leaves the result
		// cancelled.
		final int transferType = inboundData.getIntExtra( Intent.EXTRA_INTENT, 0 );
		final String transferName = inboundData.getStringExtra( Intent.EXTRA_TEXT );
		// This is null unless the activity was started for a result, and null never matches an
		// expected referrer, so cases 1 and 2 then cancel.
		final String referrer = getCallingPackage();

		int resultCode = RESULT_CANCELED;
		Intent outboundData = null;

		// Any other action, or a null or empty name, skips every branch and reports
		// RESULT_CANCELED.
		if( Intent.ACTION_SYNC.equals( inboundData.getAction() )
			&& transferName != null && !transferName.isEmpty() )
		{
			switch( transferType )
			{
			case 1:
			{
				// Incoming profile offered by the demo app.
				final Uri uri = inboundData.getData();
				String.valueOf( uri );

				final String[] expectedReferrers = { "com.belrebex.tropico3demo" };

				// The checks short-circuit in order, so receiveProfileTransfer runs only for the
				// demo package with a content-scheme URI.
				if( Arrays.asList( expectedReferrers ).contains( referrer ) &&
					ContentResolver.SCHEME_CONTENT.equals( inboundData.getScheme() ) &&
					pendingTransferHandler.receiveProfileTransfer( transferName, uri ) )
				{
					// The reply carries type 3, the value that case 3 answers with plain
					// RESULT_OK.
					outboundData = new Intent( Intent.ACTION_SYNC );
					outboundData.putExtra( Intent.EXTRA_INTENT, 3 );
					outboundData.setData( uri );

					Activity activity = pendingTransferHandler.activity;
					// apply() writes the name asynchronously, so this call does not block the
					// activity.
					PreferenceManager.getDefaultSharedPreferences( activity.getBaseContext() )
							.edit()
							.putString( "PendingProfileTransfer", transferName )
							.apply();

					final Intent intent = activity.getPackageManager().getLaunchIntentForPackage( activity.getPackageName() );
					// CLEAR_TOP removes the activities above the app's launch activity when it is
					// restarted.
					intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
					activity.startActivity( intent );

					resultCode = RESULT_OK;
				}
				break;
			}
			case 2:
			{
				// Request to package the local profile and share it back.
				final String[] expectedReferrers = { "com.belrebex.tropico3" };

				if( Arrays.asList( expectedReferrers ).contains( referrer ) )
				{
					Uri outboundUri = null;

					// Only the name "profile" is handled; any other name leaves outboundUri null,
					// and the result is cancelled.
					if( transferName.equals( "profile" ) )
					{
						final String base = "feral_app_support";

						// These prefixes are relative to the parent of feral_app_support, which is
						// why rootDirectory is taken one level up below.
						final String[] content = new String[] { base + "/VFS", base + "/preferences" };

						File supportDirectory = pendingTransferHandler.activity.getExternalFilesDir( base );
						String rootDirectory = supportDirectory.getParentFile().getAbsolutePath();

						String[] list = Utilities.Files.listFilesRecursive( supportDirectory, new PathPrefixFilter( content, rootDirectory ) );

						// A null or empty listing creates no archive, so nothing is shared.
						if( list != null && list.length > 0 )
						{
							File sharingDir = FileShareProvider.getCacheDirectory( pendingTransferHandler.activity, 2 );
							File outFile = new File( sharingDir, "profile.zip" );

							if( Utilities.Files.zipFiles( outFile, list, supportDirectory, null, null ) )
							{
								outboundUri = FileShareProvider.getShareUri( pendingTransferHandler.activity, outFile );
							}
						}
					}

					if( outboundUri != null )
					{
						// The reply has the same shape case 1 expects: type 1, the name in
						// EXTRA_TEXT, and the URI as data, with read access granted to the
						// receiver.
						outboundData = new Intent( Intent.ACTION_SYNC, outboundUri );
						outboundData.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION );
						outboundData.putExtra( Intent.EXTRA_INTENT, 1 );
						outboundData.putExtra( Intent.EXTRA_TEXT, transferName );

						resultCode = RESULT_OK;
					}
				}
				break;
			}
			case 3:
			{
				// Acknowledgement branch: it does no referrer check and returns OK with no data.
				resultCode = RESULT_OK;
				break;
			}
			default:
				break;
			}
		}

		setResult( resultCode, outboundData );
		finish();
	}
}
