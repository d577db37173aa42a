/*
 * Stand-in for the Box Android Content SDK (com.box:box-android-sdk, not served by Maven Central).
 * Only the members the app calls. It does the work over a folder that stands for Box (BoxStore):
 * the sign-in page signs in an account of that folder, and requests act on its files.
 */
package com.box.androidsdk.content.models;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.box.androidsdk.content.BoxException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;
import java.util.stream.Stream;

/**
 * The folder that stands for Box: one folder per account, named by its user id, holding
 * user.properties (login, name) and files/, the account's root folder ("0"). An item's id is its
 * file's inode number, so it stays through a rename as Box's ids do. The folder is the setting
 * box.store.
 */
public final class BoxStore {

    private BoxStore() {
    }

    static File root() {
        return new File(System.getProperty("box.store", new File(System.getProperty("java.io.tmpdir"), "box-store").getPath()));
    }

    /** The account of the id, or null when the store has none. */
    static BoxUser user(String userId) {
        File file = new File(new File(root(), userId), "user.properties");
        Properties properties = new Properties();
        try (FileReader in = new FileReader(file)) {
            properties.load(in);
        } catch (IOException e) {
            return null;
        }
        return new BoxUser(userId, properties.getProperty("login"), properties.getProperty("name"));
    }

    /** The account that the sign-in page signs in: the store's first. */
    static BoxUser firstUser() {
        String[] ids = root().list();
        if (ids != null) {
            Arrays.sort(ids);
            for (String id : ids) {
                BoxUser user = user(id);
                if (user != null) {
                    return user;
                }
            }
        }
        return null;
    }

    private static File files(BoxSession session) throws BoxException {
        if (session.getUser() == null) {
            throw new BoxException("Not signed in to Box", 401);
        }
        File files = new File(new File(root(), session.getUserId()), "files");
        files.mkdirs();
        return files;
    }

    /** The file or folder of the id. */
    public static File find(BoxSession session, String id) throws BoxException {
        File files = files(session);
        if ("0".equals(id)) {
            return files;
        }
        try (Stream<Path> all = Files.walk(files.toPath())) {
            return all.map(Path::toFile).filter(f -> id.equals(id(files, f))).findFirst()
                    .orElseThrow(() -> new BoxException("Not found: " + id, 404));
        } catch (IOException e) {
            throw new BoxException(e.toString());
        }
    }

    /** The new child of the folder, which must not be taken. */
    public static File newChild(BoxSession session, String folderId, String name) throws BoxException {
        File child = new File(find(session, folderId), name);
        if (child.exists()) {
            throw new BoxException("Item with the same name already exists", 409);
        }
        return child;
    }

    private static String id(File files, File file) {
        try {
            return file.equals(files) ? "0" : String.valueOf(Files.getAttribute(file.toPath(), "unix:ino"));
        } catch (IOException e) {
            return null;
        }
    }

    /** The Box item of the file. */
    @SuppressWarnings("unchecked")
    public static <T extends BoxItem> T item(BoxSession session, File file) throws BoxException {
        BoxItem item = file.isDirectory() ? new BoxFolder() : new BoxFile();
        item.id = id(files(session), file);
        item.name = file.getName();
        item.size = file.isDirectory() ? null : file.length();
        item.modifiedAt = new Date(file.lastModified());
        return (T) item;
    }

    /** The items of the folder. */
    public static BoxIteratorItems items(BoxSession session, String folderId) throws BoxException {
        BoxIteratorItems items = new BoxIteratorItems();
        File[] children = find(session, folderId).listFiles();
        for (File child : children == null ? new File[0] : children) {
            items.entries.add(item(session, child));
        }
        return items;
    }

    /** Writes a thumbnail of the image file, at most 128 pixels wide and high. */
    public static void thumbnail(BoxSession session, String fileId, OutputStream out) throws BoxException {
        Bitmap image;
        try (FileInputStream in = new FileInputStream(find(session, fileId))) {
            image = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            throw new BoxException(e.toString());
        }
        if (image == null) {
            throw new BoxException("No thumbnail for this file", 415);
        }
        float scale = Math.min(1f, 128f / Math.max(image.getWidth(), image.getHeight()));
        Bitmap.createScaledBitmap(image, Math.max(1, Math.round(image.getWidth() * scale)),
                Math.max(1, Math.round(image.getHeight() * scale)), true).compress(Bitmap.CompressFormat.PNG, 100, out);
    }
}
