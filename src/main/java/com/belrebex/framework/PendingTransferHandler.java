/*
 * Copies a received profile into one fixed file and remembers its name in the default shared
 * preferences. applyPendingTransfer later unpacks that file and clears the name. The file and the
 * preference together are the pending state. Because there is only one slot, receiving again
 * before applying replaces the earlier profile.
 */
package com.belrebex.framework;

import android.app.Activity;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Moves a profile between the demo and the full game. A received profile is copied into the app's
 * files folder and its name kept in the PendingProfileTransfer preference until
 * applyPendingTransfer unpacks it into feral_app_support. It is the handler registered for
 * request 1005 in dialogHandlers.
 */
public class PendingTransferHandler implements Marker
{
	public static final String PENDING_KEY = "PendingProfileTransfer";
	public static final String RECEIVED_FILE = "PendingProfileTransfer.zip";

	public Activity activity;
	public FeralGameActivity mainActivity;
	// Set once a transfer returned through request 1005 has been applied.
	public boolean ready;
	// Transfers started and not yet returned; afterTransfer runs when the last one returns.
	public int busyCount;
	public Runnable afterTransfer;

	public final SharedPreferences getPreferences()
	{
		return PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext());
	}

	public final File getReceivedFile()
	{
		return new File(activity.getFilesDir(), RECEIVED_FILE);
	}

	/**
	 * Copies the profile offered at uri into the app's files folder and records its name as the
	 * pending transfer. Returns false, recording nothing, when the content cannot be read or is
	 * empty.
	 */
	public boolean receiveProfileTransfer(String name, Uri uri)
	{
		File received = getReceivedFile();
		long total = 0;

		try (InputStream input = activity.getContentResolver().openInputStream(uri))
		{
			// A null stream leaves total at 0, so the call returns false.
			if (input != null)
			{
				// With append false, each receive overwrites the file left by an earlier one.
				try (FileOutputStream output = new FileOutputStream(received, false))
				{
					byte[] buffer = new byte[8192];
					int count;

					// read returns -1 at the end of the stream, which ends the copy.
					while ((count = input.read(buffer)) > 0)
					{
						output.write(buffer, 0, count);
						total += count;
					}
				}
			}
		}
		catch (IOException | SecurityException e)
		{
			e.printStackTrace();
			// Any failure while opening or copying resets total to 0, so a partly written file is
			// deleted below.
			total = 0;
		}

		if (total == 0)
		{
			received.delete();

			return false;
		}

		// apply writes the preference asynchronously. The new name replaces any earlier pending
		// name.
		getPreferences().edit().putString(PENDING_KEY, name).apply();

		return true;
	}

	/**
	 * Unpacks a received profile over feral_app_support, then deletes it and clears the pending
	 * name, so it is applied once.
	 */
	public void applyPendingTransfer()
	{
		SharedPreferences preferences = getPreferences();
		// With no pending name nothing happens, even if a received file is on disk.
		String name = preferences.getString(PENDING_KEY, null);

		if (name == null)
			return;

		File received = getReceivedFile();

		// A missing file still clears the name below, so a lost file is not looked for again.
		if (received.isFile())
		{
			try (FileInputStream input = new FileInputStream(received))
			{
				Utilities.Files.unzipStream(input, activity.getExternalFilesDir("feral_app_support"));
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}

			// The file is deleted after a failed unzip too, so a broken profile is not retried on
			// every call. Files already unpacked from it stay in place.
			received.delete();
		}

		preferences.edit().remove(PENDING_KEY).apply();
	}
}
