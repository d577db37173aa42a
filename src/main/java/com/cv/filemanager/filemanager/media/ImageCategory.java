/*
 * Shows external images as folders: the root lists media-store buckets, and each bucket lists its
 * image files, both through MediaStoreDevice helpers and the images content URI. Search at the
 * root returns matching buckets followed by matching images, search inside a bucket stays there,
 * and recursive search clears the directory only when started at the root. Copies may land in a
 * bucket but not at the root itself, and deleting a bucket removes the images it lists.
 */
package com.cv.filemanager.filemanager.media;

import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.cv.filemanager.R;
import com.cv.filemanager.database.MSFile;
import com.cv.filemanager.database.SFile;
import com.cv.filemanager.database.UniqueStorageDevice;
import com.cv.filemanager.filemanager.FileSearcher;
import com.cv.filemanager.filemanager.SFMException;
import com.cv.filemanager.filemanager.search.SearchCriteria;
import com.cv.filemanager.operation.CopyIntentService;
import com.cv.filemanager.operation.ProgressListener;
import com.cv.filemanager.utils.SFMApp;

import java.io.InputStream;
import java.util.ArrayList;

public class ImageCategory extends MediaStoreDevice {

	SFile rootFolder;

	Uri imageUri;

	public ImageCategory(UniqueStorageDevice storageDevice) {
		super(storageDevice);
		rootFolder = new MSFile().setPath(storageDevice.getPath())
				.setId(storageDevice.getPath())
				.setName(SFMApp.getAppContext().getString(R.string.images))
				.setType(SFile.Type.DIRECTORY)
				.setLocationType(storageDevice.getType());
		resetToDirectory(rootFolder);
		imageUri = MediaStore.Images.Media.getContentUri("external");

	}

	@Override
	protected ArrayList<SFile> searchFiles(SearchCriteria query)
			throws SFMException {

		SFile directory = query.getLocation();
		if (query.isRecursive()) {
			if (directory.equals(rootFolder)) {
				query.setDirectory(null);
			}
				query.setNameFilter(FileSearcher.filterForType(
						5));
			return super.searchFiles(query);
		} else if (directory.equals(rootFolder)) {
			// Buckets whose display name contains the text come first, then images of code 5 from
			// the whole store.
			ArrayList<SFile> rs = super.listBuckets(imageUri,
					query.getLocation(), query.getQuery());

			query.setMediaType(5);
			query.setDirectory(null);
			rs.addAll(super.searchFiles(query));

			return rs;
		} else {
			// Inside a bucket the directory stays set, so the search is limited to it.
			query.setMediaType(5);
			return super.searchFiles(query);
		}
	}

	@Override
	public String getTitle() {
		return SFMApp.getAppContext().getString(R.string.t_categor_images);
	}

	@Override
	public ArrayList<SFile> listChildren(SFile directory) throws SFMException {
		if (directory.equals(rootFolder)) {
			return super.listBuckets(imageUri, directory, null);
		} else {
			return super.listBucketFiles(imageUri, directory);
		}
	}

	@Override
	public SFile copyFileWithProgress(CopyIntentService.CopyRequest job, InputStream is,
			final SFile source, SFile dstFile,
			final ProgressListener listener) throws SFMException {

		// Refuses a destination whose parent path is the category root, that is, a copy straight
		// into the image root rather than into a bucket.
		if (TextUtils.equals(dstFile.getParentPath(), rootFolder.getPath())) {
			throw SFMException.notSupported();
		} else {
			super.copyFileWithProgress(job, is, source, dstFile, listener);
			return dstFile;
		}
	}

	@Override
	public void deleteItem(SFile item, boolean removeFromMediaStore) throws SFMException {
		if (item.equals(rootFolder)) {
			throw SFMException.notSupported();
		} else {
			// Deleting a bucket deletes each image it lists, not the folder. Every delete forces
			// removeFromMediaStore to true and posts one event per file.
			if (item.isDirectory()) {
				// On a bucket, listChildren goes through listBucketFiles, so exactly the bucket's
				// indexed, still-existing files are deleted.
				ArrayList<SFile> children = listChildren(item);
				for (SFile child : children) {
					if (child.isFile())
						super.deleteItem(child, true);
				}
			} else {
				super.deleteItem(item, true);
			}
		}
	}

}
