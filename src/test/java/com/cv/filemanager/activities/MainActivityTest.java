/*
 * Drives MainActivity through Robolectric: home screen contents and toolbar colours, a language
 * change, drawer navigation, storage cards, a media broadcast, bookmarks and the back-press exit
 * rules. Each test builds its own activity, and start also idles the main looper so posted work
 * has run before the assertions. SFMApp.cachedDonationState is static and shared between tests, so
 * the @After method clears it. Tests that need a paid user set it to true before starting.
 */
package com.cv.filemanager.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.util.TypedValue;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.cv.filemanager.R;
import com.cv.filemanager.browser.AppFragment;
import com.cv.filemanager.browser.FileBrowserFragment;
import com.cv.filemanager.browser.FtpFragment;
import com.cv.filemanager.browser.HomeFragment;
import com.cv.filemanager.database.Bookmarks;
import com.cv.filemanager.drawer.StorageDrawerItem;
import com.cv.filemanager.filemanager.BookmarkManager;
import com.cv.filemanager.filemanager.LocaleChangedEvent;
import com.cv.filemanager.proApp.InAppActivity;
import com.cv.filemanager.smb.SmbConnectionsFragment;
import com.cv.filemanager.utils.SFMApp;
import com.mikepenz.materialdrawer.model.ExpandableDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp")
public class MainActivityTest {

    @After
    public void unpaid() {
        // Reset after every test so one test's paid state cannot change another test's back-press
        // behaviour.
        SFMApp.cachedDonationState = null;
    }

    private static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    private static void idle() {
        // Runs every task posted to the main looper so far. Background threads still working are
        // not waited for.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startsOnHomeWithStorageCardsAndCategoryTiles() {
        MainActivity activity = start();

        assertTrue(activity.getCurrentFragment() instanceof HomeFragment);
        RecyclerView cards = activity.findViewById(R.id.storage_list);
        // At least one card is required, since the number of storages depends on the environment.
        // The first card must be internal storage.
        assertTrue(cards.getAdapter().getItemCount() >= 1);
        TextView name = cards.getChildAt(0).findViewById(R.id.name_text);
        assertEquals(activity.getString(R.string.internal_storage), name.getText().toString());
        RecyclerView tiles = activity.findViewById(R.id.category_grid);
        assertEquals(9, tiles.getAdapter().getItemCount());

        // no colour chosen: the toolbar takes the theme's primary colour, under its white title
        TypedValue primary = new TypedValue();
        // Resolving the attribute gives the theme's own colour, to compare with what the toolbar
        // actually draws.
        activity.getTheme().resolveAttribute(androidx.appcompat.R.attr.colorPrimary, primary, true);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        int background = ((ColorDrawable) toolbar.getBackground()).getColor();
        assertEquals(primary.data, background);
        assertEquals(255, Color.alpha(background));
        // Child 0 of the toolbar is taken to be its title view.
        assertEquals(Color.WHITE, ((TextView) toolbar.getChildAt(0)).getCurrentTextColor());
    }

    @Test
    public void theLanguageChosenInTheSettingsRebuildsTheScreenInIt() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity before = controller.get();
        // The language is changed while the activity is paused, so the sticky event is already
        // waiting when it resumes.
        controller.pause();
        SFMApp.getInstance().getPrefs().put("SELECTED_LANGUAGE_KEY", "de");
        EventBus.getDefault().postSticky(new LocaleChangedEvent());
        controller.resume();
        idle();

        // Resuming with the event pending recreates the activity, so the controller now holds a
        // new instance.
        assertNotSame(before, controller.get());
        assertEquals("de", controller.get().getResources().getConfiguration().getLocales().get(0).getLanguage());
        // The sticky event is removed once handled, so a later resume cannot trigger another
        // rebuild.
        assertNull(EventBus.getDefault().getStickyEvent(LocaleChangedEvent.class));
    }

    @Test
    public void drawerListsItsItemsAndEachOpensItsScreen() {
        MainActivity activity = start();
        List<Long> ids = new ArrayList<>();
        for (IDrawerItem item : activity.drawerController.drawer.getDrawerItems()) {
            ids.add(item.getIdentifier());
        }
        // Each of these identifiers must be among the drawer's top-level items.
        for (long id : new long[]{57, 70, 73, 71, 72, 60, 68}) {
            assertTrue("item " + id, ids.contains(id));
        }
        assertTrue(activity.drawerController.drawer.getPosition(62L) >= 0); // the expanded group's items
        // Two items are found in the sticky footer rather than in the list.
        assertTrue(activity.drawerController.drawer.getStickyFooterPosition(67L) >= 0);
        assertTrue(activity.drawerController.drawer.getStickyFooterPosition(59L) >= 0);

        // Each open is followed by idle, so the fragment transaction has run before the current
        // fragment is checked.
        activity.drawerController.openDrawerItem(61, true);
        idle();
        assertTrue(activity.getCurrentFragment() instanceof FtpFragment);
        activity.drawerController.openDrawerItem(58, true);
        idle();
        assertTrue(activity.getCurrentFragment() instanceof SmbConnectionsFragment);
        activity.drawerController.openDrawerItem(60, true);
        idle();
        assertTrue(activity.getCurrentFragment() instanceof AppFragment);
        activity.drawerController.openDrawerItem(57, true);
        idle();
        assertTrue(activity.getCurrentFragment() instanceof HomeFragment);

        // Selecting a footer item starts an activity instead of swapping fragments, and
        // getNextStartedActivity returns the intent it used.
        activity.drawerController.drawer.setStickyFooterSelection(59L, true);
        assertEquals(SettingActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.drawerController.drawer.setStickyFooterSelection(67L, true);
        Intent premium = shadowOf(activity).getNextStartedActivity();
        assertEquals(InAppActivity.class.getName(), premium.getComponent().getClassName());
    }

    @Test
    public void internalStorageCardOpensTheBrowserAndBackReturnsHome() {
        MainActivity activity = start();
        RecyclerView cards = activity.findViewById(R.id.storage_list);

        cards.getChildAt(0).performClick();
        idle();
        assertTrue(activity.getCurrentFragment() instanceof FileBrowserFragment);

        activity.onBackPressed();
        idle();
        assertTrue(activity.getCurrentFragment() instanceof HomeFragment);
        // The activity must stay open: back from the browser is handled by going home.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aMountedMediumReloadsTheHomeScreensStorages() {
        MainActivity activity = start();

        // Only the action is what this test relies on. The reload reports itself through a toast.
        activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(new File("/storage/0A1B-2C3D"))));
        idle();

        assertEquals(activity.getString(R.string.media_reloaded), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aStorageThatCannotBeShownFallsBackWithoutLooping() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.pause().stop(); // no fragment can be committed now

        // A null result shows openInternalStorage gives up when the fragment cannot be shown,
        // instead of retrying.
        assertNull(controller.get().drawerController.openInternalStorage());
    }

    @Test
    public void aBookmarkWithoutAHistoryIsListedUnderItsStoragesPath() {
        // Saved before start so the drawer is built with it. Its history is cleared so the
        // description must come from the bookmark's storage device path.
        Bookmarks bookmark = BookmarkManager.bookmarkForPath(Environment.getExternalStorageDirectory() + "/Music", "Music");
        bookmark.browserHistory = null;
        BookmarkManager.saveBookmark(bookmark, null);

        MainActivity activity = start();

        // The group with identifier 73 holds the bookmark items.
        ExpandableDrawerItem group = (ExpandableDrawerItem) activity.drawerController.drawer.getDrawerItem(73L);
        for (Object item : group.getSubItems()) {
            if (((StorageDrawerItem) item).bookmark.name.equals("Music")) {
                assertEquals(bookmark.uniqueStorageDevice.getPath(),
                        String.valueOf(((StorageDrawerItem) item).getDescription().getText()));
                return;
            }
        }
        // Reached only if no sub-item is named Music.
        throw new AssertionError("no Music bookmark");
    }

    @Test
    public void twoBacksOnHomeExitAndThePremiumFirstPressDoesNot() {
        // With the paid state set, home uses the plain two-press exit: the first back does not
        // finish and the second does.
        SFMApp.cachedDonationState = true;
        MainActivity activity = start();

        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unpaidBackOnHomeShowsTheExitDialog() {
        MainActivity activity = start();

        // For an unpaid user the first back opens the exit dialog and leaves the activity running.
        activity.onBackPressed();

        assertFalse(activity.isFinishing());
        // ShadowDialog tracks the most recently shown dialog, here the exit dialog.
        assertNotNull(ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
