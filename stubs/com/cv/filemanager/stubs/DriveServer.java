/*
 * Stand-in: a loopback replacement of the Google Drive v2 API (drive/v2 and upload/drive/v2 under
 * https://www.googleapis.com/), serving the calls of GoogleDriveStorage and the sign-in pages.
 * Each Google account's files are those of the folder <root>/<account name>; a file's id is its
 * path there (base64url), "root" the folder itself; a trashed file moves to <root>/<account>.trash.
 * A call carries the token that the GoogleAuthUtil stand-in handed to the account. downloadUrl
 * (with the token) and thumbnailLink (without; images, scaled to the =sN size) point here.
 */
package com.cv.filemanager.stubs;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;
import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

import javax.imageio.ImageIO;

public class DriveServer extends LoopbackServer {

    private static final String FOLDER = "application/vnd.google-apps.folder";
    private final JsonFactory json = JacksonFactory.getDefaultInstance();
    /** Resumable uploads under way: upload id to the metadata given and the bytes received so far. */
    private final Map<String, Object[]> uploads = new ConcurrentHashMap<>();

    public DriveServer(java.io.File root) throws IOException {
        super(root);
    }

    @Override
    protected void serve(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getRawPath();
        String method = exchange.getRequestMethod();
        Map<String, String> query = params(exchange.getRequestURI().getRawQuery());
        if (path.startsWith("/thumb/")) {
            thumbnail(exchange, path.substring(7));
            return;
        }
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String account = auth == null ? null : GoogleAuthUtil.tokenAccount(auth.replace("Bearer ", ""));
        if (account == null) {
            error(exchange, 401, "Invalid Credentials");
            return;
        }
        java.io.File home = new java.io.File(root, account);
        home.mkdirs();
        String[] parts = path.split("/");
        String id = path.startsWith("/download/") ? parts[2] : path.startsWith("/drive/v2/files/") ? parts[4] : null;
        java.io.File file = id == null ? null : file(home, id);
        if (path.startsWith("/download/") && file.isFile()) {
            sendRange(exchange, "application/octet-stream", Files.readAllBytes(file.toPath()));
        } else if (path.equals("/upload/drive/v2/files")) {
            upload(exchange, home, method.equals("POST") ? null : uploads.get(query.get("upload_id")));
        } else if (path.equals("/drive/v2/files") && method.equals("GET")) {
            list(exchange, home, query);
        } else if (path.equals("/drive/v2/files") && method.equals("POST")) {
            File meta = posted(exchange);
            java.io.File made = new java.io.File(parent(home, meta, home), meta.getTitle());
            // A title already used in the folder gives 409 here; Drive allows several files with
            // the same title in one folder.
            if (FOLDER.equals(meta.getMimeType()) ? !made.mkdir() : !made.createNewFile()) {
                error(exchange, 409, "Not created: " + meta.getTitle());
                return;
            }
            reply(exchange, home, made, meta);
        } else if (file == null || !file.exists()) {
            error(exchange, 404, "File not found: " + id);
        } else if (parts.length == 5 && method.equals("GET")) {
            reply(exchange, home, file, null);
        } else if (parts.length == 5 && method.equals("PUT")) {
            File meta = posted(exchange);
            java.io.File renamed = new java.io.File(file.getParentFile(), meta.getTitle() == null ? file.getName() : meta.getTitle());
            // A rename onto a title already taken in the folder fails here, where Drive would
            // simply hold two files of that title.
            Files.move(file.toPath(), renamed.toPath());
            reply(exchange, home, renamed, "true".equals(query.get("setModifiedDate")) ? meta : new File());
        } else if (parts.length == 6 && parts[5].equals("trash")) {
            File meta = meta(home, file).setLabels(new File.Labels().setTrashed(true));
            // Trashed files move out of the account folder, so their ids stop resolving and they
            // cannot be restored through the API, unlike Drive, which keeps a trashed file under
            // its id.
            java.io.File trash = new java.io.File(root, account + ".trash/" + System.nanoTime());
            trash.mkdirs();
            Files.move(file.toPath(), trash.toPath().resolve(file.getName()));
            send(exchange, 200, "application/json", json.toString(meta));
        } else if (parts.length == 6 && parts[5].equals("copy") && file.isFile()) {
            File meta = posted(exchange);
            java.io.File copy = new java.io.File(parent(home, meta, file.getParentFile()),
                    meta.getTitle() == null ? file.getName() : meta.getTitle());
            // A file that already has the copy's title is overwritten, where Drive would add a
            // second file beside it.
            Files.copy(file.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
            reply(exchange, home, copy, meta);
        } else {
            error(exchange, 400, method + " " + path);
        }
    }

    /** files.list: the children of the folder that q names ('<id>' in parents), or all files; 100 a page. */
    private void list(HttpExchange exchange, java.io.File home, Map<String, String> query) throws IOException {
        // Only an "'<id>' in parents" term of q is read; any other term, such as a trashed or
        // mimeType filter, is ignored, where Drive applies the whole query.
        Matcher parent = Pattern.compile("'([^']*)' in parents").matcher(query.getOrDefault("q", ""));
        List<java.io.File> files;
        if (parent.find()) {
            java.io.File[] children = file(home, parent.group(1)).listFiles();
            files = children == null ? new ArrayList<>() : new ArrayList<>(List.of(children));
        } else {
            try (Stream<java.nio.file.Path> all = Files.walk(home.toPath())) {
                files = all.skip(1).map(java.nio.file.Path::toFile).collect(Collectors.toList());
            }
        }
        Collections.sort(files);
        // Page tokens are plain start indexes, e.g. "100" for the second page of 100, where
        // Drive's tokens are opaque.
        int start = Integer.parseInt(query.getOrDefault("pageToken", "0"));
        int end = Math.min(files.size(), start + Integer.parseInt(query.getOrDefault("maxResults", "100")));
        List<File> items = new ArrayList<>();
        for (java.io.File file : files.subList(start, end)) {
            items.add(meta(home, file));
        }
        FileList page = new FileList().setItems(items).setNextPageToken(end < files.size() ? String.valueOf(end) : null);
        send(exchange, 200, "application/json", json.toString(page));
    }

    /** A resumable upload: the POST that starts it with the metadata, then the PUTs of its chunks. */
    private void upload(HttpExchange exchange, java.io.File home, Object[] upload) throws IOException {
        if (upload == null) {
            String uploadId = UUID.randomUUID().toString();
            File meta = posted(exchange);
            uploads.put(uploadId, new Object[]{meta, new ByteArrayOutputStream()});
            exchange.getResponseHeaders().set("Location", url() + "/upload/drive/v2/files?uploadType=resumable&upload_id=" + uploadId);
            send(exchange, 200, null, new byte[0]);
            return;
        }
        ByteArrayOutputStream received = (ByteArrayOutputStream) upload[1];
        received.write(content(exchange));
        String total = exchange.getRequestHeaders().getFirst("Content-Range").replaceAll(".*/", "");
        if (!total.equals(String.valueOf(received.size()))) {
            exchange.getResponseHeaders().set("Range", "bytes=0-" + (received.size() - 1));
            send(exchange, 308, null, new byte[0]);
            return;
        }
        uploads.values().remove(upload);
        File meta = (File) upload[0];
        java.io.File made = new java.io.File(parent(home, meta, home), meta.getTitle());
        try (FileOutputStream out = new FileOutputStream(made)) {
            received.writeTo(out);
        }
        reply(exchange, home, made, meta);
    }

    /** The scaled picture of an image file; the link names its account, id and size (<account>/<id>=s220). */
    private void thumbnail(HttpExchange exchange, String link) throws IOException {
        int size = link.lastIndexOf("=s");
        int slash = link.indexOf('/');
        BufferedImage image = ImageIO.read(file(new java.io.File(root, link.substring(0, slash)), link.substring(slash + 1, size)));
        double scale = Integer.parseInt(link.substring(size + 2)) / (double) Math.max(image.getWidth(), image.getHeight());
        BufferedImage small = new BufferedImage(Math.max(1, (int) (image.getWidth() * scale)),
                Math.max(1, (int) (image.getHeight() * scale)), BufferedImage.TYPE_INT_RGB);
        small.createGraphics().drawImage(image, 0, 0, small.getWidth(), small.getHeight(), null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(small, "png", out);
        send(exchange, 200, "image/png", out.toByteArray());
    }

    /** Stamps the modified date that the metadata gives (else now), then answers with the file. */
    private void reply(HttpExchange exchange, java.io.File home, java.io.File file, File meta) throws IOException {
        if (meta != null) {
            file.setLastModified(meta.getModifiedDate() != null ? meta.getModifiedDate().getValue() : System.currentTimeMillis());
        }
        send(exchange, 200, "application/json", json.toString(meta(home, file)));
    }

    /** The metadata that the request's body gives. */
    private File posted(HttpExchange exchange) throws IOException {
        return json.fromString(new String(content(exchange), StandardCharsets.UTF_8), File.class);
    }

    /** The request's body, unzipped where the client sent it gzip-encoded. */
    private static byte[] content(HttpExchange exchange) throws IOException {
        byte[] body = body(exchange);
        boolean gzip = "gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"));
        return gzip ? new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes() : body;
    }

    private void error(HttpExchange exchange, int code, String message) throws IOException {
        // The errors list is always empty, where Drive gives a domain and reason for each error.
        send(exchange, code, "application/json", "{\"error\":{\"code\":" + code + ",\"message\":\""
                + message.replace("\"", "'") + "\",\"errors\":[]}}");
    }

    /** The folder that the metadata's first parent names, or the fallback. */
    private java.io.File parent(java.io.File home, File meta, java.io.File fallback) {
        List<ParentReference> parents = meta.getParents();
        return parents == null || parents.isEmpty() ? fallback : file(home, parents.get(0).getId());
    }

    private java.io.File file(java.io.File home, String id) {
        // An id is the base64url of the path, so renaming or moving a file changes its id; Drive
        // ids stay the same.
        return id.equals("root") ? home : new java.io.File(home, new String(Base64.getUrlDecoder().decode(id), StandardCharsets.UTF_8));
    }

    private String id(java.io.File home, java.io.File file) {
        String path = home.toPath().relativize(file.toPath()).toString().replace('\\', '/');
        return file.equals(home) ? "root" : Base64.getUrlEncoder().withoutPadding().encodeToString(path.getBytes(StandardCharsets.UTF_8));
    }

    /** The metadata of a file, as Drive gives it. */
    private File meta(java.io.File home, java.io.File file) {
        java.io.File parent = file.getParentFile();
        File meta = new File().setId(id(home, file)).setTitle(file.getName())
                .setModifiedDate(new DateTime(file.lastModified()))
                .setParents(List.of(new ParentReference().setId(id(home, parent)).setIsRoot(parent.equals(home))));
        if (file.isDirectory()) {
            return meta.setMimeType(FOLDER);
        }
        // The type is guessed from the name on every call, so a MIME type sent with the metadata
        // only decides whether a folder is made.
        String type = URLConnection.guessContentTypeFromName(file.getName());
        meta.setMimeType(type == null ? "application/octet-stream" : type).setFileSize(file.length())
                .setDownloadUrl(url() + "/download/" + meta.getId());
        return type != null && type.startsWith("image/") ? meta.setThumbnailLink(url() + "/thumb/" + home.getName() + "/" + meta.getId() + "=s220") : meta;
    }
}
