/*
 * Runs the app's launcher activity inside Robolectric against a storage tree copied from the host,
 * then reports what the first screen shows as text and as an image. start prepares the environment
 * in order: mounted external storage, copied files, storage sizes, media provider. Only then is
 * the activity built, since it starts up against this environment. After a fixed wait for
 * background work, collectTexts walks the view tree and the decor view is drawn into a bitmap.
 */
package com.cv.filemanager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import static org.robolectric.Shadows.shadowOf;

/**
 * The "Start" command's host part (README, section "Start"; run by `mvn -Pstart test
 * -Dstart.folder=DIR`): the device's storage gets the files of DIR, the app starts by the
 * manifest's launcher intent, the texts on the screen are printed and the screen is saved as
 * target/start-screen.png. Not a test: the normal `mvn test` does not run it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp")
public class AppLauncher {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Set first, so external storage reports as mounted from the start.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File storage = Environment.getExternalStorageDirectory();
        storage.mkdirs();
        String folder = System.getProperty("start.folder");
        // Without start.folder, or with it blank, the storage starts empty.
        if (folder != null && !folder.isEmpty()) {
            copyTree(new File(folder), storage);
        }
        // the storage's size and free space are those of the host's disk
        ShadowStatFs.registerStats(storage, (int) (storage.getTotalSpace() / ShadowStatFs.BLOCK_SIZE),
                (int) (storage.getFreeSpace() / ShadowStatFs.BLOCK_SIZE),
                (int) (storage.getUsableSpace() / ShadowStatFs.BLOCK_SIZE));
        // the host's media provider (a stand-in, stubs/): indexes the storage, answers MediaStore queries
        Robolectric.setupContentProvider(com.cv.filemanager.stubs.MediaStoreStandIn.class, "media");

        // The activity class comes from the manifest's launcher entry, so whatever the manifest
        // names is started rather than a fixed class.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, post-create, resume and visible, so the decor view below is
        // laid out.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        for (int i = 0; i < 30; i++) { // let background loading post its results
            // idle runs whatever background threads have posted so far, and the sleep gives them
            // time to post more: about 1.5 s in all.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }

        View screen = activity.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collectTexts(screen, texts);
        System.out.println("---- screen of " + launcher.getSimpleName() + " ----");
        System.out.print(texts);

        // The bitmap takes the decor view's laid-out size, which the w411dp-h731dp qualifier
        // fixes. NATIVE graphics mode makes draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The start.screenshot property overrides the output path.
        File png = new File(System.getProperty("start.screenshot", "target/start-screen.png"));
        // The absolute form has a parent even when the path is a bare file name.
        png.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("---- screenshot: " + png.getAbsolutePath());
    }

    private static void copyTree(File from, File to) throws IOException {
        File[] children = from.listFiles();
        // listFiles returns null for a missing path or a plain file, and that stops the run rather
        // than launching with empty storage.
        if (children == null) {
            throw new IOException("not a folder: " + from);
        }
        for (File child : children) {
            File target = new File(to, child.getName());
            if (child.isDirectory()) {
                // Subfolders are created before recursing into them, and files that already exist
                // in the target are overwritten.
                target.mkdirs();
                copyTree(child, target);
            } else {
                Files.copy(child.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** The texts of the text views on screen, one a line, in layout order. */
    private static void collectTexts(View view, StringBuilder out) {
        // A hidden or off-screen view is skipped together with its whole subtree.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Blank texts are left out. Texts are appended as they are, so a multi-line text takes
            // several lines.
            if (text != null && text.toString().trim().length() > 0) {
                out.append(text).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), out);
            }
        }
    }
}
