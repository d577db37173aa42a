/*
 * Robolectric tests that build MainActivity from a given intent and open a browser tab on a fresh
 * folder of six small files. Each file's content is its own name. The tests tap rows, long-press
 * rows and run action-mode items. They then read the resulting intent from the activity's shadow
 * and read each content uri back through the content resolver to compare its bytes with the file
 * name. setUp must run before start, and start before any row lookup, because start builds the
 * fragment whose laid-out list the helpers search.
 */
package com.cv.filemanager.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.cv.filemanager.R;
import com.cv.filemanager.activities.MainActivity;
import com.cv.filemanager.database.SType;
import com.cv.filemanager.database.UniqueStorageDevice;
import com.cv.filemanager.filemanager.StorageTabs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

/** Open, open with, share and pick through the file list, and files handed in. */
@RunWith(RobolectricTestRunner.class)
public class FileOpenShareTest {

    private File root;
    private MainActivity activity;
    private FileBrowserFragment fragment;

    @Before
    public void setUp() throws Exception {
        // nanoTime makes a new folder name for every run, so files left by earlier tests never
        // show up in the listing.
        root = new File(Environment.getExternalStorageDirectory(), "open-" + System.nanoTime());
        root.mkdirs();
        for (String name : new String[]{"a.txt", "b.png", "c.pdf", "d.mp4", "e.mp3", "f.qqq"}) {
            try (FileOutputStream out = new FileOutputStream(new File(root, name))) {
                // Writing the name as the content lets assertReadable check a uri by comparing
                // what it reads with the file's name.
                out.write(name.getBytes());
            }
        }
        // The viewer is registered before the activity is built, so VIEW intents resolve to it
        // rather than finding no target.
        Screens.addViewer();
    }

    private void start(Intent intent) throws InterruptedException {
        // setup() runs create, start and resume. The intent's action (MAIN, a pick action or VIEW)
        // decides what mode the activity starts in.
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Opens the test folder as an internal-storage tab; waitForList then idles until it is
        // loaded and laid out, so row() can find its children.
        fragment = activity.drawerController.createFileSystemFragment(StorageTabs.getOrCreateTab(
                new UniqueStorageDevice(SType.INTERNAL, root.getPath(), null)));
        Screens.waitForList(fragment);
    }

    private void layOut() {
        Screens.layOut(fragment.getView());
    }

    private View row(String name) {
        return Screens.row(fragment, name);
    }

    /** Long-presses the rows, then taps the action bar item. */
    private void selectAndTap(int action, String... names) {
        for (String name : names) {
            row(name).performLongClick();
            // Laying out after each long press lets the list and action mode update before the
            // next row is looked up.
            layOut();
        }
        // Checking visibility first makes a hidden item fail here, instead of the tap silently
        // doing nothing.
        assertTrue(fragment.actionMode.getMenu().findItem(action).isVisible());
        fragment.actionMode.getMenu().performIdentifierAction(action, 0);
        // Idling runs the posted work, such as showing a dialog or starting an activity, before
        // the caller checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Chooses a row of the open-as dialog and returns the VIEW intent inside the chooser. */
    private Intent chooseOpenAs(int position) {
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.open_as), dialog.getTitleView().getText().toString());
        RecyclerView items = dialog.getRecyclerView();
        // The dialog's list has no laid-out window in Robolectric, so it is measured and laid out
        // by hand; without this findViewHolderForAdapterPosition would return null.
        items.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        items.layout(0, 0, 1000, 2000);
        items.findViewHolderForAdapterPosition(position).itemView.performClick();
        // The chosen type is sent wrapped in a chooser, so the VIEW intent is read from its
        // EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** The uri is the app's FileProvider's and reads back the file's bytes. */
    private void assertReadable(Uri uri, String name) throws Exception {
        assertEquals("content", uri.getScheme());
        assertEquals("com.cv.filemanager.fileprovider", uri.getAuthority());
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            assertEquals(name, new String(in.readAllBytes()));
        }
    }

    private void assertView(Intent intent, String type, String name) throws Exception {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(type, intent.getType());
        // Without the read grant flag, the receiving app could not open the content uri.
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertReadable(intent.getData(), name);
    }

    @Test
    public void tapOpensEachFileWithItsTypeAndAudioAsAudio() throws Exception {
        start(new Intent(Intent.ACTION_MAIN));
        String[][] cases = {{"a.txt", "text/plain"}, {"b.png", "image/png"}, {"c.pdf", "application/pdf"},
                {"d.mp4", "video/*"}, {"e.mp3", "audio/*"}};
        for (String[] c : cases) {
            row(c[0]).performClick();
            // getNextStartedActivity removes the intent it returns, so each loop pass checks the
            // open caused by its own click.
            assertView(shadowOf(activity).getNextStartedActivity(), c[1], c[0]);
        }
    }

    @Test
    public void unknownTypeShowsOpenAsAndTheChoiceIsSent() throws Exception {
        start(new Intent(Intent.ACTION_MAIN));
        row("f.qqq").performClick();
        assertView(chooseOpenAs(0), "text/*", "f.qqq");
    }

    @Test
    public void openWithOffersTheTypesForTheSelectedFile() throws Exception {
        start(new Intent(Intent.ACTION_MAIN));
        selectAndTap(R.id.open_with, "b.png");
        assertView(chooseOpenAs(1), "image/*", "b.png");
    }

    @Test
    public void shareSendsOneFileOrSeveral() throws Exception {
        start(new Intent(Intent.ACTION_MAIN));
        selectAndTap(R.id.share, "a.txt");
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertReadable(send.getParcelableExtra(Intent.EXTRA_STREAM), "a.txt");
        // Ending action mode, idling and laying out clears the a.txt selection, so the next long
        // presses start a new two-file selection.
        fragment.actionMode.finish();
        shadowOf(Looper.getMainLooper()).idle();
        layOut();
        selectAndTap(R.id.share, "b.png", "c.pdf");
        send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        // The test expects the uris in the order the rows were selected: b.png, then c.pdf.
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertReadable(uris.get(0), "b.png");
        assertReadable(uris.get(1), "c.pdf");
    }

    @Test
    public void pickModeReturnsTheTappedFile() throws Exception {
        for (String action : new String[]{Intent.ACTION_GET_CONTENT, Intent.ACTION_PICK,
                RingtoneManager.ACTION_RINGTONE_PICKER}) {
            // Each pass builds a new activity for its action and overwrites the fields.
            start(new Intent(action));
            row("e.mp3").performClick();
            // In pick mode a tap finishes the activity with a result instead of opening the file.
            assertTrue(activity.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
            Intent result = shadowOf(activity).getResultIntent();
            assertReadable(result.getData(), "e.mp3");
            // Only the ringtone picker also gets the uri under EXTRA_RINGTONE_PICKED_URI; for the
            // other actions that extra must be null.
            assertEquals(action.equals(RingtoneManager.ACTION_RINGTONE_PICKER) ? result.getData() : null,
                    result.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI));
        }
    }

    @Test
    public void multiSelectionReturnsThroughCreateLink() throws Exception {
        // EXTRA_ALLOW_MULTIPLE enables multi-selection, and the result carries its uris as
        // ClipData.
        start(new Intent(Intent.ACTION_GET_CONTENT).putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true));
        selectAndTap(R.id.create_link, "a.txt", "c.pdf");
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(2, result.getClipData().getItemCount());
        assertReadable(result.getClipData().getItemAt(0).getUri(), "a.txt");
        assertReadable(result.getClipData().getItemAt(1).getUri(), "c.pdf");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void startedWithAFileOpensIt() throws Exception {
        start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(root, "a.txt"))));
        assertView(shadowOf(activity).getNextStartedActivity(), "text/plain", "a.txt");
    }
}
