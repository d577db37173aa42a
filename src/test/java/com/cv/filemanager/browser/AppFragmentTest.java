/*
 * Opens a storage first, then switches MainActivity's drawer to the apps screen and checks its
 * toolbar title and empty subtitle. Next, it installs a made-up package in Robolectric's shadow
 * package manager and sends a package-added broadcast. The app list must then grow by one.
 * waitForItems polls the adapter while idling the main looper, because the list fills
 * asynchronously.
 */
package com.cv.filemanager.browser;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.cv.filemanager.R;
import com.cv.filemanager.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppFragmentTest {

    @Test
    public void showsItsTitleListsInstalledAppsAndReloadsWhenOneIsAdded() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((RecyclerView) activity.findViewById(R.id.storage_list)).getChildAt(0).performClick();
        Screens.waitForList((FileBrowserFragment) activity.getCurrentFragment());
        activity.drawerController.openDrawerItem(60, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.drawer_apps), activity.getSupportActionBar().getTitle().toString());
        assertNull(activity.getSupportActionBar().getSubtitle());
        RecyclerView list = activity.getCurrentFragment().getView().findViewById(R.id.app_list);
        int before = waitForItems(list, 1);

        PackageInfo notes = new PackageInfo();
        notes.packageName = "org.example.notes";
        notes.applicationInfo = new ApplicationInfo();
        notes.applicationInfo.packageName = notes.packageName;
        // The package must be in the shadow package manager before the broadcast, so the reload it
        // triggers can find it.
        shadowOf(activity.getPackageManager()).installPackage(notes);
        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:org.example.notes")));

        assertEquals(before + 1, waitForItems(list, before + 1));
    }

    /** The list's item count once it reaches the given count (or after two seconds). */
    private static int waitForItems(RecyclerView list, int count) throws InterruptedException {
        // Runs up to 100 rounds of idle plus a 20 ms sleep, about two seconds, and returns
        // whatever count it reached, so the caller's assert shows the real value.
        for (int i = 0; i < 100 && list.getAdapter().getItemCount() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return list.getAdapter().getItemCount();
    }
}
