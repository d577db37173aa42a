/*
 * Stand-in for the MEGA SDK's MegaApiJava (see MegaError): the account API over a local account
 * store, the folder named by the system property "mega.store" (default: "mega" in the app's
 * basePath).
 * - <store>/accounts: the accounts, a line "e-mail=password" each, as a sign-up writes them (the
 *   tests, or a user by hand). Another e-mail or password gives API_ENOENT, as MEGA answers.
 * - <store>/sessions: the sessions given at sign-in (session=e-mail), which fastLogin resumes.
 * - <store>/<e-mail>/nodes: the account's nodes (handle=parent handle, "d" or "f", name), with the
 *   root "Cloud Drive" made at the first sign-in; <store>/<e-mail>/<handle>: the bytes of a file.
 * Requests and transfers run on the calling thread and have called the listener's end when they
 * return. The store is read at each call, so every API object of the account sees every change.
 */
package nz.mega.sdk;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CancellationException;

public class MegaApiJava {

    private static final SecureRandom RANDOM = new SecureRandom();

    private final File store;
    private File account;
    private String session;
    private boolean fetched;

    public MegaApiJava(String appKey, String userAgent, String basePath) {
        // The appKey and userAgent are ignored, while the SDK sends them with its requests; here
        // basePath only places the default store.
        store = new File(System.getProperty("mega.store", basePath + "mega"));
    }

    /** The work of a request or transfer: the handle of its node. */
    private interface Work {
        long run() throws IOException;
    }

    /**
     * Unlike the SDK, which queues a request and calls the listener later from its own thread,
     * this calls start and finish in turn before returning, and it never calls onRequestUpdate or
     * onRequestTemporaryError.
     */
    private void request(MegaRequestListenerInterface listener, Work work) {
        MegaRequest request = new MegaRequest();
        listener.onRequestStart(this, request);
        int error = MegaError.API_OK;
        try {
            request.nodeHandle = work.run();
        } catch (Exception e) {
            error = error(e);
        }
        listener.onRequestFinish(this, request, new MegaError(error));
    }

    /**
     * The same holds for transfers: the SDK runs them on its own threads, while here
     * onTransferTemporaryError and onTransferData are never called.
     */
    private void transfer(MegaTransferListenerInterface listener, MegaTransfer transfer, Work work) {
        listener.onTransferStart(this, transfer);
        int error = MegaError.API_OK;
        try {
            transfer.nodeHandle = work.run();
        } catch (Exception e) {
            error = error(e);
        }
        listener.onTransferFinish(this, transfer, new MegaError(error));
    }

    /**
     * Every other exception becomes API_EWRITE, where the SDK reports many distinct codes.
     */
    private static int error(Exception e) {
        return e instanceof FileNotFoundException ? MegaError.API_ENOENT
                : e instanceof SecurityException ? MegaError.API_EACCESS
                : e instanceof CancellationException ? MegaError.API_EINCOMPLETE : MegaError.API_EWRITE;
    }

    private static Properties load(File file) {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        } catch (IOException e) {
            // nothing there yet
        }
        return properties;
    }

    /** Replaces the file at once, so that readers see the old or the new table. */
    private static synchronized void save(Properties properties, File file) throws IOException {
        File next = new File(file.getPath() + ".new");
        try (OutputStream out = new FileOutputStream(next)) {
            properties.store(out, null);
        }
        Files.move(next.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /** The signed-in account's nodes, as the store holds them now. */
    private Properties nodes() {
        if (!fetched) {
            throw new SecurityException();
        }
        return load(new File(account, "nodes"));
    }

    private File data(long handle) {
        return new File(account, String.valueOf(handle));
    }

    private MegaNode node(Properties nodes, long handle) {
        String row = nodes.getProperty(String.valueOf(handle));
        if (row == null) {
            return null;
        }
        String[] parts = row.split(" ", 3);
        File data = data(handle);
        return new MegaNode(parts[2], handle, parts[1].equals("d"), data.length(), data.lastModified() / 1000);
    }

    /** The node as the store holds it now; one that is gone is not found. */
    private MegaNode find(Properties nodes, MegaNode node) throws FileNotFoundException {
        MegaNode found = node == null ? null : node(nodes, node.getHandle());
        if (found == null) {
            throw new FileNotFoundException();
        }
        return found;
    }

    private MegaNode folder(Properties nodes, MegaNode node) throws FileNotFoundException {
        MegaNode found = find(nodes, node);
        if (!found.isFolder()) {
            throw new FileNotFoundException();
        }
        return found;
    }

    private static List<Long> children(Properties nodes, long parent) {
        List<Long> children = new ArrayList<>();
        for (String handle : nodes.stringPropertyNames()) {
            if (nodes.getProperty(handle).startsWith(parent + " ")) {
                children.add(Long.valueOf(handle));
            }
        }
        return children;
    }

    /** A new node's handle: 48 random bits, as MEGA's. */
    private static long newHandle() {
        return RANDOM.nextLong() & 0xFFFFFFFFFFFFL;
    }

    private long add(Properties nodes, long handle, long parent, boolean folder, String name) throws IOException {
        nodes.setProperty(String.valueOf(handle), parent + (folder ? " d " : " f ") + name);
        save(nodes, new File(account, "nodes"));
        return handle;
    }

    /** Copies from to to in steps, telling the listener; a cancelled or failed copy is removed. */
    private void copy(File from, File to, MegaTransfer transfer, MegaTransferListenerInterface listener) throws IOException {
        try (InputStream in = new FileInputStream(from)) {
            try (OutputStream out = new FileOutputStream(to)) {
                byte[] buffer = new byte[64 * 1024];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    transfer.transferredBytes += n;
                    listener.onTransferUpdate(this, transfer);
                    if (transfer.cancelled) {
                        throw new CancellationException();
                    }
                }
            } catch (IOException | RuntimeException e) {
                to.delete();
                throw e;
            }
        }
        to.setLastModified(from.lastModified());
    }

    public void login(String email, String password, MegaRequestListenerInterface listener) {
        request(listener, () -> {
            if (!password.equals(load(new File(store, "accounts")).getProperty(email))) {
                throw new FileNotFoundException();
            }
            account = new File(store, email);
            if (account.mkdirs()) {
                add(new Properties(), newHandle(), -1, true, "Cloud Drive");
            }
            session = new BigInteger(128, RANDOM).toString(32);
            Properties sessions = load(new File(store, "sessions"));
            sessions.setProperty(session, email);
            save(sessions, new File(store, "sessions"));
            return -1;
        });
    }

    /** Resumes a session; without a listener its result is seen through the next request. */
    public void fastLogin(String session) {
        // No request goes out and nothing checks the session beyond this lookup, unlike the SDK,
        // which resumes it with the server; an unknown session leaves account null, so the next
        // fetchNodes ends with API_EACCESS.
        String email = load(new File(store, "sessions")).getProperty(session);
        account = email == null ? null : new File(store, email);
        this.session = email == null ? null : session;
        fetched = false;
    }

    public void fetchNodes(MegaRequestListenerInterface listener) {
        fetched = account != null;
        request(listener, () -> find(nodes(), getRootNode()).getHandle());
    }

    /** MEGA reports the details to listeners only, and the app gives none: nothing to ask. */
    public void getAccountDetails() {
    }

    /** The session of the signed-in account, or null when there is none. */
    public String dumpSession() {
        return account == null ? null : session;
    }

    public MegaNode getRootNode() {
        if (!fetched) {
            return null;
        }
        Properties nodes = nodes();
        List<Long> roots = children(nodes, -1);
        return roots.isEmpty() ? null : node(nodes, roots.get(0));
    }

    public MegaNode getNodeByHandle(long handle) {
        return fetched ? node(nodes(), handle) : null;
    }

    public ArrayList<MegaNode> getChildren(MegaNode parent) {
        ArrayList<MegaNode> children = new ArrayList<>();
        if (fetched && parent != null) {
            Properties nodes = nodes();
            for (long handle : children(nodes, parent.getHandle())) {
                children.add(node(nodes, handle));
            }
        }
        children.sort(Comparator.comparing(MegaNode::getName));
        return children;
    }

    public void createFolder(String name, MegaNode parent, MegaRequestListenerInterface listener) {
        request(listener, () -> {
            Properties nodes = nodes();
            return add(nodes, newHandle(), folder(nodes, parent).getHandle(), true, name);
        });
    }

    public void renameNode(MegaNode node, String newName, MegaRequestListenerInterface listener) {
        request(listener, () -> {
            Properties nodes = nodes();
            MegaNode found = find(nodes, node);
            String[] row = nodes.getProperty(String.valueOf(found.getHandle())).split(" ", 3);
            return add(nodes, found.getHandle(), Long.parseLong(row[0]), found.isFolder(), newName);
        });
    }

    /** Copies the node, and a folder's content, into newParent under the same name. */
    public void copyNode(MegaNode node, MegaNode newParent, MegaRequestListenerInterface listener) {
        request(listener, () -> {
            Properties nodes = nodes();
            return copy(nodes, find(nodes, node), folder(nodes, newParent).getHandle());
        });
    }

    private long copy(Properties nodes, MegaNode node, long parent) throws IOException {
        long handle = newHandle();
        List<Long> children = children(nodes, node.getHandle());
        if (!node.isFolder()) {
            Files.copy(data(node.getHandle()).toPath(), data(handle).toPath(), StandardCopyOption.COPY_ATTRIBUTES);
        }
        add(nodes, handle, parent, node.isFolder(), node.getName());
        for (long child : children) {
            copy(nodes, node(nodes, child), handle);
        }
        return handle;
    }

    /** Removes the node, and a folder's content, for good. */
    public void remove(MegaNode node, MegaRequestListenerInterface listener) {
        request(listener, () -> {
            Properties nodes = nodes();
            long handle = find(nodes, node).getHandle();
            drop(nodes, handle);
            save(nodes, new File(account, "nodes"));
            return handle;
        });
    }

    private void drop(Properties nodes, long handle) {
        for (long child : children(nodes, handle)) {
            drop(nodes, child);
        }
        nodes.remove(String.valueOf(handle));
        data(handle).delete();
    }

    /** Pictures have a thumbnail, the picture itself (the stand-in makes no smaller one). */
    public void getThumbnail(MegaNode node, String dstFilePath, MegaRequestListenerInterface listener) {
        request(listener, () -> {
            MegaNode found = find(nodes(), node);
            String type = URLConnection.guessContentTypeFromName(found.getName());
            if (found.isFolder() || type == null || !type.startsWith("image/")) {
                throw new FileNotFoundException();
            }
            Files.copy(data(found.getHandle()).toPath(), new File(dstFilePath).toPath(), StandardCopyOption.REPLACE_EXISTING);
            return found.getHandle();
        });
    }

    public void startUpload(String localPath, MegaNode parent, MegaTransferListenerInterface listener) {
        startUpload(localPath, parent, new File(localPath).getName(), listener);
    }

    public void startUpload(String localPath, MegaNode parent, String fileName, MegaTransferListenerInterface listener) {
        MegaTransfer transfer = new MegaTransfer();
        transfer(listener, transfer, () -> {
            Properties nodes = nodes();
            long folder = folder(nodes, parent).getHandle();
            long handle = newHandle();
            copy(new File(localPath), data(handle), transfer, listener);
            return add(nodes, handle, folder, false, fileName);
        });
    }

    /** Downloads the file node to the file localPath. */
    public void startDownload(MegaNode node, String localPath, MegaTransferListenerInterface listener) {
        MegaTransfer transfer = new MegaTransfer();
        transfer(listener, transfer, () -> {
            MegaNode found = find(nodes(), node);
            copy(data(found.getHandle()), new File(localPath), transfer, listener);
            return found.getHandle();
        });
    }

    /** Stops the transfer at its next step; it ends with API_EINCOMPLETE and leaves nothing. */
    public void cancelTransfer(MegaTransfer transfer) {
        transfer.cancelled = true;
    }

    /** Listeners are called only until their request or transfer returns: nothing to remove. */
    public void removeRequestListener(MegaRequestListenerInterface listener) {
    }

    public void removeTransferListener(MegaTransferListenerInterface listener) {
    }
}
