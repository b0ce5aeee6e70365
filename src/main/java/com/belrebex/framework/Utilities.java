/*
 * Provides a tagged value type and static file helpers for mirroring, copying, deleting, listing,
 * reading, writing and zipping. syncDirectory drives copyFile and deleteRecursively to make a
 * target tree match a source tree. zipFiles can feed every input through one MessageDigest and
 * store the hex digest as the archive comment, which getZipComment reads back. VariantData keeps a
 * type code in mType, and its accessors read only the field that matches it. Most helpers report
 * failure through a false or null return after printing the stack trace rather than by throwing.
 */
package com.belrebex.framework;

import androidx.annotation.Keep;

import com.google.android.gms.common.annotation.KeepName;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

@KeepName
public abstract class Utilities
{
	// Shared
	public static int sharedCounter = 0;

	// Pre-compiled patterns
	public static final Pattern integerPattern = Pattern.compile("^-?[0-9]+$");

	/**
	 * mType selects which of mInt, mFloat, mString or mBinary holds the value; the other fields
	 * keep their defaults and are ignored by the getters.
	 */
	@Keep
	public static class VariantData
	{
		@KeepName public int      mType   = TYPE_UNKNOWN;
		@KeepName public int      mInt    = 0;
		@KeepName public double   mFloat  = 0.0f;
		@KeepName public String   mString = null;
		@Keep @KeepName
		public byte[]   mBinary = null;

		public static final int TYPE_UNKNOWN  = -1;
		public static final int TYPE_INTEGER  =  0;
		public static final int TYPE_FLOAT    =  1;
		public static final int TYPE_STRING   =  2;
		public static final int TYPE_BINARY   =  3;

		// ============================================================================================

		public VariantData(int type)
		{
			mType = type;
		}

		/**
		 * Compares against a plain Java value rather than another VariantData, picking the
		 * comparison from mType.
		 */
		@Override
		public boolean equals(Object obj)
		{
			if (obj == null)
				return false;

			switch (mType)
			{
				case TYPE_INTEGER:
					// An integer variant matches a Boolean by truthiness, so mInt 5 equals true
					// and 0 equals false; any other argument is unboxed as an Integer.
					if (obj instanceof Boolean)
						return ((Boolean) obj) == (mInt != 0);
					else
						return mInt == (Integer) obj;
				case TYPE_FLOAT:
					// The Float is widened to double before the exact comparison, so 0.1f matches
					// only when mFloat holds the widened float, not the double 0.1.
					return mFloat == (Float) obj;
				case TYPE_STRING:
					// Uses the argument's text, so the Integer 7 equals a string variant holding
					// "7".
					return obj.toString().equals(mString);
				case TYPE_BINARY:
					return obj instanceof byte[] && Arrays.equals((byte[]) obj, mBinary);
				// An unknown variant counts as blank and equals anything whose text is "0", empty
				// or "false".
				case TYPE_UNKNOWN:
					return obj.toString().equals("0") || obj.toString().equals("") ||
							obj.toString().equals("false");
			}

			return false;
		}

		/**
		 * Numbers get a type suffix, e.g. mInt 3 prints "3 (I)"; a string variant returns mString
		 * itself, which is null if never set.
		 */
		@Override
		public String toString()
		{
			switch (mType)
			{
			case TYPE_INTEGER:
				return "" + mInt + " (I)";
			case TYPE_FLOAT:
				return "" + mFloat + " (F)";
			case TYPE_STRING:
				return mString;
			case TYPE_BINARY:
				return "<binary>";
			case TYPE_UNKNOWN:
				return "<invalid>";
			}

			// Reached only for type codes outside the five constants.
			return "<unknown>";
		}

		public boolean isValid()
		{
			return mType != TYPE_UNKNOWN;
		}

		/**
		 * Math.round rounds halves upward, so 2.5 gives 3 and -2.5 gives -2; string and binary
		 * variants give 0.
		 */
		public int getInteger()
		{
			switch (mType)
			{
			case TYPE_INTEGER:
				return mInt;
			case TYPE_FLOAT:
				return (int) Math.round(mFloat);
			}
			return 0;
		}

		/**
		 * Non-zero numbers are true; string and binary variants are false even when the text is
		 * "true".
		 */
		public boolean getBoolean()
		{
			switch (mType)
			{
			case TYPE_INTEGER:
				return mInt != 0;
			case TYPE_FLOAT:
				return mFloat != 0.0f;
			default:
				return false;
			}
		}

		/**
		 * Unlike getInteger, this parses string variants, so "1.5" gives 1.5 and non-numeric text
		 * throws NumberFormatException; parsing goes through float, so "0.1" yields the
		 * float-rounded value widened to double.
		 */
		public double getFloat()
		{
			switch (mType)
			{
			case TYPE_INTEGER:
				return mInt;
			case TYPE_FLOAT:
				return mFloat;
			case TYPE_STRING:
				return Float.parseFloat(mString);
			}
			return 0.0;
		}

		/**
		 * Returns null rather than converting when the type does not match.
		 */
		public String getString()
		{
			if (mType == TYPE_STRING)
				return mString;
			return null;
		}

		public byte[] getBinary()
		{
			// Hands back the stored array itself, so changes made by the caller show through in
			// this variant.
			if (mType == TYPE_BINARY)
				return mBinary;
			return null;
		}
	}

	// A collection of convenient methods, mostly for files.
	public static final class Files
	{
		// ============================================================================================
		// Folder synchronisation: mirrors the source into the target, removing leftover entries.
		//
		public static void syncDirectory(File source, File target)
		{
			// A source folder is mirrored entry by entry; a source file falls through to the
			// single copy at the end.
			if (source.isDirectory())
			{
				// Holds the target's current names; each name also found in the source is struck
				// off, so only leftovers are deleted afterwards.
				LinkedList<String> existing = new LinkedList<>();

				// A file occupying the target path is deleted first, because mkdirs cannot create
				// a folder over it.
				if (target.isDirectory())
				{
					// Add all the existing files, except those that match source folders.
					String[] targetFiles = target.list();

					if (targetFiles != null)
						existing.addAll(Arrays.asList(targetFiles));
				}
				else
				{
					// Create a folder. Replacing targets that aren't folders.
					if (target.exists() && !target.delete())
						target.getAbsolutePath();
					if (!target.mkdirs())
						target.getAbsolutePath();
				}

				String[] sourceFiles = source.list();

				if (sourceFiles != null)
				{
					for (String filename : sourceFiles)
					{
						File fileSource = new File(source, filename);
						File fileTarget = new File(target, filename);

						// Subfolders recurse, so the whole tree is mirrored depth first.
						if (fileSource.isDirectory())
						{
							syncDirectory(fileSource, fileTarget);
						}
						else // Regular file
						{
							// A folder standing where a source file goes is removed, since
							// FileOutputStream cannot open a directory as a file.
							if (fileTarget.isDirectory())
								deleteRecursively(fileTarget);

							copyFile(fileSource, fileTarget);
						}

						// Matched this file, remove it.
						existing.remove(filename);
					}
				}

				// Remove the existing leftover files/folders
				for (String filename : existing)
					deleteRecursively(new File(target, filename));
			}
			else
			{
				// The source is a file or is missing; a missing source only makes copyFile return
				// false without throwing.
				if (target.isDirectory())
					deleteRecursively(target);

				copyFile(source, target);
			}
		}

		// ============================================================================================
		// copyFile()
		// ============================================================================================
		public static boolean copyFile(File source, File target)
		{
			// Stays false unless opening, transferring and closing all finish without an
			// IOException.
			boolean success = false;

			// Opening the target creates or truncates it; a missing parent folder or an unreadable
			// source ends in the catch and returns false.
			try (FileInputStream fis = new FileInputStream(source);
				 FileOutputStream fos = new FileOutputStream(target))
			{
				FileChannel inChannel = fis.getChannel();
				FileChannel outChannel = fos.getChannel();

				inChannel.transferTo(0, inChannel.size(), outChannel);

				// The explicit closes run before success is set, so an error while closing also
				// reports false; the later automatic close does nothing further.
				fis.close();
				fos.close();

				success = true;
			}
			catch (IOException e)
			{
				source.getAbsolutePath();
				target.getAbsolutePath();

				e.printStackTrace();
			}

			return success;
		}

		// ============================================================================================
		// createTempFilePruned()
		// ============================================================================================
		public static File createTempFilePruned(String prefix, String suffix, File directory) throws IOException
		{
			// Before creating the new temp file, deletes older files with the same prefix and
			// suffix, keeping two of them.
			String[] dirKids = directory.list();

			// Clean up any leftover junk
			if (dirKids != null)
			{
				ArrayList<File> matches = new ArrayList<>(dirKids.length);

				for (String kid : dirKids)
				{
					if (kid.startsWith(prefix) && kid.endsWith(suffix))
						matches.add(new File(directory, kid));
				}

				// The two matches left at the end of this order are the ones kept.
				Collections.sort(matches, new LastModifiedComparator());

				// With five matches the loop deletes positions 0 to 2 and keeps 3 and 4; with two
				// or fewer, size() - 2 is at most 0 and nothing is deleted.
				for (int pos = 0; pos < (matches.size() - 2); ++pos) // Leave the last two matches.
				{
					File unwanted = matches.get(pos);

					if (!unwanted.delete())
					{
						unwanted.getName();
						directory.getAbsolutePath();
					}
				}
			}

			// Created after pruning, so at most three matching files remain when every deletion
			// succeeds.
			return File.createTempFile(prefix, suffix, directory);
		}

		// ============================================================================================
		// deleteRecursively()
		// ============================================================================================
		public static void deleteRecursively(File current)
		{
			// Empties a folder before deleting it, because File.delete fails on a non-empty
			// directory.
			if (current.isDirectory())
			{
				// list() gives null on an I/O error; the final delete is still attempted.
				String[] kids = current.list();

				if (kids != null)
				{
					for (String kid : kids)
					{
						File old = new File(current, kid);
						if (old.isDirectory())
							deleteRecursively(old);
						else
						{
							if (!old.delete())
								old.getAbsolutePath();
						}
					}
				}
			}

			// Runs for files and folders alike; a plain file comes straight here.
			if (!current.delete())
				current.getAbsolutePath();
		}


	// ============================================================================================
	// Recursively find the latest modification time of the files in a folder.
	public static long getLatestModified(File folder)
	{
		// Starts at 0, which is also the result for a non-folder or a folder that cannot be
		// listed.
		long highest = 0;

		if (folder.isDirectory())
		{
			File[] files = folder.listFiles();

			if (files != null)
			{
				// An empty folder reports its own time, but a non-empty one reports only its
				// contents: folder A modified at 200 holding file f modified at 100 yields 100.
				if (files.length == 0)
				{
					highest = folder.lastModified();
				}
				else
				{
					for (File f : files)
					{
						long dt;

						if (f.isDirectory())
							dt = getLatestModified(f);
						else
							dt = f.lastModified();

						if (dt > highest)
							highest = dt;
					}
				}
			}
		}
		else
		{
			folder.getAbsolutePath();
		}

		return highest;
	}

	// ============================================================================================
	// listFilesRecursive()
	// ============================================================================================
	public static String[] listFilesRecursive(File directory, FileFilter fileFilter)
	{
		// Collects file paths relative to directory, joined with "/".
		ArrayList<String> result = new ArrayList<>();

		// Relative path names (from root) which still need to be expanded
		String[] kids = directory.list();
		if (kids != null)
		{
			// The queue holds relative paths and folders append their children to the back, so
			// each depth is reported before the next.
			ArrayDeque<String> queue = new ArrayDeque<>(Arrays.asList(kids));

			// Breadth-first scan
			while (!queue.isEmpty())
			{
				String next = queue.remove();
				File nextKid = new File(directory, next);

				// Skipping a folder here also skips everything beneath it, so the filter must
				// accept folders for the scan to descend into them.
				if (nextKid.isHidden() || (fileFilter != null && !fileFilter.accept(nextKid)))
					continue;

				if (nextKid.isDirectory())
				{
					String[] nextKids = nextKid.list();
					if (nextKids != null)
					{
						for (String kid : nextKids)
						{
							// Children are queued as "parent/child", e.g. "a/b.txt", and resolved
							// against the root on a later pass.
							queue.add(next + "/" + kid);
						}
					}
				}
				else
				{
					result.add("" + next);
				}
			}
		}

		// Returns null rather than an empty array when nothing matched or directory could not be
		// listed.
		return result.size() > 0 ? result.toArray(new String[0]) : null;
	}

		public static String readFileToString(File file)
		{
			// Remains null if opening or reading throws an IOException.
			String outString = null;
			try (FileInputStream inputStream = new FileInputStream(file))
			{
				// The buffer is sized from file.length(), so the whole file is held in memory at
				// once.
				byte[] b = new byte[(int) file.length()];
				int bytesRead = inputStream.read(b);
				// Bytes are decoded with the platform default charset.
				outString = new String(b, 0, bytesRead);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
			}
			return outString;
		}

		public static boolean unzipStream(InputStream inputStream, File destination)
		{
			// Becomes true only after every entry has been extracted without an IOException.
			boolean ok = false;

			try
			{
				BufferedInputStream bis = new BufferedInputStream(inputStream);
				ZipInputStream zis = new ZipInputStream(bis);

				// Canonical paths resolve ".." and symbolic links, so the containment check below
				// compares real locations.
				String canonicalPath = destination.getCanonicalPath();
				// Entries must resolve inside the destination folder, not into a sibling sharing its prefix.
				String canonicalPrefix = canonicalPath.endsWith(File.separator) ? canonicalPath : canonicalPath + File.separator;
				byte[] buffer = new byte[1024];

				try
				{
					ZipEntry ze;

					while ((ze = zis.getNextEntry()) != null)
					{
						// Create the output file.
						File output = new File(destination, ze.getName());

						String outputPath = output.getCanonicalPath();
						// An entry such as "../x" resolves outside the destination and aborts the
						// whole extraction; entries already written stay on disk.
						if (!outputPath.equals(canonicalPath) && !outputPath.startsWith(canonicalPrefix))
							throw new IOException("Invalid zip file path");

						if (ze.isDirectory())
						{
							// Found a folder. Make the folder, keep iterating.
							if (!output.mkdirs())
								ze.getName();
						}
						else
						{
							// Found a file.

							// Create any parent folders.
							File parentFolder = output.getParentFile();
							// Parents are created because a zip may list a file before its folder
							// entry, or without one.
							if (parentFolder != null && !parentFolder.exists())
							{
								if (!parentFolder.mkdirs())
									ze.getName();
							}

							// Remove the existing file if it's still there
							if (output.exists() && !output.delete())
								output.getPath();

							// Create our output stream
							long fileSize = ze.getSize();
							ze.getName();
							Math.ceil((double) fileSize / 1024.0);
							try (FileOutputStream fos = new FileOutputStream(output))
							{
								int numBytesRead;
								// ZipInputStream returns -1 at the end of the current entry, so
								// this loop copies exactly one entry.
								while ((numBytesRead = zis.read(buffer)) > 0)
									fos.write(buffer, 0, numBytesRead);

								fos.close();
							}

							zis.closeEntry();

							// Set after the output stream is closed, since writing would otherwise
							// replace the timestamp with the current time.
							output.setLastModified(ze.getTime());
						}
					}
					ok = true;
				}
				catch (IOException ioe)
				{
					ioe.printStackTrace();
				}
				finally
				{
					// Closing zis also closes bis and the caller's inputStream, so the caller
					// cannot reuse that stream afterwards.
					zis.close();
				}

				bis.close();
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
			}

			return ok;
		}

		@SuppressWarnings("unused")
		public static void writeString(File file, String value)
		{
			// Overwrites file with value encoded in the platform default charset; errors are only
			// printed.
			try (java.io.FileOutputStream fos = new java.io.FileOutputStream(file))
			{
				fos.write(value.getBytes());
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
			}
		}

		public static String getZipComment(File zipfile)
		{
			// Returned when the zip cannot be opened; ZipFile.getComment gives null for an archive
			// without a comment.
			String result = "";

			zipfile.getAbsolutePath();

			try (ZipFile zf = new ZipFile(zipfile))
			{
				result = zf.getComment();
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
			}

			return result;
		}

		@SuppressWarnings("JniMissingFunction")
		@Keep
		public static boolean zipFiles(File zipFile, String[] inputFiles, File pathPrefix, String unparsedComment, MessageDigest messageDigest)
		{
			// Starts as a failure and is cleared only after every input has been processed.
			boolean failed = true;

			// An empty input list writes nothing and returns false.
			if (inputFiles.length > 0)
			{
				zipFile.getAbsolutePath();

				// Get the zip file stream
				try (FileOutputStream fos = new FileOutputStream(zipFile))
				{
					BufferedOutputStream bos = new BufferedOutputStream(fos);
					ZipOutputStream zipstream = new ZipOutputStream(bos);
					InputStream fi = null;

					try
					{
						byte[] data = new byte[1024];

						for (String path : inputFiles)
						{
							// Need the full path and filename
							File file;
							String name;

							// With pathPrefix the entry name keeps the relative path, e.g.
							// "logs/a.txt"; without it only the base name is kept, so a second
							// a.txt from another folder hits a duplicate-entry ZipException and is
							// skipped.
							if (pathPrefix != null)
							{
								file = new File(pathPrefix, path);
								name = path;
							}
							else
							{
								file = new File(path);
								name = file.getName();
							}

							// Unreadable or missing inputs are left out and do not count as a
							// failure.
							if (!file.canRead())
								continue;

							double fileSize = file.length() / 1024.0;
							fileSize = Math.ceil(fileSize);

							try
							{
								ZipEntry entry = new ZipEntry(name);
								entry.setTime(file.lastModified());
								zipstream.putNextEntry(entry);

								fi = new FileInputStream(file);
								// Every zipped byte passes through one shared digest, so the hash
								// covers all inputs concatenated in list order.
								if (messageDigest != null)
									fi = new DigestInputStream(fi, messageDigest);

								int cnt;

								while ((cnt = fi.read(data)) > 0)
								{
									zipstream.write(data, 0, cnt);
								}

								fi.close();

								zipstream.closeEntry();
							}
							catch (ZipException zze)
							{
								// Don't crash, just skip file.
								zze.toString();
							}
							finally
							{
								if (fi != null)
									fi.close();
							}
						}

						failed = false;
					}
					catch (IOException ioe)
					{
						ioe.printStackTrace();
					}
					finally
					{
						// Finalize and close files.
						if (messageDigest != null)
						{
							// digest() also resets messageDigest, so the same instance starts
							// fresh for its next use.
							byte[] digest = messageDigest.digest();
							StringBuilder sb = new StringBuilder(2 * digest.length);

							for (byte b : digest)
							{
								// Each byte becomes two hex digits, e.g. byte -1 gives "ff" and 10
								// gives "0a".
								sb.append(String.format("%02x", b));
							}

							String comment = sb.toString().toLowerCase();

							// A non-empty caller comment goes after three newlines, giving
							// "<hex>\n\n\n<text>" to getZipComment.
							if (unparsedComment != null)
							{
								if (!unparsedComment.isEmpty())
									comment += "\n\n\n" + unparsedComment;
							}

							// Set even when an IOException cut the loop short; it is written out
							// when zipstream closes.
							zipstream.setComment(comment);
						}
						else
						{
							if (unparsedComment != null)
							{
								if (!unparsedComment.isEmpty())
									zipstream.setComment(unparsedComment);
							}
						}

						zipstream.close();
						bos.close();
					}

					if (!failed)
					{
						double size = zipFile.length() / 1024.0;
						Math.ceil(size);
					}
				}
				catch (IOException ioe)
				{
					// Closing writes the zip's directory; a failure there leaves it unusable.
					failed = true;
					ioe.printStackTrace();
				}
			}

			return !failed;
		}
	}
}
