/*
 * Static helpers shared by the browser tests. They drive the main looper and lay views out at a
 * fixed phone size, find rows and drawer items in what is on screen, run recorded intent services
 * synchronously, fire the list's refresh listener and register a catch-all viewer. The private
 * constructor keeps the class from being instantiated.
 */
package com.cv.filemanager.browser;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.cv.filemanager.R;
import com.cv.filemanager.activities.MainActivity;
import com.cv.filemanager.database.SType;
import com.cv.filemanager.drawer.StorageDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Field;
import java.time.Duration;

/**
 * What the tests do on the app's screens as a user sees them: wait for a folder's listing, lay a
 * screen out, find a file's row or a storage's drawer item.
 */
public final class Screens {

    private Screens() {
    }

    /** Runs the main looper until the fragment's folder loader has delivered, then lays it out. */
    public static void waitForList(FileBrowserFragment fragment) throws InterruptedException {
        // Up to 500 rounds of idling and 10 ms sleeps give the background loader about five
        // seconds to finish.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (fragment.loadTask != null && fragment.loadTask.getStatus() == AsyncTask.Status.FINISHED) {
                layOut(fragment.getView());
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("the folder was not listed");
    }

    /** Lays the view out on a phone's screen. */
    public static void layOut(View view) {
        // Exact 1080 × 1920 specs let the recycler lay out its rows without a window.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    /** The row of the file named so, in the laid out list. */
    public static View row(FileBrowserFragment fragment, String name) {
        RecyclerView list = fragment.recyclerView;
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only children the recycler has laid out are searched, so a row scrolled off screen
            // is reported as missing.
            TextView text = list.getChildAt(i).findViewById(R.id.firstline);
            if (text != null && name.contentEquals(text.getText())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row for " + name);
    }

    /** The drawer's item of a storage of this type, or null. */
    public static StorageDrawerItem drawerItem(MainActivity activity, SType type) {
        // With several matches the last one in drawer order is kept.
        StorageDrawerItem found = null;
        for (IDrawerItem item : activity.drawerController.drawer.getDrawerItems()) {
            if (item instanceof StorageDrawerItem && ((StorageDrawerItem) item).device != null
                    && ((StorageDrawerItem) item).device.getType() == type) {
                found = (StorageDrawerItem) item;
            }
        }
        return found;
    }

    /**
     * Runs the intent services that the app started (copy, delete, download, archive ...), as the
     * system would, until none is left, then lets the main thread see their ends.
     */
    @SuppressWarnings("unchecked")
    public static void runStartedServices() throws ClassNotFoundException {
        // The loop drains the queue; services that start others while they run add intents, which
        // the loop picks up too.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            Class<?> service = Class.forName(intent.getComponent().getClassName());
            // Services that are not IntentServices are taken off the queue without running.
            if (IntentService.class.isAssignableFrom(service)) {
                // handleIntent runs the service's work synchronously on the test thread.
                Robolectric.buildIntentService((Class<? extends IntentService>) service, intent).create().handleIntent();
            }
        }
        // A second of looper time lets results posted to the main thread arrive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Pulls the list down, as a swipe does: its refresh listener runs. */
    public static void pullToRefresh(FileBrowserFragment fragment) throws Exception {
        // The listener is read through reflection from the private mListener field, because no
        // swipe gesture is performed; a rename of that field in the library breaks this.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(fragment.refreshLayout)).onRefresh();
    }

    /** Adds a viewer app that opens any type, so that an open ends in its VIEW intent. */
    public static void addViewer() throws Exception {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName viewer = new ComponentName("org.viewer", "org.viewer.View");
        pm.addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        // Implicit startActivity matches only filters with the DEFAULT category, so the viewer
        // needs it to be chosen.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("*/*");
        pm.addIntentFilterForActivity(viewer, filter);
    }
}
