package com.cv.filemanager.stubs;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.cv.filemanager.database.SFile;
import com.cv.filemanager.filemanager.MediaScanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class TmpMediaProbeTest {
    @Test
    public void probe() throws Exception {
        System.out.println("MIME jpg=" + MimeTypeMap.getSingleton().getMimeTypeFromExtension("jpg")
          + " mp3=" + MimeTypeMap.getSingleton().getMimeTypeFromExtension("mp3")
          + " apk=" + MimeTypeMap.getSingleton().getMimeTypeFromExtension("apk")
          + " pdf=" + MimeTypeMap.getSingleton().getMimeTypeFromExtension("pdf")
          + " zip=" + MimeTypeMap.getSingleton().getMimeTypeFromExtension("zip")
          + " 7z=" + MimeTypeMap.getSingleton().getMimeTypeFromExtension("7z")
          + " rar=" + MimeTypeMap.getSingleton().getMimeTypeFromExtension("rar")
          + " mp4=" + MimeTypeMap.getSingleton().getMimeTypeFromExtension("mp4"));
        File root = Environment.getExternalStorageDirectory();
        File dcim = new File(root, "DCIM/Cam"); dcim.mkdirs();
        new FileOutputStream(new File(dcim, "a.jpg")).close();
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStoreStandIn.AUTHORITY);
        File b = new File(dcim, "b.png");
        try (FileOutputStream o = new FileOutputStream(b)) { o.write(new byte[10]); }
        SFile s = new SFile().setPath(b.getPath()).setType(SFile.Type.FILE).setLocationType(com.cv.filemanager.database.SType.INTERNAL);
        System.out.println("isLocal=" + s.isLocal());
        MediaScanner.getInstance().queueScan(s);
        ContentResolver r = RuntimeEnvironment.getApplication().getContentResolver();
        for (int i = 0; i < 50; i++) {
            try (Cursor c = r.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{"_data"}, "_data like '%b.png'", null, null)) {
                if (c.getCount() > 0) { System.out.println("scanned after " + i); break; }
            }
            Thread.sleep(100);
        }
        try (Cursor c = r.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{"bucket_id", "bucket_display_name", "_data", "COUNT(*) AS images_count", "SUM(_size) AS totalSize"}, "0==0 ) GROUP BY (bucket_id", null, "date_modified DESC limit 10")) {
            System.out.println(DatabaseDump.dump(c));
        }
    }
}
class DatabaseDump { static String dump(Cursor c) { return android.database.DatabaseUtils.dumpCursorToString(c); } }
