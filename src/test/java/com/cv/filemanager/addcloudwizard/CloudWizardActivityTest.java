package com.cv.filemanager.addcloudwizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cv.filemanager.R;
import com.cv.filemanager.database.DatabaseHandler;
import com.cv.filemanager.database.SType;
import com.cv.filemanager.database.UniqueStorageDevice;
import com.cv.filemanager.filemanager.StorageDialogs;
import com.sun.net.httpserver.HttpServer;
import com.tech.freak.wizardpager.model.ReviewItem;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CloudWizardActivityTest {

    private static final String MULTISTATUS = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<d:multistatus xmlns:d=\"DAV:\"><d:response><d:href>/</d:href><d:propstat><d:prop>"
            + "<d:resourcetype><d:collection/></d:resourcetype></d:prop>"
            + "<d:status>HTTP/1.1 200 OK</d:status></d:propstat></d:response></d:multistatus>";

    private HttpServer server;
    private final List<String> requests = new ArrayList<>();
    private CloudWizardActivity wizard;

    /** A WebDAV server: lists its root for alice (secret or changed), asks others to sign in. */
    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try (InputStream body = exchange.getRequestBody()) {
                body.readAllBytes();
            }
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            requests.add(exchange.getRequestMethod() + " " + auth);
            String user = auth == null ? "" : new String(Base64.getDecoder().decode(
                    auth.replace("Basic ", "")), StandardCharsets.UTF_8);
            boolean signedIn = List.of("alice:secret", "alice:changed").contains(user);
            byte[] reply = signedIn ? MULTISTATUS.getBytes(StandardCharsets.UTF_8) : new byte[0];
            if (!signedIn) {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"dav\"");
            }
            exchange.sendResponseHeaders(signedIn ? 207 : 401, signedIn ? reply.length : -1);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        wizard = Robolectric.buildActivity(CloudWizardActivity.class).setup().get();
    }

    @After
    public void stopServer() {
        server.stop(0);
        EventBus.getDefault().removeAllStickyEvents();
    }

    @Test
    public void webDavWizardSignsInShowsTheSummaryAndSavesTheConnection() throws Exception {
        fillWebDavForm("secret");
        assertEquals("Connected", text(R.id.cloud_setup_title));
        assertTrue(requests.contains("PROPFIND null"));

        next();
        Map<String, String> summary = summary();
        assertEquals("127.0.0.1", summary.get("Host"));
        assertEquals("Test DAV", summary.get("Name"));
        assertEquals("HTTP", summary.get("Protocol"));
        assertEquals("alice", summary.get("Connection user"));
        assertEquals("alice@127.0.0.1:" + port(), summary.get("Link"));
        assertEquals("Save", text(R.id.next_button));

        next();
        DatabaseHandler database = new DatabaseHandler(wizard);
        List<UniqueStorageDevice> saved = database.getAllCloudConnections();
        database.close();
        assertEquals(1, saved.size());
        UniqueStorageDevice device = saved.get(0);
        assertEquals(SType.WEB_DAV, device.getType());
        assertEquals("127.0.0.1", device.getServer());
        assertEquals(port(), device.getPort());
        assertEquals("HTTP", device.getTransportProtocol());
        assertEquals("alice", device.getAccountName());
        assertEquals("secret", device.getUniqueID());
        assertEquals("Test DAV", device.getName());
        assertEquals(device, EventBus.getDefault()
                .getStickyEvent(StorageDialogs.StorageDeviceHolder.class).device);
        assertTrue(wizard.isFinishing());
    }

    @Test
    public void wrongPasswordShowsTheErrorAndKeepsTheSummaryClosed() throws Exception {
        fillWebDavForm("wrong");
        assertEquals("Retry", text(R.id.cloud_setup_title));
        assertFalse(text(R.id.cloud_setup_details).isEmpty());
        assertNull(wizard.getSignedInDevice());
        assertFalse(wizard.findViewById(R.id.next_button).isEnabled());
    }

    @Test
    public void editingStartsFromTheSavedDeviceAndReplacesIt() throws Exception {
        UniqueStorageDevice old = new UniqueStorageDevice(SType.WEB_DAV, "", "secret");
        old.setAccountName("alice");
        old.setServer("127.0.0.1");
        old.setPort(port());
        old.setTransportProtocol("http");
        old.setName("Old DAV");
        DatabaseHandler database = new DatabaseHandler(wizard);
        database.addUpdateCloudConnection(old);
        wizard = Robolectric.buildActivity(CloudWizardActivity.class,
                new Intent().putExtra("UNIQUE_STORAGE_DEVICE", old)).setup().get();

        for (int i = 0; i < 5; i++) {
            next();
        }
        Map<String, String> summary = summary();
        assertEquals("Old DAV", summary.get("Name"));
        assertEquals("HTTP", summary.get("Protocol"));
        assertEquals("alice@127.0.0.1:" + port(), summary.get("Link"));

        // A new password drops the signed-in device: the user signs in again before saving.
        wizard.findViewById(R.id.prev_button).performClick();
        wizard.findViewById(R.id.prev_button).performClick();
        idle();
        type(R.id.password, "changed");
        next();
        assertEquals("Sign in", text(R.id.cloud_setup_title));
        signIn();
        next();
        next();
        List<UniqueStorageDevice> saved = database.getAllCloudConnections();
        database.close();
        assertEquals(1, saved.size());
        assertEquals("changed", saved.get(0).getUniqueID());
        assertEquals("Old DAV", saved.get(0).getName());
    }

    /** Picks WebDAV, fills in the server, protocol and credentials and taps the sign-in card. */
    private void fillWebDavForm(String password) throws Exception {
        choose("WebDAV");
        next();
        type(R.id.host_field, "127.0.0.1");
        type(R.id.name, "Test DAV");
        assertEquals("443", text(R.id.port_field));
        next();
        choose("HTTP");
        assertEquals("80", text(R.id.port_field));
        wizard.findViewById(R.id.prev_button).performClick();
        idle();
        type(R.id.port_field, String.valueOf(port()));
        next();
        next();
        type(R.id.username, "alice");
        type(R.id.password, password);
        next();
        signIn();
    }

    /** Taps the card of the login page and waits for the sign-in to end. */
    private void signIn() throws Exception {
        wizard.findViewById(R.id.card).performClick();
        for (int i = 0; i < 300 && !text(R.id.cloud_setup_title).matches("Connected|Retry"); i++) {
            idle();
            Thread.sleep(20);
        }
    }

    private int port() {
        return server.getAddress().getPort();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void next() {
        wizard.findViewById(R.id.next_button).performClick();
        idle();
    }

    private void type(int id, String value) {
        ((TextView) wizard.findViewById(id)).setText(value);
        idle();
    }

    private String text(int id) {
        return ((TextView) wizard.findViewById(id)).getText().toString();
    }

    /** Taps a choice in the list of the choice page on screen. */
    private void choose(String choice) {
        for (ListView list : lists(wizard.getWindow().getDecorView(), new ArrayList<>())) {
            Adapter adapter = list.getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                if (choice.equals(adapter.getItem(i))) {
                    list.performItemClick(null, i, i);
                    idle();
                    return;
                }
            }
        }
        throw new AssertionError("no choice " + choice);
    }

    /** The rows of the summary page, label to value. */
    private Map<String, String> summary() {
        Map<String, String> rows = new HashMap<>();
        for (ListView list : lists(wizard.getWindow().getDecorView(), new ArrayList<>())) {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (list.getAdapter().getItem(i) instanceof ReviewItem) {
                    ReviewItem item = (ReviewItem) list.getAdapter().getItem(i);
                    rows.put(item.getTitle(), item.getDisplayValue());
                }
            }
        }
        return rows;
    }

    private static List<ListView> lists(View view, List<ListView> found) {
        if (view instanceof ListView) {
            found.add((ListView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                lists(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }
}
