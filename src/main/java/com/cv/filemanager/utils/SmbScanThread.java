/*
 * Runs a one-shot scan on its own thread. run finds the Wi-Fi IPv4 address and the prefix of the
 * matching link, subnetHosts lists the host addresses, and scan probes them with a pool of 32
 * workers. A host that answers on port 445 or 139 is named and reported as an SMBConnection. The
 * listener is called from the worker threads, so onFound and onProgress may run concurrently and
 * progress values may arrive out of order; onComplete comes from this thread after the pool has
 * finished.
 */
package com.cv.filemanager.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.cv.filemanager.database.SMBConnection;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import jcifs.netbios.NbtAddress;

/**
 * Looks for SMB servers on the local network: every address of the device's Wi-Fi IPv4 subnet (at
 * most the 254 hosts of its /24, its own included) is tried on the SMB ports, and each host that
 * answers is reported with its NetBIOS (or DNS) name. Progress goes from 0 to 255. Nothing is
 * reported once the thread is interrupted.
 */
public class SmbScanThread extends Thread {

    public interface ScanListener {
        void onFound(SMBConnection connection);

        void onComplete();

        /** 0..255, the part of the addresses tried so far. */
        void onProgress(int progress);
    }

    /** SMB over TCP, then NetBIOS session service (older servers). */
    static final int[] SMB_PORTS = {445, 139};
    private static final int CONNECT_TIMEOUT_MS = 400;
    private static final int WORKERS = 32;

    /**
     * volatile so that a listener set or cleared on another thread is seen by the workers; each
     * callback copies it to a local before checking it for null.
     */
    private volatile ScanListener listener;
    private final Context context;

    /** The network is the device's: its Wi-Fi address, with the active network's prefix. */
    public SmbScanThread(Context context) {
        super("SmbScanThread");
        this.context = context.getApplicationContext();
    }

    public void setScanListener(ScanListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        Inet4Address local = localAddress();
        if (local != null) {
            scan(subnetHosts(local, prefixLength(local)));
        }
        ScanListener l = listener;
        // Skipped after an interrupt, so a cancelled scan never reports completion; with no Wi-Fi
        // address nothing is scanned, but onComplete still comes.
        if (l != null && !isInterrupted()) {
            l.onComplete();
        }
    }

    private void scan(List<InetAddress> hosts) {
        final int total = hosts.size();
        final AtomicInteger done = new AtomicInteger();
        ExecutorService pool = Executors.newFixedThreadPool(WORKERS);
        for (final InetAddress host : hosts) {
            pool.execute(new Runnable() {
                @Override
                public void run() {
                    // isInterrupted here reads the scan thread's flag, not the worker's, so queued
                    // probes return at once after the scan is cancelled.
                    if (isInterrupted()) {
                        return;
                    }
                    if (isSmbHost(host)) {
                        SMBConnection con = new SMBConnection();
                        con.setIpAddr(host.getHostAddress());
                        con.setConName(hostName(host));
                        report(con);
                    }
                    // Scaled so that the last host gives 255: with 254 hosts, 127 done gives
                    // 127*255/254 = 127, and all 254 give 255.
                    progress(done.incrementAndGet() * 255 / total);
                }
            });
        }
        pool.shutdown();
        try {
            // Polling every second, instead of one long wait, lets an interrupt of this thread end
            // the wait.
            while (!pool.awaitTermination(1, TimeUnit.SECONDS)) {
                if (isInterrupted()) {
                    break;
                }
            }
        } catch (InterruptedException e) {
            // Catching InterruptedException clears the flag, so it is set again for the check
            // below and for run.
            interrupt();
        }
        if (isInterrupted()) {
            // shutdownNow interrupts the running workers and drops the probes that have not
            // started yet.
            pool.shutdownNow();
        }
    }

    private void report(SMBConnection con) {
        ScanListener l = listener;
        if (l != null && !isInterrupted()) {
            l.onFound(con);
        }
    }

    private void progress(int value) {
        ScanListener l = listener;
        if (l != null && !isInterrupted()) {
            l.onProgress(value);
        }
    }

    /** True when the host accepts a connection on one of the SMB ports. */
    static boolean isSmbHost(InetAddress host) {
        for (int port : SMB_PORTS) {
            Socket socket = new Socket();
            try {
                // Each port waits at most 400 ms, so a silent host costs 800 ms; 254 hosts over 32
                // workers take about 8 rounds, near 6.4 s, before name lookups.
                socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
                return true;
            } catch (IOException ignored) {
                // closed or filtered: try the next port
            } finally {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
        }
        return false;
    }

    /** The machine's NetBIOS name, else its DNS name, else its address. */
    static String hostName(InetAddress host) {
        String ip = host.getHostAddress();
        try {
            NbtAddress[] names = NbtAddress.getAllByAddress(ip);
            if (names != null && names.length > 0) {
                return names[0].getHostName();
            }
        } catch (UnknownHostException ignored) {
            // no NetBIOS answer
        }
        String name = host.getCanonicalHostName();
        return name == null ? ip : name;
    }

    /** The device's Wi-Fi IPv4 address, or null without one (then nothing is scanned). */
    private Inet4Address localAddress() {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
        int ip = info == null ? 0 : info.getIpAddress();
        try {
            return ip == 0 ? null : (Inet4Address) InetAddress.getByAddress(new byte[]{
                    (byte) ip, (byte) (ip >>> 8), (byte) (ip >>> 16), (byte) (ip >>> 24)});
        } catch (UnknownHostException e) {
            return null;
        }
    }

    /** The prefix of the address on the active network, else 24. */
    private int prefixLength(Inet4Address address) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        LinkProperties props = cm == null ? null : cm.getLinkProperties(cm.getActiveNetwork());
        // The active network may not be Wi-Fi: its addresses are matched against the Wi-Fi
        // address, and with no match the prefix falls back to 24.
        for (LinkAddress link : props == null ? new ArrayList<LinkAddress>() : props.getLinkAddresses()) {
            if (address.equals(link.getAddress())) {
                return link.getPrefixLength();
            }
        }
        return 24;
    }

    /**
     * The hosts of the address's subnet; a subnet wider than /24 is narrowed to the /24
     * holding the address, so a scan stays within 254 hosts.
     */
    static List<InetAddress> subnetHosts(Inet4Address address, int prefixLength) {
        // Clamped to 24..30, so a /16 is scanned as its /24, while a /31 or /32 becomes /30 so
        // that at least two hosts remain.
        int prefix = Math.max(24, Math.min(prefixLength, 30));
        byte[] b = address.getAddress();
        int ip = ((b[0] & 0xff) << 24) | ((b[1] & 0xff) << 16) | ((b[2] & 0xff) << 8) | (b[3] & 0xff);
        int mask = -1 << (32 - prefix);
        int network = ip & mask;
        int broadcast = network | ~mask;
        List<InetAddress> hosts = new ArrayList<>();
        for (int host = network + 1; host < broadcast; host++) {
            try {
                hosts.add(InetAddress.getByAddress(new byte[]{
                        (byte) (host >>> 24), (byte) (host >>> 16), (byte) (host >>> 8), (byte) host}));
            } catch (UnknownHostException ignored) {
                // cannot happen for a four-byte address
            }
        }
        return hosts;
    }
}
