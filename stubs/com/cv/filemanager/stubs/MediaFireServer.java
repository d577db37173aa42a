/*
 * Stand-in: a loopback replacement of the MediaFire API (www.mediafire.com/api) for the app's own
 * MediaFireClient, whose "mediafire.host" setting runs and tests point at url(). It keeps each
 * account's files in a folder named after its e-mail under root, with the accounts' passwords; it
 * serves the session token, the user's info, folder listing/create/rename/delete, file
 * rename/delete/copy/links, the simple upload with its poll, and the direct download links (with
 * Range, and a scaled PNG for ?width&height).
 */
package com.cv.filemanager.stubs;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class MediaFireServer extends LoopbackServer {

    /** Session token to the account's e-mail. */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** Folder keys and quick keys to the folders and files they name. */
    private final Map<String, File> keys = new ConcurrentHashMap<>();
    /** Upload keys to the quick key of the file stored. */
    private final Map<String, String> uploads = new ConcurrentHashMap<>();
    private final Random random = new Random();

    public MediaFireServer(File root) throws IOException {
        super(root);
    }


    @Override
    protected void serve(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> q = params(exchange.getRequestURI().getRawQuery());
        if (path.startsWith("/download/")) {
            download(exchange, path.split("/")[2], q);
            return;
        }
        Map<String, Object> r = new LinkedHashMap<>();
        String email = sessions.get(String.valueOf(q.get("session_token")));
        if (path.equals("/api/user/get_session_token.php")) {
            if (q.get("password") == null || !q.get("password").equals(passwords.get(q.get("email")))) {
                error(exchange, 107, "The Credentials you entered are invalid");
                return;
            }
            String token = newToken();
            sessions.put(token, q.get("email"));
            r.put("session_token", token);
        } else if (email == null) {
            error(exchange, 105, "Session token is missing or invalid");
            return;
        } else if (path.equals("/api/user/get_info.php")) {
            String name = email.split("@")[0];
            r.put("user_info", map("email", email, "first_name", name, "last_name", "", "display_name", name));
        } else if (path.equals("/api/folder/get_content.php")) {
            File folder = folder(email, q.get("folder_key"));
            boolean folders = "folders".equals(q.get("content_type"));
            List<Object> items = new ArrayList<>();
            File[] children = folder == null ? null : folder.listFiles();
            if (children == null) {
                error(exchange, 112, "Invalid or missing key");
                return;
            }
            Arrays.sort(children);
            for (File child : children) {
                if (child.isDirectory() == folders) {
                    items.add(folders ? map("folderkey", key(child, 13), "name", child.getName(), "created", created(child))
                            : map("quickkey", key(child, 15), "filename", child.getName(),
                            "size", String.valueOf(child.length()), "created", created(child)));
                }
            }
            r.put("folder_content", map("content_type", q.get("content_type"), folders ? "folders" : "files", items));
        } else if (path.equals("/api/folder/create.php")) {
            File parent = folder(email, q.get("parent_key"));
            File made = parent == null ? null : new File(parent, q.get("foldername"));
            if (made == null || !made.mkdir()) {
                error(exchange, 114, "Folder could not be created");
                return;
            }
            r.put("folder_key", key(made, 13));
            r.put("name", made.getName());
        } else if (path.equals("/api/folder/update.php") || path.equals("/api/file/update.php")) {
            boolean isFolder = path.startsWith("/api/folder");
            File item = isFolder ? folder(email, q.get("folder_key")) : file(email, q.get("quick_key"));
            String name = q.get(isFolder ? "foldername" : "filename");
            File renamed = item == null || name == null ? null : new File(item.getParentFile(), name);
            if (renamed == null || renamed.exists() || !item.renameTo(renamed)) {
                error(exchange, 110, "The item could not be renamed");
                return;
            }
            String prefix = item.getPath();
            for (Map.Entry<String, File> entry : keys.entrySet()) {
                String old = entry.getValue().getPath();
                if (old.equals(prefix) || old.startsWith(prefix + File.separator)) {
                    entry.setValue(new File(renamed.getPath() + old.substring(prefix.length())));
                }
            }
        } else if (path.equals("/api/folder/delete.php") || path.equals("/api/file/delete.php")) {
            boolean isFolder = path.startsWith("/api/folder");
            File item = isFolder ? folder(email, q.get("folder_key")) : file(email, q.get("quick_key"));
            if (item == null || item.equals(new File(root, email)) || !delete(item)) {
                error(exchange, 110, "Unknown or invalid key");
                return;
            }
        } else if (path.equals("/api/file/copy.php")) {
            File source = file(email, q.get("quick_key"));
            File target = folder(email, q.get("folder_key"));
            if (source == null || target == null) {
                error(exchange, 110, "Unknown or invalid key");
                return;
            }
            File copy = free(target, source.getName());
            Files.copy(source.toPath(), copy.toPath());
            r.put("new_quickkeys", Collections.singletonList(key(copy, 15)));
        } else if (path.equals("/api/file/get_links.php")) {
            String quickKey = q.get("quick_key");
            File file = file(email, quickKey);
            if (file == null) {
                error(exchange, 110, "Unknown or invalid QuickKey");
                return;
            }
            String link = url() + "/download/" + quickKey + "/"
                    + URLEncoder.encode(file.getName(), "UTF-8").replace("+", "%20");
            r.put("links", Collections.singletonList(map("quickkey", quickKey, "direct_download", link)));
        } else if (path.equals("/api/1.0/upload/simple.php")) {
            File folder = folder(email, q.get("uploadkey"));
            byte[] data = filedata(exchange);
            String name = exchange.getRequestHeaders().getFirst("x-filename");
            if (folder == null || data == null || name == null) {
                error(exchange, 120, "Upload failed");
                return;
            }
            File stored = free(folder, name);
            Files.write(stored.toPath(), data);
            String uploadKey = randomKey(11);
            uploads.put(uploadKey, key(stored, 15));
            r.put("doupload", map("result", "0", "key", uploadKey));
        } else if (path.equals("/api/upload/poll_upload.php")) {
            String quickKey = uploads.get(String.valueOf(q.get("key")));
            File file = quickKey == null ? null : file(email, quickKey);
            if (file == null) {
                error(exchange, 129, "Upload key not found");
                return;
            }
            r.put("doupload", map("result", "0", "status", "99", "description", "No more requests for this key",
                    "quickkey", quickKey, "filename", file.getName(), "size", String.valueOf(file.length())));
        } else {
            send(exchange, 404, "text/plain", "no such call");
            return;
        }
        r.put("result", "Success");
        answer(exchange, r);
    }

    /** A direct download link: the bytes from the Range's start, or a PNG of width x height. */
    private void download(HttpExchange exchange, String quickKey, Map<String, String> q) throws IOException {
        File file = keys.get(quickKey);
        if (file == null || !file.isFile()) {
            send(exchange, 404, "text/plain", "file not found");
            return;
        }
        byte[] data = Files.readAllBytes(file.toPath());
        if (q.containsKey("width")) {
            BufferedImage image = ImageIO.read(file);
            if (image == null) {
                send(exchange, 415, "text/plain", "not an image");
                return;
            }
            int width = Integer.parseInt(q.get("width"));
            int height = Integer.parseInt(q.getOrDefault("height", q.get("width")));
            BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = scaled.createGraphics();
            g.drawImage(image, 0, 0, width, height, null);
            g.dispose();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(scaled, "png", png);
            send(exchange, 200, "image/png", png.toByteArray());
            return;
        }
        sendRange(exchange, "application/octet-stream", data);
    }

    /** The file part "Filedata" of the multipart body. */
    private static byte[] filedata(HttpExchange exchange) throws IOException {
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        byte[] body = body(exchange);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).split(";")[0];
        int part = text.indexOf("name=\"Filedata\"");
        int start = part < 0 ? -1 : text.indexOf("\r\n\r\n", part) + 4;
        int end = start < 4 ? -1 : text.indexOf("\r\n" + boundary, start);
        return end < 0 ? null : Arrays.copyOfRange(body, start, end);
    }

    /** The folder the key names in the account; no key or "" is the account's root. */
    private File folder(String email, String key) {
        File account = new File(root, email);
        File folder = key == null || key.isEmpty() || key.equals("myfiles") ? account : keys.get(key);
        return folder != null && folder.isDirectory() && inside(account, folder) ? folder : null;
    }

    private File file(String email, String key) {
        File file = key == null ? null : keys.get(key);
        return file != null && file.isFile() && inside(new File(root, email), file) ? file : null;
    }

    private static boolean inside(File account, File item) {
        return (item.getPath() + File.separator).startsWith(account.getPath() + File.separator);
    }

    /** The key of this folder (13 characters) or file (15), given on first sight. */
    private synchronized String key(File item, int length) {
        for (Map.Entry<String, File> entry : keys.entrySet()) {
            if (entry.getValue().equals(item) && entry.getKey().length() == length) {
                return entry.getKey();
            }
        }
        String key = randomKey(length);
        keys.put(key, item);
        return key;
    }

    private String randomKey(int length) {
        StringBuilder key = new StringBuilder();
        while (key.length() < length) {
            key.append("abcdefghijklmnopqrstuvwxyz0123456789".charAt(random.nextInt(36)));
        }
        return key.toString();
    }

    /** name in the folder, or "name (1).ext" ... when that is taken, as the service keeps both. */
    private static File free(File folder, String name) {
        File file = new File(folder, name);
        int dot = name.lastIndexOf('.') > 0 ? name.lastIndexOf('.') : name.length();
        for (int i = 1; file.exists(); i++) {
            file = new File(folder, name.substring(0, dot) + " (" + i + ")" + name.substring(dot));
        }
        return file;
    }

    private static boolean delete(File item) {
        File[] children = item.listFiles();
        for (File child : children == null ? new File[0] : children) {
            delete(child);
        }
        return item.delete();
    }

    private static String created(File item) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("America/Chicago"));
        return format.format(item.lastModified());
    }

    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    private static void error(HttpExchange exchange, int code, String message) throws IOException {
        answer(exchange, map("message", message, "error", code, "result", "Error"));
    }

    private static void answer(HttpExchange exchange, Map<String, Object> response) throws IOException {
        Map<String, Object> wrapper = new HashMap<>();
        wrapper.put("response", response);
        send(exchange, 200, "application/json", new Gson().toJson(wrapper));
    }
}
