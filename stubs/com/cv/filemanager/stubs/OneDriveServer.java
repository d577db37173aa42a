/*
 * Stand-in: a loopback replacement of OneDrive (README, "Stand-ins"): the Microsoft account's token
 * endpoint (the settings msa.host), its user lookup /v5.0/me (live.host) and the OneDrive API
 * /v1.0/drive (onedrive.host), for one account (e-mail, password, name) whose files are the files
 * of a folder. An item's id is its file's inode number ("root" for the folder), so it stays through
 * a rename. Errors answer {"error":{"code":..}} with OneDrive's codes.
 */
package com.cv.filemanager.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import org.apache.commons.io.FileUtils;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

/**
 * Items here are found by walking the whole folder on every request, and only the fields the app
 * reads are sent back. The real OneDrive service also moves items on PATCH, keeps deleted items in
 * a recycle bin and redirects content downloads, none of which happens here.
 */
public class OneDriveServer extends LoopbackServer {

    private final String email;
    private final String password;
    private final String name;
    private final Set<String> refreshTokens = Collections.synchronizedSet(new HashSet<>());
    /** Copies by monitor number: the copy's item id. */
    private final Map<String, String> copies = new ConcurrentHashMap<>();
    /** Upload sessions by number: the file it makes and the part received so far. */
    private final Map<String, File[]> uploads = new ConcurrentHashMap<>();
    private final AtomicInteger count = new AtomicInteger();

    public OneDriveServer(File root, String email, String password, String name) throws IOException {
        super(root);
        this.email = email;
        this.password = password;
        this.name = name;
    }

    /** A OneDrive error: the HTTP status and the service's error code. */
    private static class Failure extends Exception {
        final int status;
        final String code;

        Failure(int status, String code) {
            super(code);
            this.status = status;
            this.code = code;
        }
    }

    @Override
    protected void serve(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = params(exchange.getRequestURI().getRawQuery());
        if (path.equals("/oauth20_token.srf")) {
            token(exchange, params(new String(body(exchange), StandardCharsets.UTF_8)));
        } else if (path.equals("/v5.0/me")) {
            boolean known = tokens.contains(query.get("access_token"));
            send(exchange, known ? 200 : 401, "application/json", known
                    ? "{\"name\":\"" + name + "\"}" : "{\"error\":{\"code\":\"request_token_invalid\"}}");
        } else {
            try {
                if (!authorized(exchange)) {
                    throw new Failure(401, "unauthenticated");
                }
                api(exchange, path, query);
            } catch (Failure f) {
                // The message just repeats the code, while the real service sends a readable
                // sentence there.
                send(exchange, f.status, "application/json", "{\"error\":{\"code\":\"" + f.code
                        + "\",\"message\":\"" + f.code + "\"}}");
            }
        }
    }

    /** Signs in with the account's e-mail and password, or again with a refresh token. */
    private void token(HttpExchange exchange, Map<String, String> form) throws IOException {
        String refresh = form.get("refresh_token");
        boolean ok = "password".equals(form.get("grant_type"))
                ? email.equalsIgnoreCase(form.get("username")) && password.equals(form.get("password"))
                : refreshTokens.contains(refresh);
        if (!ok) {
            send(exchange, 400, "application/json", "{\"error\":\"invalid_grant\"}");
            return;
        }
        if (refresh == null) {
            refresh = UUID.randomUUID().toString();
            refreshTokens.add(refresh);
        }
        send(exchange, 200, "application/json", "{\"token_type\":\"bearer\",\"expires_in\":3600,"
                + "\"access_token\":\"" + newToken() + "\",\"refresh_token\":\"" + refresh + "\"}");
    }

    private void api(HttpExchange exchange, String path, Map<String, String> query) throws Exception {
        String method = exchange.getRequestHeaders().containsKey("X-HTTP-Method-Override")
                ? exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override") : exchange.getRequestMethod();
        if (path.startsWith("/monitor/")) {
            // action.copy has already copied everything before it answers, so the monitor always
            // reports completed. The real service may first report inProgress, with a percentage,
            // until the copy is done.
            String id = copies.get(path.substring(9));
            send(exchange, 200, "application/json", "{\"status\":\"completed\",\"resourceId\":\"" + id + "\"}");
            return;
        }
        if (path.startsWith("/upload/")) {
            upload(exchange, path.substring(8), query);
            return;
        }
        if (!path.startsWith("/v1.0/drive/items/")) {
            throw new Failure(400, "invalidRequest");
        }
        String rest = path.substring(18);
        if (rest.endsWith(":/upload.createSession")) {
            String session = String.valueOf(count.incrementAndGet());
            File target = new File(find(rest.substring(0, rest.indexOf(":/"))),
                    rest.substring(rest.indexOf(":/") + 2, rest.length() - 22));
            uploads.put(session, new File[]{target, File.createTempFile("onedrive-upload", null)});
            send(exchange, 200, "application/json", "{\"uploadUrl\":\"" + url() + "/upload/" + session + "\"}");
            return;
        }
        String[] parts = rest.split("/");
        File file = find(parts[0]);
        String action = method + " " + (parts.length > 1 ? parts[1] : "") + (parts.length > 2 ? "/" + parts[parts.length - 1] : "");
        switch (action) {
            case "GET ":
                JsonObject item = item(file);
                if (file.isDirectory() && query.getOrDefault("expand", "").contains("children")) {
                    JsonArray children = new JsonArray();
                    for (File child : list(file)) {
                        children.add(item(child));
                    }
                    item.add("children", children);
                }
                send(exchange, 200, "application/json", item.toString());
                break;
            // Only the new name is read, so an item can only be renamed within its own folder. The
            // real service also moves the item when the PATCH body carries a parentReference, and
            // this stub ignores that.
            case "PATCH ":
                File renamed = newChild(file.getParentFile(), json(exchange).get("name").getAsString());
                Files.move(file.toPath(), renamed.toPath());
                send(exchange, 200, "application/json", item(renamed).toString());
                break;
            case "DELETE ":
                // The item is gone for good here, while OneDrive for personal accounts moves a
                // deleted item to its recycle bin, from which it can be restored.
                FileUtils.forceDelete(file);
                send(exchange, 204, null, "");
                break;
            case "POST children":
                File folder = newChild(file, json(exchange).get("name").getAsString());
                folder.mkdir();
                send(exchange, 201, "application/json", item(folder).toString());
                break;
            case "PUT children/content":
                File put = new File(file, parts[2]);
                if (put.exists() && "fail".equals(query.get("@name.conflictBehavior"))) {
                    throw new Failure(409, "nameAlreadyExists");
                }
                Files.write(put.toPath(), body(exchange));
                send(exchange, 201, "application/json", item(put).toString());
                break;
            case "GET content":
                // The bytes come back in this response itself. The real service answers a GET of
                // content with a 302 redirect to a short-lived download URL.
                sendRange(exchange, "application/octet-stream", Files.readAllBytes(file.toPath()));
                break;
            case "GET thumbnails/content":
                send(exchange, 200, "image/png", thumbnail(file, parts[3]));
                break;
            case "POST action.copy":
                JsonObject copy = json(exchange);
                File target = newChild(find(copy.getAsJsonObject("parentReference").get("id").getAsString()),
                        copy.has("name") ? copy.get("name").getAsString() : file.getName());
                if (file.isDirectory()) {
                    FileUtils.copyDirectory(file, target);
                } else {
                    FileUtils.copyFile(file, target);
                }
                String monitor = String.valueOf(count.incrementAndGet());
                copies.put(monitor, id(target));
                exchange.getResponseHeaders().set("Location", url() + "/monitor/" + monitor);
                send(exchange, 202, null, "");
                break;
            default:
                throw new Failure(400, "invalidRequest");
        }
    }

    /** Takes one range of an upload session (Content-Range: bytes 0-9/20); the last one makes the file. */
    private void upload(HttpExchange exchange, String session, Map<String, String> query) throws Exception {
        File[] upload = uploads.get(session);
        if (upload == null) {
            throw new Failure(404, "uploadSessionNotFound");
        }
        String[] range = exchange.getRequestHeaders().getFirst("Content-Range").replace("bytes ", "").split("[-/]");
        try (RandomAccessFile part = new RandomAccessFile(upload[1], "rw")) {
            part.seek(Long.parseLong(range[0]));
            part.write(body(exchange));
        }
        if (Long.parseLong(range[1]) + 1 < Long.parseLong(range[2])) {
            send(exchange, 202, "application/json", "{\"nextExpectedRanges\":[\"" + (Long.parseLong(range[1]) + 1) + "-\"]}");
            return;
        }
        uploads.remove(session);
        if (upload[0].exists() && "fail".equals(query.get("@name.conflictBehavior"))) {
            upload[1].delete();
            throw new Failure(409, "nameAlreadyExists");
        }
        FileUtils.copyFile(upload[1], upload[0]);
        upload[1].delete();
        send(exchange, 201, "application/json", item(upload[0]).toString());
    }

    private static JsonObject json(HttpExchange exchange) throws IOException {
        return new JsonParser().parse(new String(body(exchange), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static File[] list(File folder) {
        File[] children = folder.listFiles();
        return children == null ? new File[0] : children;
    }

    /** The file or folder of the id. */
    private File find(String id) throws Failure, IOException {
        try (Stream<Path> all = Files.walk(root.toPath())) {
            return all.map(Path::toFile).filter(f -> id.equals(id(f))).findFirst()
                    .orElseThrow(() -> new Failure(404, "itemNotFound"));
        }
    }

    /** The new child of the folder, whose name must not be taken. */
    private static File newChild(File folder, String name) throws Failure {
        File child = new File(folder, name);
        if (child.exists()) {
            throw new Failure(409, "nameAlreadyExists");
        }
        return child;
    }

    private String id(File file) {
        try {
            return file.equals(root) ? "root" : String.valueOf(Files.getAttribute(file.toPath(), "unix:ino"));
        } catch (IOException e) {
            return null;
        }
    }

    private JsonObject item(File file) {
        JsonObject item = new JsonObject();
        item.addProperty("id", id(file));
        item.addProperty("name", file.equals(root) ? "root" : file.getName());
        // A folder reports size 0 here, while OneDrive reports the total size of everything in the
        // folder.
        item.addProperty("size", file.isDirectory() ? 0 : file.length());
        item.addProperty("lastModifiedDateTime", Instant.ofEpochMilli(file.lastModified()).toString());
        if (file.isDirectory()) {
            // Only an empty folder facet is added, with no childCount. Real items also carry a
            // file facet with the MIME type and hashes, a parentReference and more, and none of
            // these appear here.
            item.add("folder", new JsonObject());
        }
        return item;
    }

    /** The image file scaled to the size's longest side (small 96, medium 176, large 800), as PNG. */
    private static byte[] thumbnail(File file, String size) throws Exception {
        BufferedImage image = ImageIO.read(file);
        if (image == null) {
            throw new Failure(404, "itemNotFound");
        }
        int side = "small".equals(size) ? 96 : "medium".equals(size) ? 176 : 800;
        float scale = Math.min(1f, (float) side / Math.max(image.getWidth(), image.getHeight()));
        int width = Math.max(1, Math.round(image.getWidth() * scale));
        int height = Math.max(1, Math.round(image.getHeight() * scale));
        BufferedImage small = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        small.getGraphics().drawImage(image.getScaledInstance(width, height, Image.SCALE_SMOOTH), 0, 0, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(small, "png", out);
        return out.toByteArray();
    }
}
