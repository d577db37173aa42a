/*
 * Presents media-store entries of category code 2 as one flat directory rooted at the storage
 * device's path, named and titled from the apks string resource. The constructor builds that root
 * and passes it to resetToDirectory, which also makes it the item MediaStoreDevice.deleteItem
 * refuses to delete. Listing queries the content URI and selection FileCategoryLoader gives for
 * code 2, and search rewrites the criteria to the same code before delegating.
 */
package com.cv.filemanager.filemanager.media;

import android.database.Cursor;
import android.net.Uri;

import com.cv.filemanager.R;
import com.cv.filemanager.smb.FileCategoryLoader;
import com.cv.filemanager.database.MSFile;
import com.cv.filemanager.database.SFile;
import com.cv.filemanager.database.UniqueStorageDevice;
import com.cv.filemanager.filemanager.FileSearcher;
import com.cv.filemanager.filemanager.SFMException;
import com.cv.filemanager.filemanager.search.SearchCriteria;
import com.cv.filemanager.utils.SFMApp;

import java.util.ArrayList;

public class VideoCategory extends MediaStoreDevice {

	public VideoCategory(UniqueStorageDevice storageDevice) {
		super(storageDevice);
		SFile file = new MSFile().setPath(storageDevice.getPath())
				.setId(storageDevice.getPath())
				.setName(SFMApp.getAppContext().getString(R.string.apks))
				.setType(SFile.Type.DIRECTORY)
				.setLocationType(storageDevice.getType());
		resetToDirectory(file);

	}

	@Override
	protected ArrayList<SFile> searchFiles(SearchCriteria query)
			throws SFMException {
		// The same code (2) goes into the filter, the media type and listChildren; keep them equal so
		// listing and search return the same kind of file.
		query.setNameFilter(FileSearcher.filterForType(2));
		query.setMediaType(2);
		// Clearing the directory makes every search cover the whole category, not just the folder
		// that was open.
		query.setDirectory(null);
		return super.searchFiles(query);
	}

	@Override
	public String getTitle() {
		return SFMApp.getAppContext().getString(R.string.apks);
	}

	@Override
	public ArrayList<SFile> listChildren(SFile location) throws SFMException {
		Uri baseUri = uriProvider.contentUriFor(2);
		String whereClause = FileCategoryLoader
				.buildSelection(2, null);
		Cursor cursor = SFMApp
				.getAppContext()
				.getContentResolver()
				.query(baseUri, QUERY_COLUMNS, whereClause, null, null);

		// readCursor closes the cursor and drops rows whose path is null or whose file no longer
		// exists as a regular file.
		return readCursor(cursor, location);
	}

}
