/*
 * Base for the media-store category views: listings query the Android media store through the
 * app's content resolver and turn rows into SFile objects, while writes fall back to the
 * FallbackFileSystem parent. readCursor is the shared row-to-file step that listByType and
 * listBucketFiles feed, and listBuckets groups rows into folder entries labelled by
 * formatFolderSize. Subclasses call resetToDirectory in their constructors, because the root
 * recorded there is what deleteItem refuses to remove and what it reports in delete events.
 * Creating directories or files is not supported.
 */
package com.cv.filemanager.filemanager.media;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore.Files;
import android.text.TextUtils;
import android.text.format.Formatter;

import com.cv.filemanager.R;
import com.cv.filemanager.smb.FileCategoryLoader;
import com.cv.filemanager.database.MSFile;
import com.cv.filemanager.database.SFile;
import com.cv.filemanager.database.UniqueStorageDevice;
import com.cv.filemanager.filemanager.AbstractFileSystem;
import com.cv.filemanager.filemanager.ResourceUtils;
import com.cv.filemanager.filemanager.SFMException;
import com.cv.filemanager.filemanager.folder.LocalFileSystem;
import com.cv.filemanager.filemanager.fallback.FallbackFileSystem;
import com.cv.filemanager.operation.CopyIntentService;
import com.cv.filemanager.operation.DeleteIntentService;
import com.cv.filemanager.operation.ProgressListener;
import com.cv.filemanager.utils.FileManagerUtils;
import com.cv.filemanager.utils.SFMApp;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.InputStream;
import java.text.NumberFormat;
import java.util.ArrayList;

public class MediaStoreDevice extends FallbackFileSystem {

	private SFile rootFile;
	/**
	 * Projection for every query handed to readCursor, which reads exactly these three columns by
	 * name.
	 */
	String[] QUERY_COLUMNS = { Files.FileColumns.DATA,
			Files.FileColumns.SIZE, Files.FileColumns.DATE_MODIFIED, };

	/**
	 * Maps a category code to the content URI queried for it.
	 */
	FileCategoryLoader uriProvider = new FileCategoryLoader(SFMApp.getAppContext());

	public MediaStoreDevice(UniqueStorageDevice storageDevice) {
		super(storageDevice);
	}

	/**
	 * Reads every row of the type's content URI with no selection; any failure, including from the
	 * query itself, is rethrown as an SFMException for the directory's path.
	 */
	ArrayList<SFile> listByType(int mediaType, SFile directory) throws SFMException {
		try {
			Uri baseUri = uriProvider.contentUriFor(mediaType);
			Cursor cursor = SFMApp.getAppContext().getContentResolver()
					.query(baseUri, QUERY_COLUMNS, null, null, null);
			return readCursor(cursor, directory);
		} catch (final Exception cause) {
			throw LocalFileSystem.toSFMException(cause, directory.getPath());
		}
	}

	@Override
	public SFile getRoot() {
		// Each call yields a fresh, empty MSFile, not the root recorded by resetToDirectory.
		return new MSFile();
	}

	@Override
	public boolean createDirectory(SFile directory) throws SFMException {
		throw SFMException.notSupported();
	}

	@Override
	public boolean createFileImpl(SFile file) {
		try {
			throw SFMException.notSupported();
		} catch (Throwable thrown) {
			// The overridden method declares no checked exception.
			throw sneakyThrow(thrown);
		}
	}

	@Override
	public void resetToDirectory(SFile absoluteFile) {
		super.resetToDirectory(absoluteFile);
		// deleteItem compares items against this value and tags its delete events with it.
		this.rootFile = absoluteFile;
	}

	/**
	 * Groups the rows of baseUri by bucket_id into one folder entry each, optionally keeping only
	 * buckets whose display name contains query. A folder is added only when the row's path is
	 * non-empty and its parent folder still exists, and its thumbnail is that row's file path.
	 */
	ArrayList<SFile> listBuckets(Uri baseUri, SFile directory, String query)
			throws SFMException {
		Cursor cursor = null;
		try {
			String andWhere = "";
			// Quotes are doubled so the search text stays inside the SQL literal.
			if (!TextUtils.isEmpty(query))
				andWhere = " and bucket_display_name like '%" + query.replace("'", "''") + "%'";
			// The closing parenthesis ends the provider's WHERE wrapper so GROUP BY can follow.
			String where = "0==0 " + andWhere + ") GROUP BY (bucket_id";
			String[] projection = { "bucket_id", "bucket_display_name",
					"_data", "date_modified", "MAX(date_modified)",
					"COUNT(*) AS images_count",
					"SUM(" + Files.FileColumns.SIZE + ") AS totalSize" };

			cursor = SFMApp
					.getAppContext()
					.getContentResolver()
					.query(baseUri, projection, where, null, null);
			ArrayList<SFile> buckets = new ArrayList<>();

			if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
				do {
					String bucketId = cursor.getString(cursor
							.getColumnIndexOrThrow("bucket_id"));
					String path = cursor.getString(cursor
							.getColumnIndexOrThrow("_data"));

					String bucketName = cursor.getString(cursor
							.getColumnIndexOrThrow("bucket_display_name"));

					if (!TextUtils.isEmpty(path)) {
						long lastModified = cursor.getLong(cursor
								.getColumnIndexOrThrow("date_modified"));
						lastModified = lastModified * 1000;
						long folderSize = cursor.getLong(cursor
								.getColumnIndexOrThrow("totalSize"));
						long folderFileCount = cursor.getLong(cursor
								.getColumnIndexOrThrow("images_count"));

						// For example /sdcard/DCIM/Camera/a.jpg gives /sdcard/DCIM/Camera; a path
						// with no slash makes substring throw, which the catch below turns into an
						// SFMException.
						String folderPath = path.substring(0,
								path.lastIndexOf("/"));
						File file = new File(folderPath);
						if (file.exists()) {
							SFile bucket = new MSFile();

							((MSFile) bucket).setBucketItemCount(folderFileCount);

							bucket.setId(bucketId)
									.setParentId(directory.getParentId())
									.setParentPath(directory.getParentPath())
									.setPath(folderPath).setName(bucketName)
									.setSize(folderSize)
									.setLastModified(lastModified)
									.setLocationType(directory.getLocationType())
									.setType(SFile.Type.DIRECTORY)
									.setThumbNail(path).setHidden(file.isHidden())
									.putExtra("FOLDER_SIZE", formatFolderSize(folderSize, folderFileCount));

							buckets.add(bucket);
						}
					}
				} while (cursor.moveToNext());
			}
			closeCursor(cursor);
			return buckets;
		} catch (final Exception cause) {
			// The cursor is closed on both the normal and the failing path.
			closeCursor(cursor);
			throw LocalFileSystem.toSFMException(cause, directory.getPath());
		}
	}

	/**
	 * Created with the default locale when the object is built, so counts are grouped for that
	 * locale, e.g. 1234 may read 1,234.
	 */
	private NumberFormat numberFormat = NumberFormat.getInstance();

	/**
	 * Builds a folder's label: the human-readable size from Formatter, three spaces, then the
	 * locale-grouped count, a space and the items string. Any failure yields an empty string
	 * instead of an error.
	 */
	public String formatFolderSize(long totalSize,
							 long count) {

		try {
			String itemCount = numberFormat.format(count) + " "+ ResourceUtils.getString(R.string.items);
			return String.format("%s   %s", Formatter.formatFileSize(SFMApp.getAppContext(), totalSize) , itemCount);
		} catch (Exception e) {
			return "";
		}
	}

	ArrayList<SFile> listBucketFiles(Uri baseUri, SFile directory)
			throws SFMException {
		try {
			// Matches bucket_id against the directory's identity written as a quoted literal.
			String where = "bucket_id=='" + directory.getIdentity() + "'";
			Cursor cursor = SFMApp
					.getAppContext()
					.getContentResolver()
					.query(baseUri, QUERY_COLUMNS, where, null, null);
			return readCursor(cursor, directory);
		} catch (final Exception cause) {
			throw LocalFileSystem.toSFMException(cause, directory.getPath());
		}
	}

	@Override
	public SFile copyFileWithProgress(CopyIntentService.CopyRequest job, InputStream is,
			final SFile source, SFile dstFile,
			final ProgressListener listener) throws SFMException {
		// Copying in is allowed only when the job's source file system is an ImageCategory or a
		// VideoFolder; both empty branches fall through to the shared copy below, and every other
		// source is refused.
		final AbstractFileSystem sourceFileSystem = job.source;
		if (sourceFileSystem instanceof ImageCategory) {

		} else if (sourceFileSystem instanceof VideoFolder) {

		} else {
			throw SFMException.notSupported();
		}
		super.copyFileWithProgress(job, is, source, dstFile, listener);
		// The destination passed in is returned as given.
		return dstFile;
	}

	/**
	 * Turns each row into a FILE entry whose id and path are the row's absolute path and whose
	 * name is taken from that path. Rows with a null path are skipped, since continue in a
	 * do-while still runs moveToNext, and rows whose file is gone or not a regular file are
	 * dropped. A null or empty cursor gives an empty list, and the cursor is closed on success and
	 * on failure.
	 */
	ArrayList<SFile> readCursor(Cursor cursor, SFile parent)
			throws SFMException {
		try {
			ArrayList<SFile> files = new ArrayList<>();

			if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
				do {
					String path = cursor.getString(cursor
							.getColumnIndexOrThrow(Files.FileColumns.DATA));
					if (path == null) {
						continue;
					}
					long lastModified = cursor
							.getLong(cursor
									.getColumnIndexOrThrow(Files.FileColumns.DATE_MODIFIED));
					// date_modified is in seconds; times 1000 gives milliseconds.
					lastModified = lastModified * 1000;
					long size = cursor
							.getLong(cursor
									.getColumnIndexOrThrow(Files.FileColumns.SIZE));
					File file = new File(path);
					if (file.exists() && file.isFile()) {

						SFile sfile = new MSFile();
						// Parent id and parent path come from the parent's own parent fields, not
						// from the parent itself.
						sfile.setId(path)
								.setParentId(parent.getParentId())
								.setParentPath(parent.getParentPath())
								.setPath(path)
								.setName(FileManagerUtils.getFileName(path))
								.setSize(size).setLastModified(lastModified)
								.setLocationType(parent.getLocationType())
								.setType(SFile.Type.FILE)
								.setHidden(file.isHidden());
						files.add(sfile);
					}

				} while (cursor.moveToNext());
			}
			closeCursor(cursor);
			return files;
		} catch (final Exception cause) {
			closeCursor(cursor);
			throw LocalFileSystem.toSFMException(cause, parent.getPath());
		}

	}

	@Override
	public void deleteItem(SFile item, boolean removeFromMediaStore) throws SFMException {
		// The recorded root is refused, a file is announced on the EventBus before it is deleted,
		// and any other item, such as a folder, is left untouched without error.
		if (item.equals(rootFile)) {
			throw SFMException.notSupported();
		} else if (item.isFile()) {
			EventBus.getDefault().post(
					new DeleteIntentService.DeleteEvent(0, item.getName(), rootFile));
			super.deleteItem(item, removeFromMediaStore);
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The unchecked cast is erased at runtime, so the original throwable, checked or not, is
		// rethrown from a method that declares none.
		throw (T) thrown;
	}

}
