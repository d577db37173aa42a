/*
 * Counts files and sums their sizes per category by querying MediaStore with SQL selection strings
 * built here, and counts installed packages for the package category. loadCategoryDetails, run
 * directly or on a Bolts background task through loadCategoriesAsync, sorts a copy of the given
 * categories by loadingOrder. For each category it picks a content URI with contentUriFor and a
 * selection with buildSelection or one of the MIME-selection builders, then passes the cursor to
 * fillSizeFromCursor. Package totals are computed once into the static appStats and reused by
 * every instance. fileSelection builds a separate name-search selection for the same category
 * types.
 */
package com.cv.filemanager.smb;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.cv.filemanager.database.CategoryFileDetails;
import com.cv.filemanager.filemanager.CategoryProgressEvent;
import com.cv.filemanager.adapter.FolderScope;
import com.cv.filemanager.utils.SFMApp;
import com.cv.filemanager.utils.FileManagerUtils;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

import bolts.Continuation;
import bolts.Task;

public class FileCategoryLoader {

    /**
     * Shared by all instances; fillAppCategory fills it on first use and then reuses it, so
     * package figures reflect that first computation.
     */
    static AppStatistics appStats;
    private Context context;
    /**
     * Only the size column is projected: fillSizeFromCursor takes the count from the row count and
     * the size by summing this column.
     */
    String[] sizeColumns = new String[]
            {
                    MediaStore.Files.FileColumns.SIZE
            };

    public FileCategoryLoader(Context context) {

        // Created but never attached to a task
        new Continuation<List<ApplicationInfo>, AppStatistics>() {
            @Override
            public AppStatistics then(Task<List<ApplicationInfo>> task) {
                List<ApplicationInfo> apps = task.getResult();
                appStats = new AppStatistics();

                for (ApplicationInfo installedApplicationInfo : apps) {
                    File apkFile = new File(installedApplicationInfo.sourceDir);
                    appStats.totalSize += apkFile.length();
                    if ((installedApplicationInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) == ApplicationInfo.FLAG_EXTERNAL_STORAGE) {
                        appStats.externalSize += apkFile.length();
                        appStats.externalCount++;
                    }
                    else {
                        appStats.internalSize += apkFile.length();
                        appStats.internalCount++;
                    }
                }
                appStats.totalSize = apps.size();
                return appStats;
            }
        };

        this.context = context;
    }

    private static String documentSelection(String currentPath) {

        return mimeSelection(currentPath, true);
    }

    public static String storageRootFilter() {
        StringBuilder selection = new StringBuilder();
        selection.append(" AND ( 1 != 1 ");
        List<FolderScope> volumes = MimeTypes.getStorageVolumes(SFMApp.getInstance());
        for (FolderScope scope : volumes) {
            selection.append(" or _data LIKE '" + scope.getPath() + "%' ");
        }
        selection.append(")");
        return selection.toString();
    }

    public static String downloadsPath() {
        return Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DOWNLOADS;
    }

    /**
     * Drops the context reference; a later loadCategoryDetails call that reaches a query would
     * then fail on the null context, so call this only after loading has finished.
     */
    public void release() {
        context = null;
    }

    /**
     * Returns folderScope.cachedCategories directly when present, without any query. Otherwise it
     * works on a copy so the caller's list order is untouched, though the CategoryFileDetails
     * objects are shared and updated in place. A null folderScope means no path restriction, and
     * the selections then fall back to storageRootFilter across all volumes.
     */
    public List<CategoryFileDetails> loadCategoryDetails(FolderScope folderScope, List<CategoryFileDetails> categoryDetails) {
        if (folderScope != null && folderScope.cachedCategories != null) {
            return folderScope.cachedCategories;
        }
        List<CategoryFileDetails> categories = new ArrayList<>(categoryDetails);

        String currentPath = null;
        if (folderScope != null) currentPath = folderScope.getPath();

        // Collections.sort is stable, so categories with equal loadingOrder keep their input
        // order; types 2, 10 and 4 get 1, 2 and 3 from createCategory.
        Collections.sort(categories, new CategoryComparator());

        long start = System.currentTimeMillis();
        for (int i = 0; i < categories.size(); i++) {
            CategoryFileDetails category = categories.get(i);
            // Type 6 is not a MediaStore query; its figures come from the installed-package
            // statistics.
            if (category.fileType == 6) {
                fillAppCategory(folderScope, categories.get(i));
            } else if (category.fileType == 9) {
                // The sort order carries a LIMIT, so count and size cover only the newest matching
                // rows, not every match.
                Cursor recentCursor = context.getContentResolver().query
                        (
                                contentUriFor(category.fileType),
                                sizeColumns,
                                buildSelection(category.fileType, currentPath),
                                null,
                                recentFilesSortOrder()
                        );
                fillSizeFromCursor(recentCursor, category.fileType, categories.get(i));
            } else if (category.fileType == 7) {
                Cursor downloadsCursor = context.getContentResolver().query(
                        contentUriFor(category.fileType),
                        sizeColumns,
                        buildSelection(category.fileType, currentPath),
                        null,
                        null
                )
                        ;
                fillSizeFromCursor(downloadsCursor, category.fileType, categories.get(i));
            } else if (category.fileType == 4) {
                // Matched by MIME type only (includingExtensions false), unlike buildSelection's
                // type 4 selection, which also matches file-name extensions.
                Cursor documentsCursor = context.getContentResolver().query(
                        contentUriFor(category.fileType),
                        sizeColumns,
                        mimeSelection(currentPath, false),
                        null,
                        null
                );
                fillSizeFromCursor(documentsCursor, category.fileType, categories.get(i));
            } else if (category.fileType == 10) {
                // Likewise MIME-only, so archives are counted without the extension LIKE terms
                // that archiveSelection adds.
                Cursor archivesCursor = context.getContentResolver().query(
                        contentUriFor(category.fileType),
                        sizeColumns,
                        archiveMimeSelection(currentPath, false),
                        null,
                        null
                );
                fillSizeFromCursor(archivesCursor, category.fileType, categories.get(i));
            } else {
                // Types 0, 1 and 5 use their own media-table URIs; where buildSelection returns an
                // empty string, the query applies no filter to that table.
                Cursor categoryCursor = context.getContentResolver().query
                        (
                                contentUriFor(category.fileType),
                                sizeColumns,
                                buildSelection(category.fileType, currentPath),
                                null,
                                null
                        );
                fillSizeFromCursor(categoryCursor, category.fileType, categories.get(i));
            }
            // Report progress at most every 500 ms
            if (System.currentTimeMillis() - start > 500) {
                // Posted from whatever thread runs the loop, which is the background thread when
                // called through loadCategoriesAsync.
                EventBus.getDefault().post(new CategoryProgressEvent());
                start = System.currentTimeMillis();
            }
        }
        return categories;
    }

    /**
     * Overwrites count, size and type on the given object and returns that same object. For
     * example, two rows of 100 and 250 bytes give fileCount 2 and fileSize 350. The cursor is
     * closed here, so callers must not use it afterwards.
     */
    public CategoryFileDetails fillSizeFromCursor(Cursor countCursor, int fileType, CategoryFileDetails existing) {
        existing.fileCount = countCursor.getCount();
        existing.fileSize = 0;
        existing.fileType = fileType;
        if (countCursor.getCount() > 0) {
            long totalSize = 0;
            if (countCursor.moveToFirst()) {
                do {
                    totalSize += countCursor.getLong
                            (
                                    countCursor.getColumnIndexOrThrow
                                            (
                                                    MediaStore.Files.FileColumns.SIZE
                                            )
                            );
                } while (countCursor.moveToNext());
            }
            existing.fileSize = totalSize;
        }
        countCursor.close();
        return existing;
    }

    // Newest first, limited to the configured recent files count (1..1000, default 100)
    public String recentFilesSortOrder() {
        // Read once per process into FileManagerUtils.cachedRecentFilesCount, so preference changes made
        // after the first call are not seen.
        if (FileManagerUtils.cachedRecentFilesCount == null)
        {
            PreferenceStore preferences = SFMApp.getInstance().getPreferenceStore();
            int recentFilesCount = preferences.getInt("recent_files_count", 100);
            if (recentFilesCount <= 0 || recentFilesCount > 1000) recentFilesCount = 100;
            FileManagerUtils.cachedRecentFilesCount = recentFilesCount;
        }
        // The LIMIT rides inside the sort-order string passed to the query; with 100 stored the
        // result is "date_modified DESC limit 100".
        return MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC limit " + FileManagerUtils.cachedRecentFilesCount;
    }

    /**
     * ORs one equality per MIME type from MimeTypes.recentFileMimeTypes, each followed by " OR ",
     * so the fixed final term is what closes the chain. The group is then restricted to the
     * current path prefix or, with no path, to the storage volumes. HashSet iteration order can
     * vary the term order without changing the result.
     */
    private static String recentFilesSelection(String currentPath) {
        StringBuilder selection = new StringBuilder();
        HashSet<String> mimeTypes = MimeTypes.recentFileMimeTypes();

        selection.append("(");
        for (String mimeType : mimeTypes) {
            selection.append("(");
            selection.append(MediaStore.Files.FileColumns.MIME_TYPE).append("=='").append(mimeType).append("'");
            selection.append(") OR ");
        }
        selection.append(" (")
                .append(MediaStore.Files.FileColumns.MIME_TYPE)
                .append("=='")
                .append("videoavi")
                .append("') ")
        ;
        selection.append(")");

        if (currentPath == null) {
            selection.append(storageRootFilter());
        } else {
            selection.append(" AND (_data LIKE '" + currentPath + "%')");
        }
        return selection.toString();
    }

    /**
     * Runs loadCategoryDetails on the Bolts background executor; the task completes with the
     * returned list, or faults with any exception thrown.
     */
    public Task<List<CategoryFileDetails>> loadCategoriesAsync(final FolderScope folderScope, final List<CategoryFileDetails> categoryDetails) {

        return Task.callInBackground(new Callable<List<CategoryFileDetails>>() {
            @Override
            public List<CategoryFileDetails> call() {
                return loadCategoryDetails(folderScope, categoryDetails);
            }
        });
    }

    /**
     * Computes package statistics once, adding each package's source-file length to the total and
     * to either the external or the internal figures according to the external-storage flag. It
     * then picks the figures for the scope: totals for a null scope, external figures when
     * folderScope.isExternalStorage(), internal ones otherwise. For example, a 10 MB external
     * package and a 30 MB internal one give 40 MB and count 2 with no scope.
     */
    public synchronized CategoryFileDetails fillAppCategory(FolderScope folderScope, CategoryFileDetails existing) {

        if (appStats == null) {
            List<ApplicationInfo> apps = context.getPackageManager().getInstalledApplications(40960);
            appStats = new AppStatistics();

            for (ApplicationInfo installedApplicationInfo : apps) {
                File apkFile = new File(installedApplicationInfo.sourceDir);
                appStats.totalSize += apkFile.length();
                if ((installedApplicationInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) == ApplicationInfo.FLAG_EXTERNAL_STORAGE) {
                    appStats.externalSize += apkFile.length();
                    appStats.externalCount++;
                }
                else {
                    appStats.internalSize += apkFile.length();
                    appStats.internalCount++;
                }
            }
            appStats.totalCount = apps.size();
        }

        existing.fileType = 6;
        existing.fileSize = 0;
        if (folderScope == null) {
            existing.fileCount = appStats.totalCount;
            existing.fileSize = appStats.totalSize;
        } else {
            if (folderScope.isExternalStorage()) {
                existing.fileCount = appStats.externalCount;
                existing.fileSize = appStats.externalSize;
            } else {
                existing.fileCount = appStats.internalCount;
                existing.fileSize = appStats.internalSize;
            }
        }
        return existing;
    }

    /**
     * Maps a category type to the WHERE text paired with contentUriFor's URI; an empty string
     * means no filter. Types 0, 1 and 5 filter by path only when one is given, because their URIs
     * already limit rows to one media kind. Type 7 always uses the downloads prefix and ignores
     * currentPath. Type 2 matches names ending in .apk under the path, or on any storage volume
     * when there is no path.
     */
    public static String buildSelection(int fileType, String currentPath) {
        switch (fileType) {
            case 6:
                return "";
            case 10:
                return archiveSelection(currentPath);
            case 4:
                return documentSelection(currentPath);
            case 0:
            case 1:
                if (currentPath != null)
                    return MediaStore.Files.FileColumns.DATA + " LIKE '" + currentPath + "%'";
                return "";
            case 7:
                return MediaStore.Files.FileColumns.DATA + " LIKE '" + downloadsPath() + "%'";
            case 9:
                return recentFilesSelection(currentPath);
            case 2:
                if (currentPath == null)
                    return MediaStore.Files.FileColumns.DATA + " LIKE '%.apk' " + storageRootFilter();
                else
                    return MediaStore.Files.FileColumns.DATA + " LIKE '" + currentPath + "%.apk'";
            case 5:
                if (currentPath != null)
                    return MediaStore.Files.FileColumns.DATA + " LIKE '" + currentPath + "%'";
                return "";
        }
        return "";
    }

    /**
     * Same OR-chain shape as recentFilesSelection. With extensions, the chain closes with the .rtf name
     * match; without them, it closes with text/plain.
     */
    private static String mimeSelection(String currentPath, boolean includingExtensions) {

        // Builds one parenthesised group of documentMimeTypes equalities, plus a LIKE suffix term
        // per documentExtensions entry when requested. The group is then ANDed with the path or
        // volume filter; for example, path /sdcard/x gives "(...) AND (_data LIKE '/sdcard/x%')".
        StringBuilder selection = new StringBuilder();
        List<String> docsMimeTypes = MimeTypes.documentMimeTypes();

        selection.append("(");
        for (String mimeType : docsMimeTypes) {
            selection.append("(").append(MediaStore.Files.FileColumns.MIME_TYPE).append("=='" + mimeType + "'");
            selection.append(") OR ");
        }

        if (includingExtensions) {
            for (String ext : documentExtensions()) {
                selection.append("(").append(MediaStore.Files.FileColumns.DATA).append(" LIKE '%" + ext + "')");
                selection.append(" OR ");
            }
            selection.append("(").append(MediaStore.Files.FileColumns.DATA).append(" LIKE '%.rtf') ");
        }
        else
        {
            selection.append(" (")
                    .append(MediaStore.Files.FileColumns.MIME_TYPE)
                    .append("=='")
                    .append("text/plain")
                    .append("') ")
            ;
        }

        selection.append(")");

        if (currentPath == null) {
            selection.append(storageRootFilter());
        } else {
            selection.append(" AND (" + MediaStore.Files.FileColumns.DATA + " LIKE '" + currentPath + "%')");
        }
        return selection.toString();
    }


    /**
     * Same shape as mimeSelection but compares archive MIME types with COLLATE NOCASE, so stored
     * types differing only in case still match. With extensions it adds archiveFallbackExtensions
     * LIKE terms and closes with .zip; without them it closes with an application/rar match.
     */
    private static String archiveMimeSelection(String currentPath, boolean includingExtensions) {

        StringBuilder selection = new StringBuilder();
        List<String> archiveMimeTypes = MimeTypes.archiveMimeTypes();

        selection.append("(");
        for (String mimeType : archiveMimeTypes)
        {
            selection.append("(")
                    .append(MediaStore.Files.FileColumns.MIME_TYPE)
                    .append("=='" + mimeType + "'  COLLATE NOCASE ")
            ;
            selection.append(") OR ");
        }

        if (includingExtensions)
        {
            for (String ext : archiveFallbackExtensions()) {
                selection.append("(").append(MediaStore.Files.FileColumns.DATA).append(" LIKE '%" + ext + "')");
                selection.append(" OR ");
            }
            selection.append(" (")
                    .append(MediaStore.Files.FileColumns.DATA)
                    .append(" LIKE '%.zip') ")
            ;
        }
        else
        {
            selection.append(" (")
                    .append(MediaStore.Files.FileColumns.MIME_TYPE)
                    .append("=='application/rar' COLLATE NOCASE) ")
            ;
        }

        selection.append(")");

        if (currentPath == null) {
            selection.append(storageRootFilter());
        } else {
            selection.append(" AND (" + MediaStore.Files.FileColumns.DATA + " LIKE '" + currentPath + "%')");
        }
        return selection.toString();
    }

    /**
     * Archive selection including extension matches, used by buildSelection and fileSelection; the
     * category count in loadCategoryDetails uses the MIME-only form instead.
     */
    private static String archiveSelection(String currentPath) {
        return archiveMimeSelection(currentPath, true);
    }

    /**
     * Types 0, 1 and 5 query the audio, video and image tables of the external volume. Every other
     * type, including unknown ones, queries the general files table, so its selection must do all
     * the filtering.
     */
    public Uri contentUriFor(int fileType) {
        switch (fileType) {
            case 6:
                return MediaStore.Files.getContentUri("external");
            case 10:
                return MediaStore.Files.getContentUri("external");
            case 2:
                return MediaStore.Files.getContentUri("external");
            case 4:
                return MediaStore.Files.getContentUri("external");
            case 0:
                return MediaStore.Audio.Media.getContentUri("external");
            case 7:
                return MediaStore.Files.getContentUri("external");
            case 1:
                return MediaStore.Video.Media.getContentUri("external");
            case 5:
                return MediaStore.Images.Media.getContentUri("external");
            default:
                return MediaStore.Files.getContentUri("external");
        }
    }

    /**
     * The name expression strips everything up to the last separator from _data and LIKE-matches
     * the term anywhere in what remains. For "/sdcard/Docs/report.pdf", rtrim with the
     * separator-free characters as its set trims back to "/sdcard/Docs/". Replacing that prefix
     * with '' then leaves "report.pdf".
     */
    public String fileSelection(int fileType, String searchTerm, String currentPath) {

        // Matches the search term against the file name part of _data
        String fileNameExpression = "replace(_data, rtrim(_data, replace(_data, '" + File.separator + "', '' ) ), '')" +
                " LIKE   " +
                "'" +
                escapeLikeValue(searchTerm)
                ;

        // With a path and no term, only the path is checked, and the "_" wildcard requires at
        // least one character after it. With both, the path prefix and the name match are ANDed.
        if (!TextUtils.isEmpty(currentPath)) {
            if (TextUtils.isEmpty(searchTerm)) {
                fileNameExpression = "_data LIKE '%" +
                        currentPath +
                        "_%'"
                ;
            } else {
                fileNameExpression = "_data LIKE '" +
                        currentPath + "_%'" +
                        " AND " +
                        fileNameExpression
                ;
            }
        }

        // Types 10 and 4 reuse the category selections with a null path, so they also carry the
        // storage-volume filter. Types 8 and 9 only require a non-empty, non-null MIME type. Types
        // 0, 7 and unknown types use the name and path expression alone.
        switch (fileType) {
            case 0:
                return fileNameExpression;
            case 2:
                return "(" +
                        "_data LIKE '%.apk'" +
                        ")" +
                        " AND " +
                        "(" +
                        fileNameExpression +
                        ")"
                        ;
            case 10:
                return "(" +
                        archiveSelection(null) +
                        ")" +
                        " AND " +
                        "(" +
                        fileNameExpression +
                        ")"
                        ;
            case 4:
                return "(" +
                        documentSelection(null) +
                        ")" +
                        " AND " +
                        "(" +
                        fileNameExpression +
                        ")"
                        ;
            case 8:
            case 9:
                return
                        "(" +
                                MediaStore.Files.FileColumns.MIME_TYPE +
                                " != ''" +
                                " and " +
                                MediaStore.Files.FileColumns.MIME_TYPE +
                                " IS NOT NULL" +
                                ") AND (" +
                                fileNameExpression +
                                ")";

            case 7:
            default:
                return fileNameExpression;
        }
    }

    /**
     * One fresh entry per type, in this list order; loadCategoryDetails reorders its own copy by
     * loadingOrder and leaves this list's order alone.
     */
    public List<CategoryFileDetails> defaultCategories() {
        List<CategoryFileDetails> result = new ArrayList<>();

        result.add(createCategory(0));
        result.add(createCategory(1));
        result.add(createCategory(5));
        result.add(createCategory(2));
        result.add(createCategory(9));
        result.add(createCategory(7));
        result.add(createCategory(4));
        result.add(createCategory(10));
        result.add(createCategory(6));
        return result;
    }

    // Wraps the escaped term in LIKE wildcards, adding an escape clause when characters were escaped
    public static String escapeLikeValue(String searchTerm) {

        String searchExpression;
        String suffix = "";
        if (!TextUtils.isEmpty(searchTerm)) {
            searchExpression = SqlEscaper.escapeLike(searchTerm);
            // A longer result means escape characters were inserted, so the ESCAPE clause is
            // needed for them to count. For example, if escaping turns a 3-character term into 4
            // characters, "  escape '/' " follows the closing quote.
            if (searchExpression.length() > searchTerm.length())
                suffix = "  escape '/' ";
        } else
            searchExpression = searchTerm;
        // The closing quote is included here while fileSelection writes the opening one, so the
        // returned value ends the LIKE literal itself.
        return "%" + searchExpression + "%'" + suffix;
    }

    /**
     * Only types 2, 10 and 4 get loadingOrder 1, 2 and 3; all other types keep whatever
     * loadingOrder CategoryFileDetails starts with.
     */
    public CategoryFileDetails createCategory(int fileType) {
        CategoryFileDetails result = new CategoryFileDetails();
        result.fileType = fileType;
        if (2 == fileType)
        {
            result.loadingOrder = 1;
        }
        else if (10 == fileType)
        {
            result.loadingOrder = 2;
        }
        else if (4 == fileType)
        {
            result.loadingOrder = 3;
        }
        return result;
    }

    /**
     * Package totals: sizes are byte lengths of each package's source file, and counts are split
     * by the external-storage flag.
     */
    class AppStatistics {
        long totalSize = 0;
        long totalCount = 0;
        long internalSize = 0;
        long externalSize = 0;
        int internalCount = 0;
        int externalCount = 0;
    }

    /**
     * Full archive extension list. The selection builders instead use archiveFallbackExtensions,
     * whose LIKE terms plus the closing .zip term cover .7z, .rar, .jar and .zip.
     */
    public static String[] archiveExtensions() {
        return new String[]
                {
                        ".7z",
                        ".tar",
                        ".jar",
                        ".rar",
                        ".tar.gz",
                        ".zip"
                };
    }

    public static String[] archiveFallbackExtensions() {
        return new String[]
                {
                        ".7z",
                        ".rar",
                        ".jar"
                };
    }

    /**
     * Each entry becomes a "%ext" LIKE term in mimeSelection; .rtf is appended there as the
     * closing term rather than listed here.
     */
    public static String[] documentExtensions() {
        return new String[]
                {
                        ".pdf",
                        ".doc",
                        ".docx",
                        ".odt",
                        ".pages",
                        ".txt",
                        ".wps",
                        ".ppt",
                        ".pptx",
                        ".xlsx",
                        ".csv",
                        ".epub",
                        ".xps"
                };
    }

    /**
     * Ascending by loadingOrder with ties reported equal, which keeps the stable sort's input
     * order; explicit comparisons also avoid the int overflow that subtracting could hit.
     */
    public class CategoryComparator implements Comparator<CategoryFileDetails> {
        @Override
        public int compare(CategoryFileDetails lhs, CategoryFileDetails rhs) {
            return (lhs.loadingOrder < rhs.loadingOrder ? -1 :
                    (lhs.loadingOrder == rhs.loadingOrder ? 0 : 1));
        }
    }
}
