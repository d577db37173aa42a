/*
 * Stand-in: a loopback replacement of the SugarSync XML API (api.sugarsync.com) for the app's own
 * SugarSyncClient, whose "sugarsync.host" setting runs and tests point at url(). Each account (user
 * name and password) keeps its files in root/username, whose folders are the user's sync folders.
 * It serves app-authorization (a wrong password answers 401) and authorization, the user, folder
 * contents, folder and file creation, file data GET and PUT, rename and delete; every ref it hands
 * out is a URL of this server.
 */
package com.cv.filemanager.stubs;

import com.sun.net.httpserver.HttpExchange;

import org.w3c.dom.Element;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

public class SugarSyncServer extends LoopbackServer {

    /** Refresh tokens and access tokens (as the client sends them back) to the user name. */
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    private final Map<String, String> accessTokens = new ConcurrentHashMap<>();
    /** The ids of folders and files (the last part of their refs) to what they name. */
    private final Map<String, File> ids = new ConcurrentHashMap<>();

    public SugarSyncServer(File root) throws IOException {
        super(root);
    }


    @Override
    protected void serve(HttpExchange exchange) throws Exception {
        String method = exchange.getRequestMethod();
        String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
        if (method.equals("POST") && path[0].equals("app-authorization")) {
            Element request = xml(exchange);
            String user = text(request, "username");
            // Only the user name and password are checked. The real service also requires the
            // application and the access key pair in this request and refuses it without them.
            if (!text(request, "password").equals(passwords.get(user))) {
                send(exchange, 401, "text/plain", "Authorization required");
                return;
            }
            String token = url() + "/app-authorization/" + newToken();
            refreshTokens.put(token, user);
            exchange.getResponseHeaders().set("Location", token);
            send(exchange, 201, null, "");
            return;
        }
        if (method.equals("POST") && path[0].equals("authorization")) {
            String user = refreshTokens.get(text(xml(exchange), "refreshToken"));
            if (user == null) {
                send(exchange, 401, "text/plain", "Authorization required");
                return;
            }
            String token = url() + "/authorization/" + newToken();
            // Access tokens are never removed, so here they never expire. The real authorization
            // answer carries an expiration, after which the client has to get a new access token
            // with its refresh token.
            accessTokens.put(token, user);
            exchange.getResponseHeaders().set("Location", token);
            send(exchange, 201, "application/xml", "<authorization><user>" + url() + "/user/" + user
                    + "</user></authorization>");
            return;
        }
        String user = accessTokens.get(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
        File account = user == null ? null : new File(root, user);
        if (account == null) {
            send(exchange, 401, "text/plain", "Authorization required");
        } else if (path[0].equals("user") && path.length == 2 && path[1].equals(user)) {
            send(exchange, 200, "application/xml", "<user>" + tag("username", user) + tag("nickname", user)
                    + "<quota>" + tag("limit", String.valueOf(account.getTotalSpace()))
                    + tag("usage", String.valueOf(usage(account))) + "</quota>"
                    + tag("syncfolders", url() + "/user/" + user + "/folders/contents") + "</user>");
        } else if (path[0].equals("user") && path.length == 4 && path[1].equals(user)) {
            send(exchange, 200, "application/xml", contents(account, "syncFolder"));
        } else {
            File item = path.length > 1 ? ids.get(path[1]) : null;
            if (item == null || !item.exists() || !(item.getPath() + "/").startsWith(account.getPath() + "/")) {
                send(exchange, 404, "text/plain", "Not found");
            } else if (method.equals("GET") && path.length == 3 && path[2].equals("contents")) {
                send(exchange, 200, "application/xml", contents(item, "folder"));
            } else if (method.equals("GET") && path.length == 3 && path[2].equals("data")) {
                send(exchange, 200, "application/octet-stream", Files.readAllBytes(item.toPath()));
            } else if (method.equals("PUT") && path.length == 3 && path[2].equals("data")) {
                Files.write(item.toPath(), body(exchange));
                send(exchange, 204, null, "");
            } else if (method.equals("POST") && item.isDirectory()) {
                Element request = xml(exchange);
                File made = new File(item, text(request, "displayName"));
                // a new file of a name in use is that file, which the data written next replaces
                boolean folder = request.getTagName().equals("folder");
                if (folder ? !made.mkdir() : !made.isFile() && !made.createNewFile()) {
                    send(exchange, 409, "text/plain", "Conflict");
                    return;
                }
                exchange.getResponseHeaders().set("Location", ref(made));
                send(exchange, 201, null, "");
            } else if (method.equals("PUT")) {
                File renamed = new File(item.getParentFile(), text(xml(exchange), "displayName"));
                if (renamed.exists() || !item.renameTo(renamed)) {
                    send(exchange, 409, "text/plain", "Conflict");
                    return;
                }
                for (Map.Entry<String, File> entry : ids.entrySet()) {
                    String old = entry.getValue().getPath();
                    if (old.equals(item.getPath()) || old.startsWith(item.getPath() + "/")) {
                        entry.setValue(new File(renamed.getPath() + old.substring(item.getPath().length())));
                    }
                }
                send(exchange, 200, null, "");
            } else if (method.equals("DELETE")) {
                delete(item);
                send(exchange, 204, null, "");
            } else {
                send(exchange, 405, "text/plain", "Method not allowed");
            }
        }
    }

    /** The collectionContents of a folder: its folders (as collections of the type) and files. */
    private String contents(File folder, String type) {
        StringBuilder xml = new StringBuilder("<collectionContents>");
        File[] children = folder.listFiles();
        Arrays.sort(children);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US);
        for (File child : children) {
            if (child.isDirectory()) {
                xml.append("<collection type=\"").append(type).append("\">").append(tag("displayName", child.getName()))
                        .append(tag("ref", ref(child))).append(tag("contents", ref(child) + "/contents"))
                        .append("</collection>");
            } else {
                xml.append("<file>").append(tag("displayName", child.getName())).append(tag("ref", ref(child)))
                        .append(tag("size", String.valueOf(child.length())))
                        .append(tag("lastModified", format.format(child.lastModified())))
                        .append(tag("presentOnServer", "true")).append("</file>");
            }
        }
        return xml.append("</collectionContents>").toString();
    }

    /** The ref of a folder or file: this server's URL with the id given on first sight. */
    private synchronized String ref(File item) {
        String id = null;
        for (Map.Entry<String, File> entry : ids.entrySet()) {
            if (entry.getValue().equals(item)) {
                id = entry.getKey();
            }
        }
        if (id == null) {
            id = UUID.randomUUID().toString();
            ids.put(id, item);
        }
        return url() + (item.isDirectory() ? "/folder/" : "/file/") + id;
    }

    private static long usage(File item) {
        File[] children = item.listFiles();
        long size = item.isFile() ? item.length() : 0;
        for (File child : children == null ? new File[0] : children) {
            size += usage(child);
        }
        return size;
    }

    private static void delete(File item) {
        File[] children = item.listFiles();
        for (File child : children == null ? new File[0] : children) {
            delete(child);
        }
        item.delete();
    }

    private static Element xml(HttpExchange exchange) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(body(exchange))).getDocumentElement();
    }

    private static String text(Element parent, String name) {
        return parent.getElementsByTagName(name).getLength() == 0 ? ""
                : parent.getElementsByTagName(name).item(0).getTextContent();
    }

    private static String tag(String name, String value) {
        return "<" + name + ">" + value.replace("&", "&amp;").replace("<", "&lt;") + "</" + name + ">";
    }
}
