package com.android.externalstorage;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the system's external storage documents provider
 * ("com.android.externalstorage.documents"), which a device has and a host has not. It serves the
 * storage volumes that {@link StorageManager} reports (under Robolectric: its storage shadows), each
 * as a document tree over a real folder of this machine: the volume's internal path (where the
 * system writes) or else its directory. Document ids have the system's form,
 * {@code <root id>:<path inside the volume>}, the root id being "primary" for the primary volume
 * and the volume's UUID otherwise. Only what the SAF document calls of the app reach is served:
 * roots, a document, children, create, rename, delete and open. As on a device, a name that is
 * already taken in a folder gets a number on create and rename.
 * <p>
 * It speaks the documents protocol as a plain ContentProvider (query by document URI, the
 * "android:createDocument"/"android:renameDocument"/"android:deleteDocument" calls, openFile),
 * because Robolectric's ContentResolver reaches a provider through the old query form that
 * DocumentsProvider refuses. Tests register it through Robolectric (ContentProviderController),
 * and list it for the DOCUMENTS_PROVIDER intent in the package manager so that
 * DocumentsContract.isDocumentUri knows it.
 */
public class ExternalStorageProvider extends ContentProvider {

    /** Key of the document URI in the call bundles (DocumentsContract.EXTRA_URI, hidden). */
    private static final String EXTRA_URI = "uri";

    public static final String AUTHORITY = "com.android.externalstorage.documents";

    private static final String[] ROOT_COLUMNS = {Root.COLUMN_ROOT_ID, Root.COLUMN_DOCUMENT_ID,
            Root.COLUMN_TITLE, Root.COLUMN_FLAGS, Root.COLUMN_AVAILABLE_BYTES};
    private static final String[] DOCUMENT_COLUMNS = {Document.COLUMN_DOCUMENT_ID,
            Document.COLUMN_DISPLAY_NAME, Document.COLUMN_MIME_TYPE, Document.COLUMN_LAST_MODIFIED,
            Document.COLUMN_SIZE, Document.COLUMN_FLAGS};

    /** A served volume: the folder holding its files and the name its top folder shows. */
    private static class Volume {
        File folder;
        String title;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /** The volumes StorageManager reports, by root id. */
    private Map<String, Volume> volumes() {
        Map<String, Volume> volumes = new LinkedHashMap<>();
        StorageManager manager = (StorageManager) getContext().getApplicationContext()
                .getSystemService(Context.STORAGE_SERVICE);
        for (StorageVolume storageVolume : manager.getStorageVolumes()) {
            File directory = storageVolume.getDirectory();
            File internal = internalPath(storageVolume);
            Volume volume = new Volume();
            volume.folder = internal != null ? internal : directory;
            if (volume.folder == null) {
                continue;
            }
            volume.title = directory != null ? directory.getName() : volume.folder.getName();
            volumes.put(storageVolume.isPrimary() ? "primary" : storageVolume.getUuid(), volume);
        }
        return volumes;
    }

    /** StorageVolume's hidden internal path, when it has one. */
    private static File internalPath(StorageVolume volume) {
        try {
            Field field = StorageVolume.class.getDeclaredField("mInternalPath");
            field.setAccessible(true);
            return (File) field.get(volume);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    private File fileFor(String documentId) throws FileNotFoundException {
        int colon = documentId.indexOf(':');
        Volume volume = colon < 0 ? null : volumes().get(documentId.substring(0, colon));
        if (volume == null) {
            throw new FileNotFoundException("No root for " + documentId + " in " + volumes().keySet());
        }
        String inside = documentId.substring(colon + 1);
        File file = inside.isEmpty() ? volume.folder : new File(volume.folder, inside);
        if (!file.exists()) {
            throw new FileNotFoundException("Missing file for " + documentId + " at " + file);
        }
        return file;
    }

    private static String childId(String parentId, String name) {
        return parentId.endsWith(":") ? parentId + name : parentId + "/" + name;
    }

    private void addRow(MatrixCursor cursor, String documentId, File file) {
        int flags;
        String mimeType;
        if (file.isDirectory()) {
            mimeType = Document.MIME_TYPE_DIR;
            flags = Document.FLAG_DIR_SUPPORTS_CREATE;
        } else {
            String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName());
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            if (mimeType == null) {
                mimeType = "application/octet-stream";
            }
            flags = Document.FLAG_SUPPORTS_WRITE;
        }
        flags |= Document.FLAG_SUPPORTS_DELETE | Document.FLAG_SUPPORTS_RENAME;
        String name = file.getName();
        if (documentId.endsWith(":")) {
            name = volumes().get(documentId.substring(0, documentId.length() - 1)).title;
        }
        cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, documentId)
                .add(Document.COLUMN_DISPLAY_NAME, name)
                .add(Document.COLUMN_MIME_TYPE, mimeType)
                .add(Document.COLUMN_LAST_MODIFIED, file.lastModified())
                .add(Document.COLUMN_SIZE, file.isDirectory() ? 0 : file.length())
                .add(Document.COLUMN_FLAGS, flags);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        try {
            List<String> segments = uri.getPathSegments();
            if ("root".equals(segments.get(0))) {
                return queryRoots(projection);
            }
            String documentId = DocumentsContract.getDocumentId(uri);
            if ("children".equals(segments.get(segments.size() - 1))) {
                return queryChildDocuments(documentId, projection, sortOrder);
            }
            return queryDocument(documentId, projection);
        } catch (FileNotFoundException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Uri uri = extras.getParcelable(EXTRA_URI);
        String documentId = DocumentsContract.getDocumentId(uri);
        Bundle out = new Bundle();
        try {
            if ("android:createDocument".equals(method)) {
                out.putParcelable(EXTRA_URI, sameForm(uri, createDocument(documentId,
                        extras.getString(Document.COLUMN_MIME_TYPE),
                        extras.getString(Document.COLUMN_DISPLAY_NAME))));
            } else if ("android:renameDocument".equals(method)) {
                out.putParcelable(EXTRA_URI, sameForm(uri, renameDocument(documentId,
                        extras.getString(Document.COLUMN_DISPLAY_NAME))));
            } else if ("android:deleteDocument".equals(method)) {
                deleteDocument(documentId);
            } else {
                throw new UnsupportedOperationException("Method not supported " + method);
            }
        } catch (FileNotFoundException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        return out;
    }

    /** The URI of documentId, inside the same tree as uri when uri is a tree URI. */
    private static Uri sameForm(Uri uri, String documentId) {
        if (DocumentsContract.isTreeUri(uri)) {
            return DocumentsContract.buildDocumentUriUsingTree(uri, documentId);
        }
        return DocumentsContract.buildDocumentUri(uri.getAuthority(), documentId);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return openDocument(DocumentsContract.getDocumentId(uri), mode, null);
    }

    @Override
    public String getType(Uri uri) {
        try {
            Cursor cursor = queryDocument(DocumentsContract.getDocumentId(uri),
                    new String[]{Document.COLUMN_MIME_TYPE});
            cursor.moveToFirst();
            return cursor.getString(0);
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Insert not supported");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Update not supported");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Delete not supported");
    }

    public Cursor queryRoots(String[] projection) {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : ROOT_COLUMNS);
        for (Map.Entry<String, Volume> entry : volumes().entrySet()) {
            cursor.newRow().add(Root.COLUMN_ROOT_ID, entry.getKey())
                    .add(Root.COLUMN_DOCUMENT_ID, entry.getKey() + ":")
                    .add(Root.COLUMN_TITLE, entry.getValue().title)
                    .add(Root.COLUMN_FLAGS, Root.FLAG_SUPPORTS_CREATE | Root.FLAG_SUPPORTS_IS_CHILD)
                    .add(Root.COLUMN_AVAILABLE_BYTES, entry.getValue().folder.getUsableSpace());
        }
        return cursor;
    }

    public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : DOCUMENT_COLUMNS);
        addRow(cursor, documentId, fileFor(documentId));
        return cursor;
    }

    public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder)
            throws FileNotFoundException {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : DOCUMENT_COLUMNS);
        File[] children = fileFor(parentDocumentId).listFiles();
        if (children != null) {
            for (File child : children) {
                addRow(cursor, childId(parentDocumentId, child.getName()), child);
            }
        }
        return cursor;
    }

    /** Like the system, a name already taken gets " (1)", " (2)"... before its extension. */
    private static File uniqueFile(File parent, String displayName, boolean directory) {
        int dot = displayName.lastIndexOf('.');
        String base = dot > 0 && !directory ? displayName.substring(0, dot) : displayName;
        String extension = dot > 0 && !directory ? displayName.substring(dot) : "";
        String name = displayName;
        for (int n = 1; new File(parent, name).exists(); n++) {
            name = base + " (" + n + ")" + extension;
        }
        return new File(parent, name);
    }

    public String createDocument(String parentDocumentId, String mimeType, String displayName)
            throws FileNotFoundException {
        boolean directory = Document.MIME_TYPE_DIR.equals(mimeType);
        File file = uniqueFile(fileFor(parentDocumentId), displayName, directory);
        try {
            if (directory ? !file.mkdir() : !file.createNewFile()) {
                throw new IllegalStateException("Failed to create " + file);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Failed to create " + file, e);
        }
        return childId(parentDocumentId, file.getName());
    }

    public String renameDocument(String documentId, String displayName) throws FileNotFoundException {
        File file = fileFor(documentId);
        File target = uniqueFile(file.getParentFile(), displayName, file.isDirectory());
        if (!file.renameTo(target)) {
            throw new IllegalStateException("Failed to rename " + file + " to " + displayName);
        }
        int cut = Math.max(documentId.lastIndexOf('/'), documentId.indexOf(':'));
        return documentId.substring(0, cut + 1) + target.getName();
    }

    public void deleteDocument(String documentId) throws FileNotFoundException {
        if (!delete(fileFor(documentId))) {
            throw new IllegalStateException("Failed to delete " + documentId);
        }
    }

    private static boolean delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        return file.delete();
    }

    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal)
            throws FileNotFoundException {
        return ParcelFileDescriptor.open(fileFor(documentId), ParcelFileDescriptor.parseMode(mode));
    }
}
