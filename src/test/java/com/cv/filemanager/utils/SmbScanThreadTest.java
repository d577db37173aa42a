/*
 * Checks the host range SmbScanThread builds for the device's subnet, and that a scan with no
 * Wi-Fi address ends at once.
 */
package com.cv.filemanager.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cv.filemanager.database.SMBConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SmbScanThreadTest {

    @Test
    public void scanCoversTheHostsOfTheOwnSubnetAtMostA24() throws Exception {
        Inet4Address own = (Inet4Address) InetAddress.getByName("192.168.7.20");
        List<InetAddress> hosts = SmbScanThread.subnetHosts(own, 16);
        assertEquals(254, hosts.size());
        assertEquals("192.168.7.1", hosts.get(0).getHostAddress());
        assertEquals("192.168.7.254", hosts.get(253).getHostAddress());
        assertTrue(hosts.contains(own));
        // A /29 has 8 addresses; leaving out network and broadcast leaves 6.
        assertEquals(6, SmbScanThread.subnetHosts(own, 29).size());
    }

    @Test
    public void withoutAWifiAddressNothingIsScanned() throws Exception {
        // The counters for found, complete and progress are kept in an array so the anonymous
        // listener can change them.
        final int[] calls = new int[3];
        SmbScanThread scan = new SmbScanThread(RuntimeEnvironment.getApplication());
        scan.setScanListener(new SmbScanThread.ScanListener() {
            public void onFound(SMBConnection connection) {
                calls[0]++;
            }

            public void onComplete() {
                calls[1]++;
            }

            public void onProgress(int progress) {
                calls[2]++;
            }
        });
        scan.start();
        // join waits at most 5 seconds. With no Wi-Fi address set in this test, the listener must
        // then have seen exactly one onComplete, no host and no progress.
        scan.join(5000);
        assertEquals(0, calls[0]);
        assertEquals(1, calls[1]);
        assertEquals(0, calls[2]);
    }
}
