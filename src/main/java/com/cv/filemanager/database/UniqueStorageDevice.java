/*
 * Describes one openable storage by type, root path and uniqueID, plus display and server details
 * for the UI. Identity is the triple of type, path and uniqueID: equals and hashCode ignore the
 * names, account and server fields, so renaming keeps the same device while a changed uniqueID
 * makes a different one. The object is parcelled field by field in one fixed order, and getLogInfo
 * and toString leave uniqueID out.
 */
package com.cv.filemanager.database;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONObject;

/**
 * One storage the user can open: a volume, a media category, an SMB share, a USB device or a
 * cloud account. {@code uniqueID} tells apart devices of the same type: a USB serial, an SMB
 * server address, or a cloud account's secret (token, session or password). Gson stores it in
 * bookmarks, DatabaseHandler stores cloud accounts, and it is parcelled with each tab.
 */
public class UniqueStorageDevice implements Parcelable {

    /**
     * type, uniqueID and accountName are public and can be written directly; changing type or
     * uniqueID while the object is a key in a hash-based collection hides that entry.
     */
    public SType type;
    private String path;
    public String uniqueID;
    public String accountName;
    private String name;
    /**
     * Package-private with only a setter, so code in this package reads it directly; it is
     * parcelled but not part of equality.
     */
    String nickName;
    private String personName;
    private String server;
    /**
     * A port of 0 or below counts as unset and is left out of getFormattedAccountName.
     */
    private int port;
    private String transportProtocol;

    public UniqueStorageDevice(SType type, String path, String uniqueID) {
        this.type = type;
        this.path = path;
        this.uniqueID = uniqueID;
    }

    public SType getType() {
        return type;
    }

    public String getPath() {
        return path;
    }

    /**
     * path is part of equals and hashCode, so changing it on an instance held in a hash-based
     * collection makes that entry unreachable.
     */
    public void setPath(String path) {
        this.path = path;
    }

    public String getUniqueID() {
        return uniqueID;
    }

    public void setUniqueID(String uniqueID) {
        this.uniqueID = uniqueID;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    /**
     * The name shown for the device (drawer, tabs).
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getPersonName() {
        return personName;
    }

    public void setPersonName(String personName) {
        this.personName = personName;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getTransportProtocol() {
        return transportProtocol;
    }

    public void setTransportProtocol(String transportProtocol) {
        this.transportProtocol = transportProtocol;
    }

    /**
     * A WebDAV/ownCloud connection without a user name signs in without credentials.
     */
    public boolean isAnonimous() {
        // TextUtils.isEmpty makes both a null and an empty account name count as anonymous.
        return TextUtils.isEmpty(accountName);
    }

    /**
     * The account as shown under the device name: "user@server:port" for a server connection
     * (user and port only when set), else the account name, else the person name; "" when none.
     */
    public String getFormattedAccountName() {
        // A set server takes priority: account "u", server "nas" and port 8080 give "u@nas:8080",
        // while no account and port 0 give just "nas".
        if (!TextUtils.isEmpty(server)) {
            StringBuilder sb = new StringBuilder();
            if (!TextUtils.isEmpty(accountName)) {
                sb.append(accountName).append('@');
            }
            sb.append(server);
            if (port > 0) {
                sb.append(':').append(port);
            }
            return sb.toString();
        }
        if (!TextUtils.isEmpty(accountName)) {
            return accountName;
        }
        // With no server, account or person name this returns an empty string rather than null.
        return personName == null ? "" : personName;
    }

    /**
     * A description of the device for error logs. The uniqueID is left out, since for cloud
     * accounts it holds a secret.
     */
    public JSONObject getLogInfo() {
        JSONObject json = new JSONObject();
        // org.json drops keys whose value is null, and an exception stops further puts while
        // keeping the keys added before it.
        try {
            json.put("type", type == null ? null : type.name());
            json.put("path", path);
            json.put("name", name);
            json.put("server", server);
            json.put("port", port);
            json.put("transport_protocol", transportProtocol);
        } catch (Exception e) {
            // a partial object is still useful
        }
        return json;
    }

    /**
     * The same device: same type, path and unique id. Names and account details may differ.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof UniqueStorageDevice)) {
            return false;
        }
        UniqueStorageDevice other = (UniqueStorageDevice) o;
        // TextUtils.equals lets a null path or uniqueID match null, so two devices of the same
        // type with neither set are equal.
        return type == other.type && TextUtils.equals(path, other.path)
                && TextUtils.equals(uniqueID, other.uniqueID);
    }

    @Override
    public int hashCode() {
        // Combines the same three fields as equals, each null counting as 0, so equal devices hash
        // alike.
        int h = type == null ? 0 : type.hashCode();
        h = 31 * h + (path == null ? 0 : path.hashCode());
        return 31 * h + (uniqueID == null ? 0 : uniqueID.hashCode());
    }

    @Override
    public String toString() {
        return "UniqueStorageDevice{" + type + ":" + path + "}";
    }

    protected UniqueStorageDevice(Parcel in) {
        // -1 marks a null type, mirroring writeToParcel; any other value indexes SType.values(),
        // so the enum order must match between writer and reader.
        int t = in.readInt();
        type = t < 0 ? null : SType.values()[t];
        path = in.readString();
        uniqueID = in.readString();
        accountName = in.readString();
        name = in.readString();
        nickName = in.readString();
        personName = in.readString();
        server = in.readString();
        port = in.readInt();
        transportProtocol = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written in the exact order the Parcel constructor reads them; a new field
        // must be added at the same position on both sides.
        dest.writeInt(type == null ? -1 : type.ordinal());
        dest.writeString(path);
        dest.writeString(uniqueID);
        dest.writeString(accountName);
        dest.writeString(name);
        dest.writeString(nickName);
        dest.writeString(personName);
        dest.writeString(server);
        dest.writeInt(port);
        dest.writeString(transportProtocol);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<UniqueStorageDevice> CREATOR =
            new Creator<UniqueStorageDevice>() {
                @Override
                public UniqueStorageDevice createFromParcel(Parcel in) {
                    return new UniqueStorageDevice(in);
                }

                @Override
                public UniqueStorageDevice[] newArray(int size) {
                    return new UniqueStorageDevice[size];
                }
            };
}
