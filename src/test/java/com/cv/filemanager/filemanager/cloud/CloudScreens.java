package com.cv.filemanager.filemanager.cloud;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.cv.filemanager.R;
import com.cv.filemanager.activities.MainActivity;
import com.cv.filemanager.addcloudwizard.CloudWizardActivity;
import com.cv.filemanager.browser.FileBrowserFragment;
import com.cv.filemanager.browser.Screens;
import com.cv.filemanager.database.SType;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * What the cloud tests do on the screens: sign in through the wizard opened from the drawer, open
 * the saved storage from the drawer, and use the row menu and the dialogs of the file list.
 */
public final class CloudScreens {

    private CloudScreens() {
    }

    /** Opens the wizard from the drawer, as the "add cloud" item does. */
    public static CloudWizardActivity openWizard(MainActivity activity) {
        activity.drawerController.openCloudWizard();
        return Robolectric.buildActivity(CloudWizardActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
    }

    /** Taps a choice in the list of the choice page on screen. */
    public static void choose(Activity wizard, String choice) {
        ListView list = find(wizard.getWindow().getDecorView(), ListView.class, choice);
        if (list == null) {
            throw new AssertionError("no choice " + choice);
        }
        Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (choice.equals(adapter.getItem(i))) {
                list.performItemClick(null, i, i);
                idle();
            }
        }
    }

    /** Taps Next (or Save). */
    public static void next(Activity wizard) {
        wizard.findViewById(R.id.next_button).performClick();
        idle();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps the card of the login page and waits for the sign-in to end; returns the card's title. */
    public static String signIn(Activity wizard) throws InterruptedException {
        wizard.findViewById(R.id.card).performClick();
        for (int i = 0; i < 500 && !text(wizard, R.id.cloud_setup_title).matches("Connected|Retry"); i++) {
            idle();
            Thread.sleep(20);
        }
        return text(wizard, R.id.cloud_setup_title);
    }

    /** Back from the wizard: the drawer lists the storage, whose item is tapped; its root is listed. */
    public static FileBrowserFragment openFromDrawer(ActivityController<MainActivity> main, SType type)
            throws InterruptedException {
        main.pause().resume();
        main.get().drawerController.onDrawerItemClick(null, 0, Screens.drawerItem(main.get(), type));
        FileBrowserFragment fragment = main.get().getFileBrowserFragment();
        Screens.waitForList(fragment);
        return fragment;
    }

    /** Taps the row's menu button, then the bottom sheet's item with the title. */
    public static void rowMenu(FileBrowserFragment fragment, String name, int title) {
        Screens.layOut(fragment.getView());
        Screens.row(fragment, name).findViewById(R.id.properties).performClick();
        View item = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class,
                fragment.getString(title));
        ((View) item.getParent()).performClick();
    }

    /** The newest dialog, once a background step has shown it. */
    public static MaterialDialog dialog() throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            idle();
            if (ShadowDialog.getLatestDialog() instanceof MaterialDialog && ShadowDialog.getLatestDialog().isShowing()) {
                return (MaterialDialog) ShadowDialog.getLatestDialog();
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no dialog");
    }

    /** The message of the newest alert, once a background step has shown it. */
    public static String message() throws InterruptedException {
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Taps the toolbar's paste, then runs the copy it starts. */
    public static void paste(MainActivity activity) throws Exception {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.paste_option));
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        Screens.runStartedServices();
    }

    /** Types the text into the newest dialog's field of the id and taps OK. */
    public static void answer(int field, String text) throws InterruptedException {
        MaterialDialog dialog = dialog();
        ((TextView) dialog.findViewById(field)).setText(text);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
    }

    /** Adds a viewer app that opens any type, so that an open ends in its VIEW intent. */
    public static void addViewer() throws Exception {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName viewer = new ComponentName("org.viewer", "org.viewer.View");
        pm.addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("*/*");
        pm.addIntentFilterForActivity(viewer, filter);
    }

    /** Runs the main looper until the condition holds. */
    public static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("waited in vain");
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first view of the class under view that shows the text (a TextView) or offers it (a ListView). */
    @SuppressWarnings("unchecked")
    static <T extends View> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view)) {
            if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
                return (T) view;
            }
            if (view instanceof ListView) {
                Adapter adapter = ((ListView) view).getAdapter();
                for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                    if (text.equals(adapter.getItem(i))) {
                        return (T) view;
                    }
                }
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
