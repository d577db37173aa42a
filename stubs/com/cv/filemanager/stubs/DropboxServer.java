/*
 * Stand-in: a loopback replacement of Dropbox's HTTP API (API v2 with the calls the app's Dropbox
 * storage makes) over the files of one folder, and of the sign-in page (/1/connect) that hands the
 * app a token of this server. The app reaches it through the setting "dropbox.host" = url() (README).
 */
package com.cv.filemanager.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;

public class DropboxServer extends LoopbackServer {

    /** Entries in one page of a listing; longer listings go on with list_folder/continue. */
    static final int PAGE = 3;

    private final String displayName;
    private final String email;

    /** One account, with this name and e-mail, whose files are those of root. */
    public DropboxServer(File root, String displayName, String email) throws IOException {
        super(root);
        this.displayName = displayName;
        this.email = email;
    }

    @Override
    protected void serve(HttpExchange exchange) throws Exception {
        String call = exchange.getRequestURI().getPath();
        if (call.equals("/1/connect")) {
            connect(exchange);
            return;
        }
        if (!authorized(exchange)) {
            error(exchange, 401, "invalid_access_token", "{\".tag\":\"invalid_access_token\"}");
            return;
        }
        String header = exchange.getRequestHeaders().getFirst("Dropbox-API-Arg");
        byte[] body = body(exchange);
        JsonElement parsed = new JsonParser().parse(header != null ? header
                : new String(body, StandardCharsets.UTF_8));
        JsonObject arg = parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
        switch (call) {
            case "/2/users/get_current_account":
                json(exchange, account());
                break;
            case "/2/files/list_folder":
                // The recursive and limit arguments are ignored: only the folder's direct children
                // are listed, PAGE at a time.
                list(exchange, string(arg, "path"), 0);
                break;
            case "/2/files/list_folder/continue":
                String[] cursor = new String(Base64.getUrlDecoder().decode(string(arg, "cursor")),
                        StandardCharsets.UTF_8).split("\n");
                list(exchange, cursor[0], Integer.parseInt(cursor[1]));
                break;
            case "/2/files/create_folder":
                createFolder(exchange, file(string(arg, "path")));
                break;
            case "/2/files/delete":
                delete(exchange, file(string(arg, "path")));
                break;
            case "/2/files/move":
            case "/2/files/copy":
                relocate(exchange, file(string(arg, "from_path")), file(string(arg, "to_path")),
                        call.endsWith("move"));
                break;
            case "/2/files/upload":
                upload(exchange, file(string(arg, "path")), arg.get("mode"), body);
                break;
            case "/2/files/download":
                download(exchange, file(string(arg, "path")), null);
                break;
            case "/2/files/get_thumbnail":
                download(exchange, file(string(arg, "path")), string(arg, "size"));
                break;
            default:
                send(exchange, 404, "text/plain", "no such call: " + call);
        }
    }

    /** The sign-in page: the user agrees, and the page sends the browser back to the app with a new token. */
    private void connect(HttpExchange exchange) throws IOException {
        Map<String, String> query = params(exchange.getRequestURI().getRawQuery());
        if (query.get("k") == null || query.get("state") == null) {
            send(exchange, 400, "text/plain", "k and state are required");
            return;
        }
        exchange.getResponseHeaders().set("Location", "db-" + query.get("k")
                + "://1/connect?oauth_token=oauth2:&oauth_token_secret=" + newToken() + "&uid="
                + uid() + "&state=" + URLEncoder.encode(query.get("state"), "UTF-8"));
        send(exchange, 302, null, new byte[0]);
    }

    private String uid() {
        return Integer.toString(email.hashCode() & 0x7fffffff);
    }

    private JsonObject account() {
        JsonObject name = new JsonObject();
        String[] parts = displayName.split(" ", 2);
        name.addProperty("given_name", parts[0]);
        name.addProperty("surname", parts.length > 1 ? parts[1] : "");
        name.addProperty("familiar_name", parts[0]);
        name.addProperty("display_name", displayName);
        name.addProperty("abbreviated_name", displayName.substring(0, 1));
        JsonObject account = new JsonObject();
        account.addProperty("account_id", String.format("dbid:%035d", Long.parseLong(uid())));
        account.add("name", name);
        account.addProperty("email", email);
        account.addProperty("email_verified", true);
        account.addProperty("disabled", false);
        account.addProperty("locale", "en");
        account.addProperty("referral_link", url() + "/referrals");
        account.addProperty("is_paired", false);
        account.add("account_type", tag("basic"));
        JsonObject rootInfo = tag("user");
        rootInfo.addProperty("root_namespace_id", uid());
        rootInfo.addProperty("home_namespace_id", uid());
        account.add("root_info", rootInfo);
        return account;
    }

    private void list(HttpExchange exchange, String path, int from) throws IOException {
        File folder = file(path);
        if (!folder.isDirectory()) {
            error(exchange, 409, "path/" + (folder.exists() ? "not_folder" : "not_found"),
                    lookup("path", folder.exists() ? "not_folder" : "not_found"));
            return;
        }
        String[] names = folder.list();
        Arrays.sort(names);
        JsonArray entries = new JsonArray();
        for (int i = from; i < Math.min(names.length, from + PAGE); i++) {
            entries.add(metadata(new File(folder, names[i])));
        }
        JsonObject result = new JsonObject();
        result.add("entries", entries);
        // The cursor is the base64url of the path, a newline and the next offset, e.g. "/a",
        // newline, "3" after the first page; it holds no snapshot, so changes between calls shift
        // later pages, and Dropbox cursors are opaque.
        result.addProperty("cursor", Base64.getUrlEncoder().encodeToString(
                (path + "\n" + (from + PAGE)).getBytes(StandardCharsets.UTF_8)));
        result.addProperty("has_more", from + PAGE < names.length);
        json(exchange, result);
    }

    private void createFolder(HttpExchange exchange, File folder) throws IOException {
        if (folder.exists()) {
            error(exchange, 409, "path/conflict/", conflict("path", "path", folder));
        } else if (!folder.mkdirs()) {
            throw new IOException("cannot create " + folder);
        } else {
            json(exchange, metadata(folder));
        }
    }

    private void delete(HttpExchange exchange, File file) throws IOException {
        if (!file.exists() || file.equals(root)) {
            error(exchange, 409, "path_lookup/not_found/", lookup("path_lookup", "not_found"));
            return;
        }
        JsonObject metadata = metadata(file);
        FileUtils.forceDelete(file);
        json(exchange, metadata);
    }

    /**
     * The autorename argument is ignored, so a destination that is taken always ends in a
     * conflict.
     */
    private void relocate(HttpExchange exchange, File from, File to, boolean move) throws IOException {
        if (!from.exists() || from.equals(root)) {
            error(exchange, 409, "from_lookup/not_found/", lookup("from_lookup", "not_found"));
        } else if (to.exists()) {
            error(exchange, 409, "to/conflict/", conflict("to", "to", to));
        } else {
            to.getParentFile().mkdirs();
            if (move) {
                Files.move(from.toPath(), to.toPath());
            } else if (from.isDirectory()) {
                FileUtils.copyDirectory(from, to);
            } else {
                Files.copy(from.toPath(), to.toPath(), StandardCopyOption.COPY_ATTRIBUTES);
            }
            json(exchange, metadata(to));
        }
    }

    private void upload(HttpExchange exchange, File file, JsonElement mode, byte[] content) throws IOException {
        // Only "overwrite" replaces an existing file: an "update" mode carrying a rev is refused
        // as a conflict even when the rev matches, where Dropbox would write it, and autorename is
        // ignored.
        String how = mode == null ? "add" : mode.isJsonPrimitive() ? mode.getAsString()
                : mode.getAsJsonObject().get(".tag").getAsString();
        if (file.isDirectory() || (file.exists() && !how.equals("overwrite"))) {
            JsonObject error = conflict("path", "reason", file);
            error.addProperty("upload_session_id", "none");
            error(exchange, 409, "path/conflict/", error);
            return;
        }
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        json(exchange, metadata(file));
    }

    /** A file's bytes, or with a size ("w64h64") a JPEG of the image scaled to fit in it. */
    private void download(HttpExchange exchange, File file, String size) throws IOException {
        if (!file.isFile()) {
            error(exchange, 409, "path/not_found/", lookup("path", file.exists() ? "not_file" : "not_found"));
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        if (size != null) {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
            if (image == null) {
                error(exchange, 409, "unsupported_image/", "{\".tag\":\"unsupported_image\"}");
                return;
            }
            String[] box = size.substring(1).split("h");
            double scale = Math.min(1, Math.min(Double.parseDouble(box[0]) / image.getWidth(),
                    Double.parseDouble(box[1]) / image.getHeight()));
            BufferedImage thumbnail = new BufferedImage(Math.max(1, (int) (image.getWidth() * scale)),
                    Math.max(1, (int) (image.getHeight() * scale)), BufferedImage.TYPE_INT_RGB);
            thumbnail.createGraphics().drawImage(image, 0, 0, thumbnail.getWidth(), thumbnail.getHeight(), null);
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            // Always JPEG: a format argument asking for PNG, which Dropbox honours, is ignored.
            ImageIO.write(thumbnail, "jpeg", jpeg);
            bytes = jpeg.toByteArray();
        }
        exchange.getResponseHeaders().set("Dropbox-API-Result", metadata(file).toString());
        sendRange(exchange, "application/octet-stream", bytes);
    }

    /** The file at a Dropbox path ("" is the root, "/a/b"), its names matched regardless of case, as Dropbox does. */
    private File file(String path) {
        File file = root;
        for (String name : path.split("/")) {
            if (!name.isEmpty()) {
                File next = new File(file, name);
                String[] names = file.list();
                for (String existing : names == null ? new String[0] : names) {
                    if (existing.equalsIgnoreCase(name)) {
                        next = new File(file, existing);
                    }
                }
                file = next;
            }
        }
        return file;
    }

    private JsonObject metadata(File file) {
        String display = "/" + root.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
        JsonObject metadata = tag(file.isDirectory() ? "folder" : "file");
        metadata.addProperty("name", file.getName());
        // The id comes from the lower-case path, so it changes when a file is moved or renamed,
        // whereas a Dropbox id stays with the file.
        metadata.addProperty("id", "id:" + Integer.toHexString(display.toLowerCase(Locale.ROOT).hashCode()));
        metadata.addProperty("path_lower", display.toLowerCase(Locale.ROOT));
        metadata.addProperty("path_display", display);
        if (file.isFile()) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            String modified = format.format(new Date(file.lastModified()));
            // Both times are the file's modified time on disk; a client_modified sent with an
            // upload is not kept, unlike Dropbox, which stores it.
            metadata.addProperty("client_modified", modified);
            metadata.addProperty("server_modified", modified);
            metadata.addProperty("rev", String.format("%016x", file.lastModified() ^ file.length()));
            metadata.addProperty("size", file.length());
        }
        return metadata;
    }

    private static String string(JsonObject arg, String name) {
        return arg.get(name).getAsString();
    }

    private static JsonObject tag(String tag) {
        JsonObject object = new JsonObject();
        object.addProperty(".tag", tag);
        return object;
    }

    /** A union error whose member is a lookup error, e.g. {".tag":"path","path":{".tag":"not_found"}}. */
    private static String lookup(String tag, String reason) {
        JsonObject error = tag(tag);
        error.add(tag, tag(reason));
        return error.toString();
    }

    /** A write conflict with the file or folder that is in the way. */
    private static JsonObject conflict(String tag, String member, File existing) {
        JsonObject write = tag("conflict");
        write.add("conflict", tag(existing.isDirectory() ? "folder" : "file"));
        JsonObject error = tag(tag);
        error.add(member, write);
        return error;
    }

    private static void error(HttpExchange exchange, int code, String summary, Object error) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("error_summary", summary);
        body.add("error", new JsonParser().parse(error.toString()));
        send(exchange, code, "application/json", body.toString());
    }

    private static void json(HttpExchange exchange, JsonObject body) throws IOException {
        send(exchange, 200, "application/json", body.toString());
    }
}
