/*
 * Holds the connection details of one SMB server: address, credentials, domain, root URL and
 * favourite flag, plus two fields set only at runtime by a scan. Identity is the IP address alone,
 * so equals and hashCode ignore names and credentials. A list or set lookup with a freshly scanned
 * instance therefore finds the saved one even when its other fields differ.
 */
package com.cv.filemanager.database;

import android.text.TextUtils;

/**
 * A Windows (SMB) server the user saved or a scan found. A server is known by its IP address:
 * DatabaseHandler keeps one row per address, and a scanned server matches its saved entry.
 */
public class SMBConnection {

    /** The name the user gave the connection. */
    public String conName;
    /** The name a network scan reported for the server (not stored). */
    public String searchName;

    private String ipAddr;
    private String username;
    private String pwd;
    private String domain;
    /**
     * anonym and smbPath are package-private and have only setters here, so code in this package
     * reads them directly.
     */
    boolean anonym;
    String smbPath;
    private boolean fav;
    /** Whether a scan found the server on the network now (not stored). */
    private boolean connectionAvailable;

    public SMBConnection() {
    }

    public String getConName() {
        return conName;
    }

    public void setConName(String conName) {
        this.conName = conName;
    }

    public String getIpAddr() {
        return ipAddr;
    }

    public void setIpAddr(String ipAddr) {
        this.ipAddr = ipAddr;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPwd() {
        return pwd;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    /**
     * Guest login, without user name and password.
     */
    public void setAnonym(boolean anonym) {
        this.anonym = anonym;
    }

    /**
     * The smb:// URL of the server root.
     */
    public void setSmbPath(String smbPath) {
        this.smbPath = smbPath;
    }

    public boolean isFav() {
        return fav;
    }

    public void setFav(boolean fav) {
        this.fav = fav;
    }

    public boolean isConnectionAvailable() {
        return connectionAvailable;
    }

    public void setConnectionAvailable(boolean connectionAvailable) {
        this.connectionAvailable = connectionAvailable;
    }

    /**
     * The same server: same IP address.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SMBConnection)) {
            return false;
        }
        // TextUtils.equals makes two connections with null addresses equal to each other.
        return TextUtils.equals(ipAddr, ((SMBConnection) o).ipAddr);
    }

    @Override
    public int hashCode() {
        // Hashes only ipAddr to stay consistent with equals.
        return ipAddr == null ? 0 : ipAddr.hashCode();
    }
}
