/*
 * Opens SettingActivity through Robolectric and drives the SettingsFragment in its
 * settings_container by calling the preference listeners directly. Each test then checks stored
 * preferences, sticky EventBus events, dialogs, and the activities or services started. List
 * choices go through MaterialDialog, so pick lays out the dialog's RecyclerView to make its rows
 * exist and then clicks one. click idles the main looper so posted work, such as showing a dialog,
 * has run before the next step. Started intents are read back from the activity's shadow in the
 * order they were started.
 */
package com.cv.filemanager.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.Preference;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.cv.filemanager.R;
import com.cv.filemanager.activities.BaseActivity;
import com.cv.filemanager.activities.ColorSettingsPreferences;
import com.cv.filemanager.activities.InternalSettingsActivity;
import com.cv.filemanager.activities.SettingActivity;
import com.cv.filemanager.filemanager.LocaleChangedEvent;
import com.cv.filemanager.filemanager.OptionFlags;
import com.cv.filemanager.filemanager.RootModeChangedEvent;
import com.cv.filemanager.operation.CacheHandlerIntentService;
import com.cv.filemanager.security.CustomPinActivity;
import com.cv.filemanager.utils.FileManagerUtils;
import com.cv.filemanager.utils.SFMApp;
import com.cv.filemanager.view.prefview.CheckBx;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    /**
     * Both fields are set again for each test by open. Static fields such as
     * FileManagerUtils.cachedRecentFilesCount and BaseActivity.rootModeEnabled are not reset here.
     */
    private SettingActivity activity;
    private SettingsFragment fragment;

    @Before
    public void open() {
        activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        fragment = (SettingsFragment) activity.getFragmentManager().findFragmentById(R.id.settings_container);
    }

    /**
     * Calls the click listener directly instead of tapping the row, so a preference without a
     * listener would throw here. The preference is returned for further checks.
     */
    private Preference click(String key) {
        Preference preference = fragment.findPreference(key);
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        ShadowLooper.idleMainLooper();
        return preference;
    }

    private static MaterialDialog dialog() {
        // The cast holds only when the last dialog shown is a MaterialDialog.
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps a row of the latest list dialog, as its adapter does. */
    private static void pick(int index) {
        MaterialDialog dialog = dialog();
        RecyclerView list = dialog.getRecyclerView();
        // A RecyclerView creates no rows until it is measured and laid out. A height of 3000 gives
        // room for every row, so findViewHolderForAdapterPosition does not return null for lower
        // indexes.
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 3000);
        list.findViewHolderForAdapterPosition(index).itemView.performClick();
        ShadowLooper.idleMainLooper();
    }

    private Intent nextStarted() {
        // Each call takes one intent off the shadow's list, so repeated calls walk through the
        // starts in order and return null once none remain.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void gridColumnsAndRecentFilesCountAreStored() {
        click("columns");
        pick(2);
        // Row 2 stores the string "3" and row 0 the string "-1" in the fragment's shared
        // preferences.
        assertEquals("3", fragment.sharedPrefs.getString("columns", null));
        click("columns");
        pick(0);
        assertEquals("-1", fragment.sharedPrefs.getString("columns", null));

        // The cached count is set first so the test can see that choosing a new count clears it
        // back to null.
        FileManagerUtils.cachedRecentFilesCount = 100;
        click("recent_files_count");
        // Row 4 stores 300 as an int in the app's preference store.
        pick(4);
        assertEquals(300, SFMApp.getInstance().getPrefs().get("recent_files_count", 0));
        assertNull(FileManagerUtils.cachedRecentFilesCount);
    }

    @Test
    public void listOptionsPostStickyOptionFlagsAndRootModeSetsTheFlag() {
        String[] keys = {"showHidden", "showFileSize", "showFolderSize", "showDividers", "show_full_name"};
        for (String key : keys) {
            // Cleared each round, so the sticky OptionFlags read below comes from this key's
            // change and not from the key before it.
            EventBus.getDefault().removeAllStickyEvents();
            Preference preference = fragment.findPreference(key);
            assertTrue(preference.getOnPreferenceChangeListener().onPreferenceChange(preference, true));
            OptionFlags flags = EventBus.getDefault().getStickyEvent(OptionFlags.class);
            // Only checks that one of the three flags is set for each key; it does not tie a key
            // to a particular flag.
            assertTrue(key, flags.hidden || flags.sizes || flags.dividers);
        }

        Preference root = fragment.findPreference("rootmode");
        // Turning root mode off clears the static flag and posts a sticky RootModeChangedEvent.
        root.getOnPreferenceChangeListener().onPreferenceChange(root, false);
        assertFalse(BaseActivity.rootModeEnabled);
        assertTrue(EventBus.getDefault().getStickyEvent(RootModeChangedEvent.class) != null);
    }

    @Test
    public void aChosenLanguageIsSavedPostedAndTheScreenRestartsInIt() {
        click("language_settings");
        // Index 2 of the language list saves "de"; after the restart, the summary shows that
        // entry's label and code.
        dialog().setSelectedIndex(2);
        dialog().getActionButton(DialogAction.POSITIVE).performClick();

        assertEquals("de", SFMApp.getInstance().getPrefs().get("SELECTED_LANGUAGE_KEY", (String) null));
        // removeStickyEvent both checks that the event was posted and clears it for later tests.
        assertTrue(EventBus.getDefault().removeStickyEvent(LocaleChangedEvent.class) != null);
        assertTrue(activity.isFinishing());
        Intent restart = nextStarted();
        assertEquals(SettingActivity.class.getName(), restart.getComponent().getClassName());
        // Building the activity again from the restart intent shows that the new locale is applied
        // to its resources.
        Activity again = Robolectric.buildActivity(SettingActivity.class, restart).setup().get();
        assertEquals("de", again.getResources().getConfiguration().getLocales().get(0).getLanguage());
        SettingsFragment shown = (SettingsFragment) again.getFragmentManager().findFragmentById(R.id.settings_container);
        assertEquals("Deutsch--de", shown.findPreference("language_settings").getSummary().toString());
    }

    @Test
    public void clearCacheAndANewCacheLimitStartTheCacheService() {
        click("clear_cache");
        Intent clear = shadowOf(activity).getNextStartedService();
        assertEquals(CacheHandlerIntentService.class.getName(), clear.getComponent().getClassName());
        // Clear cache sends the delete-all extra. Picking a limit stores CACHE_SIZE and starts the
        // same service without the extra, so that run only trims the cache to the new limit.
        assertTrue(clear.getBooleanExtra("DELETE_ALL_CACHE", false));

        click("cache_limit");
        pick(0);
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(26214400L, SFMApp.getInstance().getPrefs().get("CACHE_SIZE", 0L));
        Intent trim = shadowOf(activity).getNextStartedService();
        assertEquals(CacheHandlerIntentService.class.getName(), trim.getComponent().getClassName());
        assertFalse(trim.hasExtra("DELETE_ALL_CACHE"));
    }

    @Test
    public void pinLockIsTurnedOnChangedAndOffThroughThePinScreen() {
        CheckBx lock = (CheckBx) fragment.findPreference("enable_lock");
        // The listener returns false, so the box stays unchanged until the PIN screen reports
        // back. Enabling starts that screen with type 0 and request code 1242, changing with type
        // 2 and 1243, and disabling with type 1.
        assertFalse(lock.getOnPreferenceChangeListener().onPreferenceChange(lock, true));
        ShadowActivity.IntentForResult enable = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CustomPinActivity.class.getName(), enable.intent.getComponent().getClassName());
        assertEquals(0, enable.intent.getIntExtra("type", -1));
        assertEquals(1242, enable.requestCode);
        // RESULT_OK from the PIN screen checks the box and enables the change_password row.
        shadowOf(activity).receiveResult(enable.intent, Activity.RESULT_OK, null);
        assertTrue(lock.isChecked());
        assertTrue(fragment.findPreference("change_password").isEnabled());

        click("change_password");
        ShadowActivity.IntentForResult change = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(2, change.intent.getIntExtra("type", -1));
        assertEquals(1243, change.requestCode);

        lock.getOnPreferenceChangeListener().onPreferenceChange(lock, false);
        ShadowActivity.IntentForResult disable = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, disable.intent.getIntExtra("type", -1));
        // A cancelled disable leaves the lock on; only RESULT_OK turns it off.
        shadowOf(activity).receiveResult(disable.intent, Activity.RESULT_CANCELED, null);
        assertTrue(lock.isChecked());
        lock.getOnPreferenceChangeListener().onPreferenceChange(lock, false);
        disable = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(disable.intent, Activity.RESULT_OK, null);
        assertFalse(lock.isChecked());
    }

    @Test
    public void feedbackLinksThemeAndVersionOpenTheirScreens() {
        click("feedback");
        assertEquals(activity.getString(R.string.feedback_title), dialog().getTitleView().getText().toString());

        click("feedback_via_email");
        // The feedback mail is wrapped in a chooser, and its text carries device details starting
        // with "MODEL: ".
        Intent mail = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("MODEL: "));

        click("website");
        // The website and privacy rows start intents whose data is the page address.
        assertEquals("http://www.vendor.example/", nextStarted().getData().toString());
        click("privacy");
        assertEquals("https://policy.vendor.example/", nextStarted().getData().toString());
        click("theme");
        assertEquals(ColorSettingsPreferences.class.getName(), nextStarted().getComponent().getClassName());

        Preference version = fragment.findPreference("version");
        assertEquals("Version:- 3.3.4", version.getTitle().toString());
        // Twenty-nine taps start nothing and the thirtieth opens InternalSettingsActivity, so the
        // tap count must reach thirty within this activity instance.
        for (int i = 0; i < 29; i++) {
            click("version");
        }
        assertNull(nextStarted());
        click("version");
        assertEquals(InternalSettingsActivity.class.getName(), nextStarted().getComponent().getClassName());

        Toolbar toolbar = activity.findViewById(R.id.settings_toolbar);
        // The up arrow is found by type among the toolbar's children; clicking it must finish the
        // activity.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick(); // the up arrow
            }
        }
        assertTrue(activity.isFinishing());
    }
}
