/*
 * Keeps app files in external storage in step with zip backups in internal storage and with a
 * Drive folder named after the package. sync rebuilds activeItems from registeredItems, adds
 * leftovers from each drive source's local folder, zips changed targets into .tmp backups, then
 * uploads or promotes them, and fetches entries whose .etag outlived their file. setSyncMode
 * drives start-up: in drive-only mode verifyItems unzips backups over targets, and on the first
 * call with Drive ready startSync connects folders and looks files up. The static lock guards sync
 * only, while the item lists are shared by all these methods.
 */
package com.belrebex.framework;

import android.content.Context;

import callbacks.SyncContinuation;
import app.drive.DownloadFile;
import app.drive.DriveFolder;
import app.drive.DriveItem;
import app.drive.DriveNode;
import app.drive.DriveService;

import com.belrebex.framework.fragments.DialogCallback;
import com.belrebex.framework.fragments.FeralCommonDialog;
import com.google.android.gms.tasks.Task;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

public final class DriveSyncManager implements DialogCallback
{
	public final FeralGameActivity appActivity;
	public final FeralGameActivity gameActivity;
	/**
	 * Template list copied into activeItems by sync and by the first setSyncMode call.
	 */
	public final ArrayList registeredItems;
	/**
	 * Working list for the current pass; processItem and verifyItems address it by index.
	 */
	public final ArrayList activeItems;
	/**
	 * Entries whose local file is gone but whose .etag remained; sync fetches them from Drive
	 * after the backup pass.
	 */
	public final ArrayList queuedItems;
	/**
	 * Only the values, the drive sources, are used by scanDriveFolders and startSync.
	 */
	public final HashMap driveSources;
	public final String packageName;
	/**
	 * Root folder client; fetchItem, uploadItem and startSync connect first while it is null.
	 */
	public DriveFolder cloudClient;
	public final DriveService driveHelper;
	/**
	 * Set by verifyItems when a stored .etag differs from its backup's zip comment.
	 */
	public boolean needsReload;
	public int syncMode;
	/**
	 * Accumulates across verifyItems passes and is handed to finishDriveSync.
	 */
	public boolean filesUpdated;
	public boolean wantsSync;
	/**
	 * Ensures the start-up Drive sync in setSyncMode runs only once.
	 */
	public boolean initialSyncStarted;
	/**
	 * Once set, verifyItems does nothing.
	 */
	public volatile boolean released;
	public static final Object lock = new Object();
	
	static final int SYNC_ALL = 0;
	static final int SYNC_WITH_DRIVE_ONLY = 1;
	static final int SYNC_WITHOUT_DRIVE = 2;
	
	public DriveSyncManager(FeralGameActivity appActivity, FeralGameActivity gameActivity)
	{
		this.appActivity = appActivity;
		this.gameActivity = gameActivity;
		int initialCapacity = 2;
		this.registeredItems = new ArrayList(initialCapacity);
		this.activeItems = new ArrayList(initialCapacity);
		this.queuedItems = new ArrayList(initialCapacity);
		this.driveSources = new HashMap(initialCapacity);
		this.packageName = appActivity.getPackageName();
		this.cloudClient = null;
		DriveService driveService = new DriveService(appActivity);
		driveService.listener = null;
		this.driveHelper = driveService;
		this.needsReload = false;
		this.syncMode = SYNC_ALL;
		// The internal feral_backup directory is created up front; the mkdirs result is ignored.
		new File(appActivity.getFilesDir(), "feral_backup").mkdirs();
	}
	
	/**
	 * Opens the entry's backup file for overwrite and runs a DownloadFile transfer into it on the
	 * item's service, returning that task.
	 */
	public static WorkTask startWriteTask(DriveSyncManager manager, ResourceEntry entry)
	{
		DriveItem item = entry.driveInfo.driveItem;
		
		Context context = manager.appActivity;
		File saveFile = new File(context.getFilesDir(), entry.backupPath);
		FileOutputStream outputStream;
		try
		{
			// A stale file that can't be deleted, or a parent that can't be created, counts as a
			// failure to open.
			if (saveFile.exists() && (saveFile.delete() == false))
			{
				throw new FileNotFoundException(saveFile.getPath());
			}
			
			File parentDirectory = saveFile.getParentFile();
			if (parentDirectory.exists() == false)
			{
				if (parentDirectory.mkdirs() == false)
				{
					throw new FileNotFoundException();
				}
			}
			outputStream = new FileOutputStream(saveFile, false);
		}
		catch (IOException ex)
		{
			// On failure the activity is finished.
			ex.printStackTrace();
			manager.appActivity.finish();
			outputStream = null;
		}
		
		DownloadFile transfer = new DownloadFile(item, outputStream);
		return item.service.runTask(transfer);
	}
	
	@Override
	public final boolean onDialogComplete(FeralCommonDialog dialog, int button, int resultId, Object[] parameters)
	{
		// Queues the dialog's resultId to an IntDispatchTask on the Drive helper's executor;
		// returning false is the whole synchronous result.
		IntDispatchTask restoreTask = new IntDispatchTask(this, resultId, 1);
		new TaskExecutor(this.driveHelper.executor).submit(restoreTask);
		
		return false;
	}

	public final ResourceEntry addItem(DriveFileInfo driveInfo)
	{
		PackageAsset driveAsset = driveInfo.source;
		// Builds the entry from a feral_drive/<folder>/<name>.zip path and a
		// feral_app_support/<appFolder>/<localName> path and adds it to activeItems.
		ResourceEntry entry = new ResourceEntry("feral_drive/" + driveAsset.driveFolderName + "/" + driveInfo.driveName + ".zip", "feral_app_support/" + driveAsset.appFolder + "/" + driveInfo.localName, false, null, driveInfo);
		this.activeItems.add(entry);
		return entry;
	}

	/**
	 * Plain files in each source's local folder become active entries, and an X.etag whose X is
	 * gone queues X for download and deletes the .etag; e.g. files a and b.etag with no b make a
	 * active and queue b.
	 */
	public final void scanDriveFolders()
	{
		for (PackageAsset driveAsset : (Collection<PackageAsset>)this.driveSources.values())
		{
			String[] existingFiles = driveAsset.localFolder.list();
			if (existingFiles != null)
			{
				for (String fn : existingFiles)
				{
					if (fn.endsWith(".etag") == false)
					{
						if ((new File(driveAsset.localFolder, fn).isDirectory() == false))
						{
							this.addItem(new DriveFileInfo(fn, driveAsset));
						}
					}
					else
					{
						// Drops the five-character .etag suffix.
						String zipName = fn.substring(0, fn.length() - 5);
						if (new File(driveAsset.localFolder, zipName).exists() == false)
						{
							DriveFileInfo driveInfo = new DriveFileInfo(zipName, driveAsset);
							ResourceEntry entry = new ResourceEntry("feral_drive/" + driveAsset.driveFolderName + "/" + zipName + ".zip", "feral_app_support/" + driveAsset.appFolder + "/" + zipName, false, null, driveInfo);
							this.queuedItems.add(entry);
							new File(driveAsset.localFolder, fn).delete();
						}
					}
				}
			}
		}
	}

	/**
	 * Zips a target into a .tmp backup when no backup exists or the target is newer, then uploads
	 * or finalizes the entry.
	 */
	public final void processItem(int index, boolean driveConnected, boolean overwrite)
	{
		ResourceEntry entry = (ResourceEntry)this.activeItems.get(index);
		File rootFile = new File(this.appActivity.getExternalFilesDir(null), entry.targetPath);
		if (rootFile.exists() == false)
		{
			// A missing target, or one with nothing to list, leaves the entry untouched.
			return;
		}
		
		boolean isDirectory = (rootFile.isDirectory());
		String[] files;
		long files_lastModified;
		if (isDirectory)
		{
			files = Utilities.Files.listFilesRecursive(rootFile, entry.fileFilter);
			// For a directory the timestamp is the latest modification found below it.
			files_lastModified = Utilities.Files.getLatestModified(rootFile);
		}
		else
		{
			files = new String[] {rootFile.getAbsolutePath()};
			files_lastModified = rootFile.lastModified();
		}
		
		if ((files == null) || (files.length <= 0))
		{
			return;
		}
		
		String archiveFileName = rootFile.getName();
		File backupFile = new File(this.appActivity.getFilesDir().getPath(), entry.backupPath);
		// Example: a target modified at 2000 against a backup at 1500 is rezipped; against a
		// backup at 3000 it is not.
		boolean doWriteBackup = (backupFile.exists() == false) || (files_lastModified > backupFile.lastModified());
		if (doWriteBackup)
		{
			File tempFile = new File(this.appActivity.getFilesDir().getPath(), entry.backupPath + ".tmp");
			File parentFile = backupFile.getParentFile();
			// Without a usable parent directory no backup is made, so the entry is neither
			// uploaded nor finished.
			if ((parentFile == null) || ((parentFile.exists() == false) && (parentFile.mkdirs() == false)))
			{
				backupFile.getPath();
				return;
			}

			if (tempFile.exists() && (tempFile.delete() == false))
			{
				backupFile.getPath();
			}

			String comment;
			MessageDigest digest;
			try
			{
				// With MD5 available the digest goes to zipFiles and the comment stays null;
				// otherwise a GMT timestamp becomes the zip comment.
				digest = MessageDigest.getInstance("MD5");
				comment = null;
			}
			catch (NoSuchAlgorithmException ex)
			{
				ex.printStackTrace();
				digest = null;
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSS");
				sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
				comment = sdf.format(new Date());
			}
			
			// Directory contents are zipped relative to rootFile, while a single file passes null;
			// a failed zip returns before upload or finish.
			if (Utilities.Files.zipFiles(tempFile, files, (isDirectory ? rootFile : null), comment, digest) == false)
			{
				return;
			}
		}

		// Upload needs Drive, drive info, and either a fresh zip or overwrite; otherwise
		// finishItem promotes any .tmp locally.
		if ((driveConnected) && (entry.driveInfo != null) && (doWriteBackup || overwrite))
		{
			this.uploadItem(entry);
		}
		else
		{
			this.finishItem(entry);
		}
	}

	/**
	 * Rebuilds the lists and runs the backup pass under the static lock; scanDriveFolders runs
	 * only when initDrive succeeds, so without Drive only registered items are processed and
	 * nothing is queued.
	 */
	public final void sync(boolean isCloudBackupEnabled)
	{
		synchronized (lock)
		{
			this.activeItems.clear();
			this.queuedItems.clear();
			this.activeItems.addAll(this.registeredItems);
			boolean driveReady = this.driveHelper.initDrive();
			if (driveReady)
			{
				this.scanDriveFolders();
			}

			for (int i = 0; i < this.activeItems.size(); i++)
			{
				this.processItem(i, driveReady, isCloudBackupEnabled);
			}

			for (ResourceEntry entry : (ArrayList<ResourceEntry>)this.queuedItems)
			{
				this.fetchItem(entry);
			}
		}
	}

	/**
	 * A source without a driveNode has its folder connected first; failing that, a null root
	 * client has the root connected; either way TransferRetryContinuation with mode 1 runs after
	 * the connection.
	 */
	public final void fetchItem(ResourceEntry item)
	{
		Task task = null;
		PackageAsset src = item.driveInfo.source;
		if ((src != null) && (src.driveNode == null))
		{
			task = connectDriveFolder(src.driveFolderName).continueWith(new DriveFolderContinuation(src, 2));
		}
		else if (this.cloudClient == null)
		{
			task = connectDrive();
		}

		if (task != null)
		{
			task.continueWith(new TransferRetryContinuation(this, item, 1));
		}
		else
		{
			DriveFileInfo driveInfo = item.driveInfo;
			src = driveInfo.source;
			// Without a source the root client is searched with an empty folder name.
			DriveNode client = (src != null) ? src.driveNode : this.cloudClient;
			String folderName = (src != null) ? src.driveFolderName : "";
			client.findFile(folderName, driveInfo.driveName).addOnCompleteListener(new FetchLookupListener(this, item));
		}
	}

	/**
	 * Each call creates a new root folder client for packageName and ensures it exists, passing it
	 * to SyncContinuation.
	 */
	public final Task connectDrive()
	{
		DriveNode client = new DriveFolder(this.driveHelper, null, this.packageName);
		return client.ensureFolder().continueWith(new SyncContinuation(this, 12, client, false));
	}

	/**
	 * With no root client the root is connected first and the subfolder is handled in the
	 * continuation; otherwise the subfolder is ensured under the current root directly.
	 */
	public final Task connectDriveFolder(String path)
	{
		DriveFolder cloudClient = this.cloudClient;
		if (cloudClient == null)
		{
			return this.connectDrive().continueWithTask(new SyncContinuation(this, 13, path, false));
		}

		DriveNode folder = new DriveFolder(this.driveHelper, cloudClient, path);
		return folder.ensureFolder().continueWith(new DriveFolderContinuation(folder, 0));
	}

	/**
	 * Promotes a readable .tmp zip to the backup path, replacing the old backup, then writes the
	 * backup's zip comment to a .etag beside the target; e.g. target saves/slot1 gets
	 * saves/slot1.etag.
	 */
	public final void finishItem(ResourceEntry item)
	{
		Context context = this.appActivity;
		File backupFile = new File(context.getFilesDir().getPath(), item.backupPath);
		File saveFile = new File(context.getExternalFilesDir(null), item.targetPath);
		File tempFile = new File(context.getFilesDir().getPath(), item.backupPath + ".tmp");
		if (tempFile.canRead())
		{
			if (backupFile.exists())
			{
				backupFile.delete();
			}
			tempFile.renameTo(backupFile);
		}

		String comment = Utilities.Files.getZipComment(backupFile);
		Utilities.Files.writeString(new File(saveFile.getParentFile(), saveFile.getName() + ".etag"), comment);
	}

	/**
	 * Works in stages: without a root client it only connects the root, with sources lacking a
	 * driveNode it only connects those, and LoaderCompletionListener follows each connect step.
	 * Lookups start only once everything is connected. Returns false only when initDrive fails.
	 */
	public final boolean startSync()
	{
		boolean isSyncStarted;
		if (this.driveHelper.initDrive())
		{
			if (this.cloudClient == null)
			{
				connectDrive().addOnCompleteListener(new LoaderCompletionListener(this, 0));
			}
			else
			{
				ArrayList tasks = new ArrayList();

				for (PackageAsset src : (Collection<PackageAsset>)this.driveSources.values())
				{
					if (src.driveNode == null)
					{
						tasks.add(connectDriveFolder(src.driveFolderName).continueWith(new DriveFolderContinuation(src, 2)));
					}
				}

				if (tasks.size() > 0)
				{
					this.driveHelper.whenAll(tasks).addOnCompleteListener(new LoaderCompletionListener(this, 1));
				}
				else
				{
					tasks = new ArrayList();
					ArrayList downloads = new ArrayList();
					for (ResourceEntry item : (ArrayList<ResourceEntry>)this.activeItems)
					{
						DriveFileInfo driveInfo = item.driveInfo;
						if (driveInfo != null)
						{
							// Entries with drive info are looked up by drive name in the root
							// folder.
							BaseTask task = this.cloudClient.findFile("", driveInfo.driveName);
							task.addOnCompleteListener(new DownloadResultListener(this, item, downloads));
							tasks.add(task);
						}
					}

					for (PackageAsset driveSource : (Collection<PackageAsset>)this.driveSources.values())
					{
						DriveNode driveNode = driveSource.driveNode;
						if (driveNode != null)
						{
							// Each connected source is searched by its folder name with a null
							// file name, and DedupedDownloadListener receives the result.
							BaseTask task = driveNode.findFile(driveSource.driveFolderName, null);
							task.addOnCompleteListener(new DedupedDownloadListener(this, driveSource, downloads));
							tasks.add(task);
						}
					}
					
					// downloads is filled by the lookup listeners and handed on once every lookup has
					// completed, including failed ones.
					this.driveHelper.whenAll(tasks).continueWith(new SyncContinuation(this, 14, downloads, false));
				}
			}
			
			isSyncStarted = true;
		}
		else
		{
			isSyncStarted = false;
		}
		
		return isSyncStarted;
	}

	/**
	 * Records the mode and resets needsReload; any call other than the first with Drive available
	 * reaches finishDriveSync at once with filesUpdated.
	 */
	public final void setSyncMode(int mode)
	{
		boolean isSyncStarted = false;
		this.syncMode = mode;
		this.needsReload = false;
		
		if (syncMode == SYNC_WITH_DRIVE_ONLY)
		{
			// On the first call initialSyncStarted is false, so verifyItems restores only entries
			// without drive info.
			this.verifyItems(this.initialSyncStarted);
		}
		
		if (this.initialSyncStarted == false)
		{
			if (this.driveHelper.initDrive())
			{
				this.initialSyncStarted = true;
				// The start-up sync looks up and restores the registered items, as sync backs them up.
				this.activeItems.addAll(this.registeredItems);
				isSyncStarted = this.startSync();
			}
		}
		
		if (isSyncStarted == false)
		{
			this.gameActivity.finishDriveSync(this.filesUpdated);
		}
	}

	/**
	 * For each selected entry, unzips the backup over its target when the target is missing, is an
	 * empty directory, or the mode is drive-only, then records the zip comment in the target's
	 * .etag. In SYNC_ALL it instead compares the stored .etag with the backup's comment and flags
	 * a reload on mismatch.
	 */
	public final void verifyItems(boolean reloadOnly)
	{
		if ((this.released) == false)
		{
			this.needsReload = false;
			for (int i = 0; i < this.activeItems.size(); i++)
			{
				ResourceEntry item = (ResourceEntry)this.activeItems.get(i);
				// reloadOnly selects every entry; otherwise only local ones without drive info are
				// checked.
				boolean testVerifyItem = reloadOnly || (item.driveInfo == null);
				if (testVerifyItem)
				{
					boolean updated = this.filesUpdated;
					ArrayList activeItems = this.activeItems;
					Context context = this.appActivity;
					File tempFile = new File(context.getFilesDir(), item.backupPath + ".tmp");
					if (tempFile.exists())
					{
						tempFile.delete();
					}

					String storedEtag = null;
					boolean isOutputDirectory_updated;
					File saveFile = new File(context.getExternalFilesDir(null), item.targetPath);
					boolean exists = saveFile.isDirectory();

					// A directory where the entry expects a file is deleted.
					if ((exists) && (item.isDirectory == false))
					{
						saveFile.delete();
					}

					File backupFile = new File(context.getFilesDir(), item.backupPath);
					if (backupFile.exists())
					{
						File outputDirectory;
						if (item.isDirectory)
						{
							outputDirectory = saveFile;
						}
						else
						{
							outputDirectory = saveFile.getParentFile();
						}
						
						boolean outputExists = (saveFile.exists());
						if ((outputDirectory != null) && ((outputDirectory.exists() || (outputDirectory.mkdirs()))))
						{
							// A copy is needed when the target is missing or is an empty
							// directory.
							boolean itemNeedsCopy = outputExists == false;
							isOutputDirectory_updated = true;
							if ((outputExists) && (saveFile.isDirectory()))
							{
								String[] files = saveFile.list();
								if ((files == null) || (files.length == 0))
								{
									itemNeedsCopy = true;
								}
							}

							String comment = Utilities.Files.getZipComment(backupFile);
							File etagFile = new File(saveFile.getParentFile(), saveFile.getName() + ".etag");
							
							if (itemNeedsCopy == false)
							{
								switch (this.syncMode)
								{
									case SYNC_ALL:
									{
										if (etagFile.exists())
										{
											storedEtag = Utilities.Files.readFileToString(etagFile);
										}

										// An empty comment discards the backup rather than
										// comparing; a stored abc against comment abd, or a
										// missing .etag, sets needsReload.
										if (comment.compareTo("") == 0)
										{
											backupFile.delete();
										}
										else if ((storedEtag == null) || (storedEtag.compareTo(comment) != 0))
										{
											activeItems.set(i, item);
											this.needsReload = true;
										}
									}
									break;
									
									case SYNC_WITH_DRIVE_ONLY:
									{
										// Drive-only mode always replaces an existing target with
										// the backup's contents.
										Utilities.Files.deleteRecursively(saveFile);
										itemNeedsCopy = true;
									}
									break;
									
									default:
									break;
								}
							}
							
							if (itemNeedsCopy)
							{
								saveFile.getName();
								activeItems.set(i, item);
								boolean doUnzip;
								
								File parentDirectory = outputDirectory;
								if ((parentDirectory.exists() == false) && (parentDirectory.mkdirs() == false))
								{
									doUnzip = false;
								}
								else
								{
									backupFile.getAbsolutePath();
									doUnzip = false;
									try
									{
										FileInputStream inputStream = new FileInputStream(backupFile);
										// The backup unzips into the target directory, or into its
										// parent for a single file; the .etag is written only
										// after a successful unzip.
										doUnzip = Utilities.Files.unzipStream(inputStream, parentDirectory);
										inputStream.close();
									}
									catch (IOException ex)
									{
										ex.printStackTrace();
									}
								}
								
								if (doUnzip)
								{
									Utilities.Files.writeString(etagFile, comment);
								}
							}
						}
						else
						{
							saveFile.getAbsolutePath();
							isOutputDirectory_updated = false;
						}
					}
					else
					{
						isOutputDirectory_updated = false;
					}
					
					// filesUpdated is only ever ORed, here with whether this entry's output
					// location was available.
					this.filesUpdated = updated | isOutputDirectory_updated;
				}
			}
			
			// On a mismatch, a reload pass over all entries runs once the activity resumes; on the
			// start-up pass the mode switches to SYNC_WITHOUT_DRIVE, which re-enters setSyncMode.
			if (this.needsReload)
			{
				if (reloadOnly)
				{
					this.appActivity.runWhenResumed(new ResumeSyncRunnable(this));
				}
				else
				{
					this.setSyncMode(SYNC_WITHOUT_DRIVE);
				}
			}
		}
	}
	
	/**
	 * Only a readable .tmp zip is uploaded; connection runs in the same order as fetchItem, with
	 * TransferRetryContinuation mode 0, and a direct lookup hands its result to
	 * UploadLookupListener together with the folder and its path.
	 */
	public final void uploadItem(ResourceEntry entry)
	{
		boolean doUpload = new File(appActivity.getFilesDir(), entry.backupPath + ".tmp").canRead();
		
		if (doUpload)
		{
			Task task = null;
			PackageAsset driveSource = entry.driveInfo.source;
			if ((driveSource != null) && (driveSource.driveNode == null))
			{
				task = connectDriveFolder(driveSource.driveFolderName).continueWith(new DriveFolderContinuation(driveSource, 2));
			}
			else if (this.cloudClient == null)
			{
				task = connectDrive();
			}
			
			if (task != null)
			{
				task.continueWith(new TransferRetryContinuation(this, entry, 0));
			}
			else
			{
				DriveFileInfo driveInfo = entry.driveInfo;
				driveSource = driveInfo.source;
				DriveNode startFolder = (driveSource != null) ? driveSource.driveNode : this.cloudClient;
				String startFolderPath = (driveSource != null) ? driveSource.driveFolderName : "";
				startFolder.findFile(startFolderPath, driveInfo.driveName).addOnCompleteListener(new UploadLookupListener(this, entry, startFolder, startFolderPath));
			}
		}
	}
}
