/*
 * Robolectric tests of FtpFragment inside MainActivity. They cover the button states on a faked
 * Wi-Fi connection, starting FTPService, the hotspot path, and changing the served folder while
 * the server runs. For the last case, the served folder is checked with an Apache Commons
 * FTPClient over loopback. runService stands in for the system: it delivers recorded service
 * starts and stops to a ServiceController, then waits for the server.
 */
package com.cv.filemanager.browser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.folderselector.FolderChooserDialog;
import com.cv.filemanager.R;
import com.cv.filemanager.activities.MainActivity;
import com.cv.filemanager.services.ftphandlerservice.FTPService;

import org.apache.commons.net.ftp.FTPClient;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.net.ServerSocket;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class FtpFragmentTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private MainActivity activity;
    private FtpFragment fragment;

    private void openOnWifi() {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network makes the fragment show the start button and the off status.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        fragment = new FtpFragment();
        // commitNow attaches the fragment synchronously, so its buttons exist for the assertions
        // that follow.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commitNow();
    }

    @Test
    public void startButtonOnWifiStartsTheServerService() {
        openOnWifi();

        assertEquals(View.VISIBLE, fragment.primaryButton.getVisibility());
        assertEquals(View.GONE, fragment.tertiaryButton.getVisibility());
        assertEquals(activity.getString(R.string.ftp_off), fragment.statusText.getText().toString());
        // Invalidating the menu and idling rebuilds the toolbar menu, so the FTP root item's
        // visibility can be read.
        activity.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.toolbar.getMenu().findItem(R.id.action_ftp_root).isVisible());

        fragment.primaryButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric records service starts instead of running them; getNextStartedService
        // returns and removes the oldest one.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(FTPService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void aHotspotThatCannotBeTurnedOnLeavesNoProgressShowing() {
        // No network is faked here, so the fragment offers to start a hotspot.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        fragment = new FtpFragment();
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commitNow();
        assertEquals(activity.getString(R.string.tap_to_start_hotspot), fragment.tertiaryButton.getText().toString());

        fragment.tertiaryButton.performClick();
        // Three seconds of looper time let any delayed callbacks of the hotspot attempt run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Each dialog may have been shown, but none may still be showing the please-wait text.
            assertFalse(dialog.isShowing() && activity.getString(R.string.please_wait)
                    .contentEquals(((MaterialDialog) dialog).getContentView().getText()));
        }
    }

    @Test
    public void aRootChosenWhileTheServerRunsIsServed() throws Exception {
        File old = tmp.newFolder("old"), chosen = tmp.newFolder("chosen");
        new File(chosen, "new.txt").createNewFile();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Binding port 0 yields a free port; the socket is closed before the service needs that
        // port.
        try (ServerSocket free = new ServerSocket(0)) {
            FTPService.savePort(prefs, free.getLocalPort());
        }
        // The first root is empty, so seeing new.txt in the listing shows the chosen folder is the
        // one served.
        FTPService.savePath(prefs, old.getPath());
        openOnWifi();
        fragment.primaryButton.performClick();
        ServiceController<FTPService> service = runService(null);

        // The menu item opens a FolderChooserDialog tagged FTP_SHARE_FILE_TAG; the test then calls
        // onFolderSelection directly, as a choice in that dialog would.
        activity.toolbar.getMenu().performIdentifierAction(R.id.action_ftp_root, 0);
        shadowOf(Looper.getMainLooper()).idle();
        activity.onFolderSelection((FolderChooserDialog) activity.getSupportFragmentManager()
                .findFragmentByTag("FTP_SHARE_FILE_TAG"), chosen);
        // The service runs once for the stop or restart caused by the choice, then again after a
        // second of looper time for any start posted later.
        service = runService(service);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        service = runService(service);

        FTPClient client = new FTPClient();
        client.connect("127.0.0.1", FTPService.getPort());
        assertTrue(client.login("anonymous", "guest@example.com"));
        // Only the chosen folder's one file is listed.
        assertArrayEquals(new String[]{"new.txt"}, client.listNames());
        client.disconnect();
        service.destroy();
    }

    /** Starts and stops the FTP service as the system would on the app's calls; waits for the server. */
    private static ServiceController<FTPService> runService(ServiceController<FTPService> service) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // If the app stopped the service, the current instance is destroyed so the next start
        // builds a new one, as the system would.
        if (service != null && app.getNextStoppedService() != null) {
            service.destroy();
            service = null;
        }
        // Every pending start intent is delivered as a start command; the first one creates the
        // service when none exists.
        for (Intent started; (started = app.getNextStartedService()) != null; ) {
            service = (service == null ? Robolectric.buildService(FTPService.class, started).create() : service)
                    .withIntent(started).startCommand(0, 1);
        }
        // Polls for up to 100 × 50 ms = 5 s until the server reports running; it returns either
        // way and leaves any failure to the caller's assertions.
        for (int i = 0; i < 100 && service != null && !FTPService.isRunning(); i++) {
            Thread.sleep(50);
        }
        return service;
    }
}
