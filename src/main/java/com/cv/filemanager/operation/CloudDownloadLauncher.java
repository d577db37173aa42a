/*
 * Starts cloud downloads in CloudDownloadIntentService and shows a progress dialog keyed by a
 * generated download id. The request object goes into the service's static request map under that
 * id, and only the id and an optional action travel in the intent. Single-file downloads are also
 * tracked by source path in downloadIds, so a second start for the same path only reopens its
 * progress dialog.
 */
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
    /**
     * Wraps the one file in a list so that startDownload deduplicates it by path.
     */
    public static void downloadFile(AppCompatActivity context, AbstractFileSystem fileSystem,SFile file,SFile folder,String action){
        ArrayList<SFile> files= new ArrayList<>();
        files.add(file);
        startDownload(context,fileSystem,files,action,folder);
    }
    /**
     * A list holding exactly one file is deduplicated by path as well.
     */
    public static void downloadFiles(AppCompatActivity context, AbstractFileSystem fileSystem,ArrayList<SFile>files,SFile folder,String action){
        startDownload(context,fileSystem,files,action,folder);
    }
    private static void startDownload(AppCompatActivity context, AbstractFileSystem fileSystem,ArrayList<SFile>files,String action,SFile folder){
        try {
            int id;
            // Only single-file downloads are deduplicated. If the path already has an id, the
            // progress dialog of that download is shown and nothing starts. Multi-file downloads
            // always get a fresh id.
            if (files.size() == 1) {
                String path = files.get(0).getPath();
                if (getDownloadId(path) == null) {
                    id = FileManagerUtils.generateUniqueId();
                    downloadIds.put(path, id);
                } else {
                    showProgressDialog(context, getDownloadId(path));
                    return;
                }
            } else id = FileManagerUtils.generateUniqueId();
            startDownloadWithId(context, fileSystem, files, action, folder, id);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }
    /**
     * Does not touch downloadIds, so a download started here directly is not deduplicated by path.
     */
    public static void startDownloadWithId(AppCompatActivity context, AbstractFileSystem fileSystem, ArrayList<SFile> files, String action, SFile folder,int id){
        showProgressDialog(context,id);
        Intent intent= new Intent(context, CloudDownloadIntentService.class);
        intent.putExtra("DOWNLOAD_ID",id);

        // The ACTION extra is added only when the action is non-empty.
        if(!TextUtils.isEmpty(action))
            intent.putExtra("ACTION",action);

        CloudDownloadIntentService.DownloadRequest request= new CloudDownloadIntentService.DownloadRequest(fileSystem,files,folder);
        // The request itself is not put in the intent; it is passed through this static map under
        // the same id as the DOWNLOAD_ID extra, and it is placed there before startService is
        // called.
        CloudDownloadIntentService.getRequests().put(id,request);
        context.startService(intent);
    }
    private static Integer getDownloadId(String path){
        return downloadIds.get(path);
    }
    public static void showProgressDialog(AppCompatActivity context,int id){
        FragmentManager fm= context.getSupportFragmentManager();
        // Each call shows a new fragment for the id, tagged with the fragment's class name.
        ProgressDialogFragment.newInstance(fm,id).show(fm,ProgressDialogFragment.class.getName());
    }
}
