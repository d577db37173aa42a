package com.cv.filemanager.operation;

import android.content.Intent;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.cv.filemanager.database.SFile;
import com.cv.filemanager.dialogs.ProgressDialogFragment;
import com.cv.filemanager.filemanager.AbstractFileSystem;
import com.cv.filemanager.utils.FileManagerUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class CloudDownloadLauncher {
    /**
     * Maps a single source path to its download id while it downloads; CloudDownloadIntentService
     * removes the entry when the download ends.
     */
    public static HashMap<String,Integer> downloadIds= new HashMap<>();
    public static void downloadFile(AppCompatActivity context, AbstractFileSystem from_system,SFile from_,SFile tofolder,String action){
        ArrayList<SFile> temp_list= new ArrayList<>();
        temp_list.add(from_);
        startDownload(context,from_system,temp_list,action,tofolder);
    }
    public static void downloadFiles(AppCompatActivity context, AbstractFileSystem from_system,ArrayList<SFile>from_,SFile tofolder,String action){
        startDownload(context,from_system,from_,action,tofolder);
    }
    private static void startDownload(AppCompatActivity context, AbstractFileSystem from_system,ArrayList<SFile>from_,String action,SFile tofolder){
        try {
            int id;
            // Only single-file downloads are deduplicated. If the path already has an id, the
            // progress dialog of that download is shown and nothing starts. Multi-file downloads
            // always get a fresh id.
            if (from_.size() == 1) {
                String from__ = from_.get(0).getPath();
                if (getDownloadId(from__) == null) {
                    id = FileManagerUtils.generateUniqueId();
                    downloadIds.put(from__, id);
                } else {
                    showProgressDialog(context, getDownloadId(from__));
                    return;
                }
            } else id = FileManagerUtils.generateUniqueId();
            startDownloadWithId(context, from_system, from_, action, tofolder, id);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }
    /**
     * Only the id goes into the intent. The request itself is stored in
     * CloudDownloadIntentService.getRequests() under that id before startService, and the dialog
     * uses the same id.
     */
    public static void startDownloadWithId(AppCompatActivity context, AbstractFileSystem from_system, ArrayList<SFile> from_, String action, SFile tofolder,int id){
        showProgressDialog(context,id);
        Intent intent= new Intent(context, CloudDownloadIntentService.class);
        intent.putExtra("DOWNLOAD_ID",id);

        if(!TextUtils.isEmpty(action))
            intent.putExtra("ACTION",action);

        CloudDownloadIntentService.DownloadRequest request= new CloudDownloadIntentService.DownloadRequest(from_system,from_,tofolder);
        CloudDownloadIntentService.getRequests().put(id,request);
        context.startService(intent);
    }
    private static Integer getDownloadId(String from_){
        return downloadIds.get(from_);
    }
    public static void showProgressDialog(AppCompatActivity context,int id){
        FragmentManager fm= context.getSupportFragmentManager();
        ProgressDialogFragment.newInstance(fm,id).show(fm,ProgressDialogFragment.class.getName());
    }
}
