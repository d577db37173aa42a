package com.cv.filemanager.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.List;

public class SmbScanThreadTest {

    @Test
    public void scanCoversTheOtherHostsOfTheOwnSubnetAtMostA24() throws Exception {
        Inet4Address own = (Inet4Address) InetAddress.getByName("192.168.7.20");
        List<InetAddress> hosts = SmbScanThread.subnetHosts(own, 16);
        assertEquals(253, hosts.size());
        assertEquals("192.168.7.1", hosts.get(0).getHostAddress());
        assertEquals("192.168.7.254", hosts.get(252).getHostAddress());
        assertFalse(hosts.contains(own));
        assertEquals(5, SmbScanThread.subnetHosts(own, 29).size());
    }
}
