/*
 * Starts FTPService under Robolectric and checks it end to end with an Apache Commons Net client
 * over loopback. The port and shared folder go into the default preferences through FTPService's
 * static savers before the service is created, so the service has to read them when it starts. The
 * test then polls FTPService.isRunning(), logs in anonymously, lists and creates a folder, and
 * checks the effect on disk. Destroying the service controller must clear the running flag.
 */
package com.cv.filemanager.services.ftphandlerservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.apache.commons.net.ftp.FTPClient;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class FTPServiceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void serverSharesTheChosenFolderOnTheChosenPort() throws Exception {
        File shared = tmp.newFolder("shared");
        new File(shared, "song.mp3").createNewFile();
        int port;
        // Port 0 lets the system pick a free port; the socket closes at the end of the try block
        // so the service can bind that number.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        FTPService.savePort(prefs, port);
        FTPService.savePath(prefs, shared.getPath());

        ServiceController<FTPService> service = Robolectric.buildService(FTPService.class).create().startCommand(0, 1);
        // The server comes up in the background, so this polls up to 100 times at 50 ms, about 5
        // seconds, before the assert below.
        for (int i = 0; i < 100 && !FTPService.isRunning(); i++) {
            Thread.sleep(50);
        }
        assertTrue(FTPService.isRunning());

        FTPClient client = new FTPClient();
        client.connect("127.0.0.1", FTPService.getPort());
        assertTrue(client.login("anonymous", "guest@example.com"));
        // Only the file made above may be listed, so the session's root must be the chosen folder.
        assertArrayEquals(new String[]{"song.mp3"}, client.listNames());
        assertTrue(client.makeDirectory("upload"));
        client.logout();
        client.disconnect();
        assertTrue(new File(shared, "upload").isDirectory());

        service.destroy();
        assertFalse(FTPService.isRunning());
    }
}
