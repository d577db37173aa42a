/*
 * Runs an FTP server inside a service. Each start command either re-announces a running server or
 * starts one on a worker thread, with the port and shared folder read from the default shared
 * preferences; onDestroy stops it. The server and its port live in static volatile fields, so
 * screens can call isRunning and getPort without binding. Every state change is broadcast within
 * the app's own package. The static helpers find the address clients should connect to and read or
 * write the port and folder preferences.
 */
package com.cv.filemanager.services.ftphandlerservice;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import org.apache.ftpserver.ConnectionConfigFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;

/**
 * The FTP server of the FTP screen (Apache FtpServer): while the service runs, the shared folder
 * (a preference, the primary storage by default) is served on the chosen port to anonymous users,
 * with write access. Started and stopped through {@code FTPReceiver}; it tells the screen of its
 * state with the FTPSERVER_STARTED / FAILEDTOSTART / STOPPED broadcasts.
 */
public class FTPService extends Service implements Runnable {

    private static final String TAG = "FTPService";

    private static final String ACTION_PREFIX = "com.cv.filemanager.services.ftpservice.FTPReceiver.";
    public static final String ACTION_STARTED = ACTION_PREFIX + "FTPSERVER_STARTED";
    public static final String ACTION_STOPPED = ACTION_PREFIX + "FTPSERVER_STOPPED";
    public static final String ACTION_FAILEDTOSTART = ACTION_PREFIX + "FTPSERVER_FAILEDTOSTART";

    public static final String PORT_PREFERENCE_KEY = "ftpPort";
    public static final String PATH_PREFERENCE_KEY = "ftp_path";
    public static final int DEFAULT_PORT = 2211;

    /**
     * Static, so the state is readable through the static getters without this object. Volatile,
     * so a value written on the worker thread is seen on the main thread.
     */
    private static volatile FtpServer server;
    private static volatile int runningPort;

    /**
     * Touched only in onStartCommand, which the platform calls on the main thread. It stops a
     * second start command from launching another start while one is still in progress.
     */
    private Thread serverThread;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A repeated start while the server runs only repeats the started broadcast, so a screen
        // opened later learns the state.
        if (isRunning()) {
            broadcast(ACTION_STARTED);
        } else if (serverThread == null || !serverThread.isAlive()) {
            // binding the port is network work: off the main thread
            serverThread = new Thread(this, "FTPService");
            serverThread.start();
        }
        // START_STICKY asks the system to recreate the service after it is killed, which runs the
        // start again.
        return START_STICKY;
    }

    @Override
    public void run() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        int port = getPortFromPreferences(prefs);
        try {
            server = startServer(port, new File(getPathFromPreferences(prefs)));
            runningPort = port;
            broadcast(ACTION_STARTED);
        } catch (FtpException | RuntimeException e) {
            Log.w(TAG, "FTP server did not start on port " + port, e);
            broadcast(ACTION_FAILEDTOSTART);
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        FtpServer running = server;
        // The field is cleared before stopping, so isRunning turns false at once.
        server = null;
        if (running != null && !running.isStopped()) {
            running.stop();
        }
        broadcast(ACTION_STOPPED);
        super.onDestroy();
    }

    private void broadcast(String action) {
        // setPackage keeps the broadcast inside this app, so only its own receivers get it.
        sendBroadcast(new Intent(action).setPackage(getPackageName()));
    }

    /**
     * Starts a server for root on port: anonymous login, read and write.
     */
    static FtpServer startServer(int port, File root) throws FtpException {
        FtpServerFactory factory = new FtpServerFactory();
        ConnectionConfigFactory connectionConfig = new ConnectionConfigFactory();
        connectionConfig.setAnonymousLoginEnabled(true);
        factory.setConnectionConfig(connectionConfig.createConnectionConfig());

        BaseUser anonymous = new BaseUser();
        anonymous.setName("anonymous");
        anonymous.setHomeDirectory(root.getAbsolutePath());
        // WritePermission with no path covers the user's whole home directory, here the shared
        // root.
        anonymous.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
        factory.getUserManager().save(anonymous);

        ListenerFactory listener = new ListenerFactory();
        listener.setPort(port);
        factory.addListener("default", listener.createListener());

        FtpServer ftpServer = factory.createServer();
        ftpServer.start();
        return ftpServer;
    }

    public static boolean isRunning() {
        FtpServer running = server;
        return running != null && !running.isStopped();
    }

    /** The port the running server listens on. */
    public static int getPort() {
        return runningPort;
    }

    public static boolean isConnectedToWifi(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // Only an active, connected Wi-Fi network counts; mobile data gives false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * The device's address for the clients: the Wi-Fi address, else (own hotspot) the first
     * site-local IPv4 address of an interface; null without a network.
     */
    public static InetAddress getLocalAddress(Context context) {
        if (isConnectedToWifi(context)) {
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // An address of 0 means Wi-Fi has none yet. In that case the interface scan below is
            // tried.
            int ip = wifi == null ? 0 : wifi.getConnectionInfo().getIpAddress();
            if (ip != 0) {
                try {
                    // the int holds the address in little-endian order
                    return InetAddress.getByAddress(new byte[]{
                            (byte) ip, (byte) (ip >>> 8), (byte) (ip >>> 16), (byte) (ip >>> 24)});
                } catch (UnknownHostException ignored) {
                    // not possible for four bytes
                }
            }
        }
        try {
            // The first interface that is up, is not loopback and has a site-local IPv4 address
            // wins, in the order the platform lists interfaces.
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.isUp() || nif.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (address instanceof Inet4Address && address.isSiteLocalAddress()) {
                        return address;
                    }
                }
            }
        } catch (SocketException | RuntimeException ignored) {
            // no interfaces readable
        }
        return null;
    }

    public static int getPortFromPreferences(SharedPreferences prefs) {
        // The port is stored as an int; a value of another type under this key makes getInt throw
        // ClassCastException.
        return prefs.getInt(PORT_PREFERENCE_KEY, DEFAULT_PORT);
    }

    public static void savePort(SharedPreferences prefs, int port) {
        // apply writes to disk in the background, but the in-memory preferences hold the new value
        // when it returns, so an immediate read sees it.
        prefs.edit().putInt(PORT_PREFERENCE_KEY, port).apply();
    }

    /** The shared folder; the primary storage until one is chosen. */
    public static String getPathFromPreferences(SharedPreferences prefs) {
        // The default is computed at each call, so it follows the current primary storage while no
        // folder is saved.
        return prefs.getString(PATH_PREFERENCE_KEY, Environment.getExternalStorageDirectory().getAbsolutePath());
    }

    public static void savePath(SharedPreferences prefs, String path) {
        prefs.edit().putString(PATH_PREFERENCE_KEY, path).apply();
    }
}
