/*
 * Fills row image views asynchronously. load shows a cached drawable or the placeholder at once,
 * then decodes on a shared two-thread pool and posts the result back to the main thread. The
 * view's icon_thumb tag holds the path the view is waiting for, and a background result is applied
 * only if the tag still names that path. clear resets the tag, which drops any pending result.
 * Decoded drawables go into a per-instance cache keyed by path.
 */
package com.cv.filemanager.view.thumbnail;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.cv.filemanager.R;
import com.cv.filemanager.database.SFile;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads the small pictures of list rows that Glide does not handle: the icon of an app package
 * (.apk) and, for other local files, a down-sampled picture of the image. Results are kept in a
 * memory cache by path; a row that got another file meanwhile (recycled view) is left alone.
 */
public class ThumbnailAdapter {

    /**
     * Static, so it is shared by every adapter instance, and at most two decodes run at once
     * across all of them.
     */
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2);

    private final Activity activity;
    private final boolean showThumbs;
    private final boolean grid;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * No sizeOf is given, so the limit is 100 drawables by count, not by bytes.
     */
    private final LruCache<String, Drawable> cache = new LruCache<>(100);

    public ThumbnailAdapter(Activity activity, boolean showThumbs, boolean grid) {
        this.activity = activity;
        this.showThumbs = showThumbs;
        this.grid = grid;
    }

    public void clearCache() {
        // Entries are keyed by path only, so a file that changed keeps its old picture until this
        // runs or the entry is evicted.
        cache.evictAll();
    }

    /**
     * Forgets a pending load for the view and empties it.
     */
    public void clear(ImageView view) {
        view.setTag(R.id.icon_thumb, null);
        view.setImageDrawable(null);
    }

    /**
     * Shows the cached picture of path, else the placeholder until the picture is loaded. With
     * thumbnails off only the placeholder is shown.
     */
    public void load(final ImageView view, final String path, BitmapDrawable placeholder, SFile file) {
        Drawable cached = path == null ? null : cache.get(path);
        if (cached != null) {
            view.setImageDrawable(cached);
            return;
        }
        view.setImageDrawable(placeholder);
        // This check runs after the placeholder is set, so a skipped view never keeps a previous
        // row's picture.
        if (!showThumbs || path == null || (file != null && file.isDirectory())) {
            return;
        }
        // The tag must be set before the work is queued, because the posted result is compared
        // against it.
        view.setTag(R.id.icon_thumb, path);
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final Drawable drawable = loadDrawable(path);
                // A failed load is not cached, so the next load of the same path tries again.
                if (drawable == null) {
                    return;
                }
                // Cached even if the row has moved on, so the next bind of that path shows the
                // picture at once.
                cache.put(path, drawable);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A view that was recycled to another path, or cleared, keeps what it
                        // shows.
                        if (path.equals(view.getTag(R.id.icon_thumb))) {
                            view.setImageDrawable(drawable);
                        }
                    }
                });
            }
        });
    }

    Drawable loadDrawable(String path) {
        try {
            if (path.toLowerCase().endsWith(".apk")) {
                PackageManager pm = activity.getPackageManager();
                PackageInfo info = pm.getPackageArchiveInfo(path, 0);
                if (info == null || info.applicationInfo == null) {
                    return null;
                }
                ApplicationInfo app = info.applicationInfo;
                // The icon is read from the archive itself, which is not installed.
                app.sourceDir = path;
                // With both source paths on the archive, loadIcon reads the icon from the
                // archive's own resources.
                app.publicSourceDir = path;
                return app.loadIcon(pm);
            }
            // Target edge in pixels: 128dp for grid tiles and 48dp for list rows, which is 96 px
            // for a list row at density 2.
            int size = (int) ((grid ? 128 : 48) * activity.getResources().getDisplayMetrics().density);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the dimensions. For a file that is not an image they stay
            // at -1, the loop does not run, and the full decode returns null.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            int sample = 1;
            // Doubles the power-of-two sample while both halved sides stay at least size. A
            // 4000x3000 picture with size 96 goes 2, 4, 8, 16 and stops at 16 because 3000 / 32 =
            // 93 < 96, decoding to about 250 by 188.
            while (options.outWidth / (sample * 2) >= size && options.outHeight / (sample * 2) >= size) {
                sample *= 2;
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = sample;
            Bitmap bitmap = BitmapFactory.decodeFile(path, options);
            return bitmap == null ? null : new BitmapDrawable(activity.getResources(), bitmap);
        } catch (Exception e) {
            return null;
        }
    }
}
