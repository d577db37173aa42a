/*
 * Exposes audio from the external media store as a small browsable tree: the root holds two fixed
 * category folders, one listing every track and one listing albums, and each album lists its
 * tracks. Folders are told apart by being the root or by their TYPE extra (ALL_TRACKS or ALBUMS);
 * any other directory is treated as an album. Search, delete and rename all branch on that same
 * test, only single tracks can be renamed, and copying in is refused outright. Thumbnails come
 * from a track's embedded art or from a cover image beside it.
 */
package com.cv.filemanager.filemanager.media;

import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore.Audio.Media;
import android.text.TextUtils;

import com.cv.filemanager.R;
import com.cv.filemanager.database.MSFile;
import com.cv.filemanager.database.SFile;
import com.cv.filemanager.database.UniqueStorageDevice;
import com.cv.filemanager.filemanager.ResourceUtils;
import com.cv.filemanager.filemanager.FileSearcher;
import com.cv.filemanager.filemanager.SFMException;
import com.cv.filemanager.filemanager.search.SearchCriteria;
import com.cv.filemanager.operation.CopyIntentService;
import com.cv.filemanager.operation.ProgressListener;
import com.cv.filemanager.utils.SFMApp;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class AudioCategory extends MediaStoreDevice {

	/**
	 * Fallback cover files, tried in this order in the track's own folder when the track has no
	 * embedded picture.
	 */
	private static final String[] COVER_NAMES = { "cover.jpg", "album.jpg",
			"folder.jpg" };

	/**
	 * Root DIRECTORY
	 */
	private SFile rootFolder;

	/**
	 * Top level categories.
	 */
	private ArrayList<SFile> categories;

	/**
	 * External audio content URI, used both for album grouping and for per-album track queries.
	 */
	private Uri audioUri;

	public AudioCategory(UniqueStorageDevice storageDevice) {
		super(storageDevice);
		rootFolder = new MSFile().setPath(storageDevice.getPath())
				.setId(storageDevice.getPath())
				.setName(SFMApp.getAppContext().getString(R.string.audios))
				.setType(SFile.Type.DIRECTORY)
				.setLocationType(storageDevice.getType());
		resetToDirectory(rootFolder);
		audioUri = Media.getContentUri("external");
		// Callers of listChildren on the root receive this list itself, so any change they make to
		// it shows up in later listings.
		categories = new ArrayList<>();
		// Add top-level categories.
		categories.add(new MSFile()
				.setPath(ResourceUtils.getString(R.string.tracks))
				.setId(ResourceUtils.getString(R.string.tracks))
				.setName(ResourceUtils.getString(R.string.tracks))
				.setType(SFile.Type.DIRECTORY).putExtra("TYPE", "ALL_TRACKS")
				.putExtra("FOLDER_SIZE", "")
				.setLocationType(storageDevice.getType()));
		categories.add(new MSFile()
				.setPath(ResourceUtils.getString(R.string.albums))
				.setId(ResourceUtils.getString(R.string.albums))
				.setName(ResourceUtils.getString(R.string.albums))
				.setType(SFile.Type.DIRECTORY).putExtra("TYPE", "ALBUMS")
				.putExtra("FOLDER_SIZE", "")
				.setLocationType(storageDevice.getType()));
	}

	/**
	 * Returns an extra condition to append after a WHERE clause, or an empty string when the query
	 * is null or empty; for column title and query O'Neil it yields: and title like '%O''Neil%'.
	 */
	private String buildSearchClause(String col, String query) {
		String andWhere = "";
		// Quotes are doubled so the search text stays inside the SQL literal.
		if (!TextUtils.isEmpty(query))
			andWhere = " and " + col + " like '%" + query.replace("'", "''") + "%'";
		return andWhere;
	}

	/**
	 * Lists one album's tracks by matching the album id column against the parent's identity and,
	 * when query is given, requiring the display name to contain it; rows go through readCursor,
	 * so missing files are dropped.
	 */
	private ArrayList<SFile> queryTracks(Uri uri, SFile parent, String query)
			throws SFMException {
		String andWhere = buildSearchClause(Media.DISPLAY_NAME, query);
		String whereClause = Media.ALBUM_ID + "=='" + parent.getIdentity()
				+ "' " + andWhere;
		Cursor cursor = SFMApp
				.getAppContext()
				.getContentResolver()
				.query(uri, QUERY_COLUMNS, whereClause, null, null);

		return readCursor(cursor, parent);
	}

	/**
	 * Album folders carry one of their tracks' paths as thumbnail, so album artwork is read from
	 * that track; a plain track falls back to its own path.
	 */
	private static String getThumbPath(SFile item) {
		if (TextUtils.isEmpty(item.getThumbNail())) {
			return item.getPath();
		}
		return item.getThumbNail();
	}

	@Override
	protected ArrayList<SFile> searchFiles(SearchCriteria query)
			throws SFMException {
		SFile directory = query.getLocation();
		// From the root or a top-level category the directory is cleared so the whole audio set is
		// searched; inside an album the directory is left as it was.
		if (query.isRecursive()) {
			if (directory.equals(rootFolder)
					|| TextUtils.equals(directory.getExtra("TYPE", null),
							"ALL_TRACKS")
					|| TextUtils.equals(directory.getExtra("TYPE", null),
							"ALBUMS")) {
				query.setDirectory(null);
			}

			query.setNameFilter(FileSearcher.filterForType(0));
			return super.searchFiles(query);
		} else if (directory.equals(rootFolder)
				|| TextUtils.equals(directory.getExtra("TYPE", null),
						"ALL_TRACKS")) {
			return listAllTracks(query);
		} else if (TextUtils.equals(directory.getExtra("TYPE", null), "ALBUMS")) {
			ArrayList<SFile> rs = listAlbums(audioUri, query.getLocation(),
					query.getQuery());

			query.setMediaType(0);
			query.setDirectory(null);
			rs.addAll(listAllTracks(query));

			return rs;
		} else {
			// Any other folder is an album, searched by track display name within that album.
			query.setMediaType(0);
			return listFolderTracks(directory, query);
		}

	}

	@Override
	public String getTitle() {
		return SFMApp.getAppContext().getString(R.string.t_categor_audio);
	}

	@Override
	public ArrayList<SFile> listChildren(SFile directory) throws SFMException {
		if (directory.equals(rootFolder)) {
			return categories;
		} else if (TextUtils.equals(directory.getExtra("TYPE", null),
				"ALL_TRACKS")) {
			// Every row of the type-0 content URI, with no selection, through listByType.
			return super.listByType(0, directory);
		} else if (TextUtils.equals(directory.getExtra("TYPE", null), "ALBUMS")) {
			return listAlbums(audioUri, directory, null);
		} else {

			return queryTracks(audioUri, directory, null);
		}
	}

	/**
	 * Groups the audio table by album id into one row per album with its track count and summed
	 * size; the 0==0 term only gives the optional search clause, which begins with and, something
	 * to follow.
	 */
	private ArrayList<SFile> listAlbums(Uri audioUri, SFile directory,
			String query) {

		String andWhere = buildSearchClause(Media.ALBUM, query);
		// The closing parenthesis ends the provider's WHERE wrapper so GROUP BY can follow.
		String where = "0==0 " + andWhere + ") GROUP BY ( " + Media.ALBUM_ID;
		String[] projection = { Media.ALBUM_ID, Media.ALBUM, Media.DATA,
				Media.DATE_MODIFIED, "MAX(" + Media.DATE_MODIFIED + ")",
				"COUNT(*) AS images_count",
				"SUM(" + Media.SIZE + ") AS totalSize" };

		Cursor cursor = SFMApp
				.getAppContext()
				.getContentResolver()
				.query(audioUri, projection, where, null, null);
		ArrayList<SFile> buckets = new ArrayList<>();

		if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
			do {
				String albumId = cursor.getString(cursor
						.getColumnIndexOrThrow(Media.ALBUM_ID));
				// Rows with no album id are skipped; a missing album name becomes an empty string.
				if (!TextUtils.isEmpty(albumId)) {
					String path = cursor.getString(cursor
							.getColumnIndexOrThrow(Media.DATA));
					String bucketName = cursor.getString(cursor
							.getColumnIndexOrThrow(Media.ALBUM));
					if (TextUtils.isEmpty(bucketName)) {
						bucketName = "";
					}
					long lastModified = cursor.getLong(cursor
							.getColumnIndexOrThrow(Media.DATE_MODIFIED));
					// The media store keeps date_modified in seconds; multiplying gives
					// milliseconds, e.g. 1,700,000,000 becomes 1,700,000,000,000.
					lastModified = lastModified * 1000;
					long folderSize = cursor.getLong(cursor
							.getColumnIndexOrThrow("totalSize"));
					long folderFileCount = cursor.getLong(cursor
							.getColumnIndexOrThrow("images_count"));

					// The album path is the folder of the row's track, e.g.
					// /sdcard/Music/Live/01.mp3 gives /sdcard/Music/Live; albums whose folder no
					// longer exists are left out.
					String folderPath = path
							.substring(0, path.lastIndexOf("/"));
					File file = new File(folderPath);
					if (file.exists()) {
						SFile bucket = new MSFile();

						((MSFile) bucket).setBucketItemCount(folderFileCount);

						// Parent id and parent path are copied from the directory's parent fields,
						// and the thumbnail is the row's track path that getThumbPath later reads.
						bucket.setId(albumId)
								.setParentId(directory.getParentId())
								.setParentPath(directory.getParentPath())
								.setPath(folderPath).setName(bucketName)
								.setSize(folderSize)
								.setLastModified(lastModified)
								.setLocationType(directory.getLocationType())
								.setType(SFile.Type.DIRECTORY).setThumbNail(path)
								.setHidden(file.isHidden())
								.putExtra("FOLDER_SIZE", formatFolderSize(folderSize, folderFileCount));

						buckets.add(bucket);
					}

				}
			} while (cursor.moveToNext());
		}

		closeCursor(cursor);
		return buckets;
	}

	/**
	 * Changes the caller's criteria in place: filter and media type 0, no directory.
	 */
	private ArrayList<SFile> listAllTracks(SearchCriteria query)
			throws SFMException {
		query.setNameFilter(FileSearcher.filterForType(0));
		query.setMediaType(0);
		query.setDirectory(null);
		return super.searchFiles(query);
	}

	private ArrayList<SFile> listFolderTracks(SFile parent, SearchCriteria query)
			throws SFMException {
		// Only the criteria's text is used to narrow tracks; the album comes from the parent
		// argument.
		return queryTracks(audioUri, parent, query.getQuery());
	}

	@Override
	public InputStream openThumbnailStream(SFile item, int width, int height)
			throws IOException {
		return openThumbnail(item, width, height);
	}

	/**
	 * Returns a stream on the first cover file that exists beside the given path, or null when
	 * none does; the caller must close the returned stream.
	 */
	private static InputStream findCoverImage(String path)
			throws FileNotFoundException {
		File parent = new File(path).getParentFile();
		for (String name : COVER_NAMES) {
			File file = new File(parent, name);
			if (file.exists()) {
				return new FileInputStream(file);
			}
		}
		return null;
	}

	@Override
	public SFile copyFileWithProgress(CopyIntentService.CopyRequest job, InputStream is,
			SFile sourceFile, SFile destFile, ProgressListener listener)
			throws SFMException {
		// Nothing can be copied into the audio view, whatever the destination.
		throw SFMException.notSupported();
	}

	@Override
	public void deleteItem(SFile item, boolean removeFromMediaStore) throws SFMException {
		// The root and both category folders cannot be deleted.
		if (item.equals(rootFolder)) {
			throw SFMException.notSupported();
		} else if (TextUtils.equals(item.getExtra("TYPE", null), "ALL_TRACKS")) {
			throw SFMException.notSupported();
		} else if (TextUtils.equals(item.getExtra("TYPE", null), "ALBUMS")) {
			throw SFMException.notSupported();
		} else {
			// Deleting an album deletes each of its track files, not the folder. Every delete
			// forces removeFromMediaStore to true whatever the caller passed.
			if (item.isDirectory()) {
				ArrayList<SFile> children = queryTracks(audioUri, item, null);
				for (SFile child : children) {
					if (child.isFile())
						super.deleteItem(child, true);
				}
			} else {
				super.deleteItem(item, true);
			}
		}

	}

	public static InputStream openThumbnail(SFile item, int width, int height)
			throws IOException {
		MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
		try {
			// The retriever is released in the finally block on every path, including after a
			// stream is returned; the embedded bytes are already held in memory, so the returned
			// stream does not depend on it.
			mediaMetadataRetriever.setDataSource(getThumbPath(item));
			byte[] data = mediaMetadataRetriever.getEmbeddedPicture();
			if (data != null) {
				return new ByteArrayInputStream(data);
			}
			// Without embedded art, fall back to cover files in the same folder, which may give
			// null.
			return findCoverImage(getThumbPath(item));
		} finally {
			mediaMetadataRetriever.release();
		}
	}

	@Override
	public boolean renameImpl(SFile sourceFile, SFile destFile,
			boolean move) throws SFMException {

		// Only a single track may be renamed or moved; the root, both categories and album folders
		// are refused.
		if (sourceFile.equals(rootFolder)) {
			throw SFMException.notSupported();
		} else if (TextUtils.equals(sourceFile.getExtra("TYPE", null),
				"ALL_TRACKS")) {
			throw SFMException.notSupported();
		} else if (TextUtils.equals(sourceFile.getExtra("TYPE", null),
				"ALBUMS")) {
			throw SFMException.notSupported();
		} else if (sourceFile.isDirectory()) {
			throw SFMException.notSupported();
		} else {
			return super.renameImpl(sourceFile, destFile, move);
		}
	}

}
