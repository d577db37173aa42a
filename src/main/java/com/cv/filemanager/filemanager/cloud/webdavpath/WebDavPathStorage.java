/*
 * WebDAV storage whose device path already holds the full server address; only the root URL and
 * the title differ from WebDavStorage.
 */
package com.cv.filemanager.filemanager.cloud.webdavpath;

import com.cv.filemanager.R;
import com.cv.filemanager.database.UniqueStorageDevice;
import com.cv.filemanager.filemanager.cloud.webdav.WebDavStorage;
import com.cv.filemanager.utils.SFMApp;

import java.net.URI;

public class WebDavPathStorage extends WebDavStorage {
    public WebDavPathStorage(UniqueStorageDevice device) {
        super(device);
     
    }



    @Override
    public String buildServerUrl(UniqueStorageDevice device) {

        try {
        // Either way the device path comes back unchanged: URI.toString returns the parsed string,
        // and a parse failure returns the raw path.
        URI uri = new URI(device.getPath());
        uri.getHost();
        return  uri.toString();
        }catch (Exception e){
            return device.getPath();
        }
    }


    @Override
    public String getTitle() {
        return SFMApp.getInstance().getString(R.string.yandex_disk_title);
    }



}
