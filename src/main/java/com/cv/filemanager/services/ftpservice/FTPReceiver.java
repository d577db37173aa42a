/*
 * Maps the two broadcast actions onto FTPService: the start action calls startService and the stop
 * action calls stopService, both with the same explicit intent for that class.
 */
package com.cv.filemanager.services.ftpservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cv.filemanager.services.ftphandlerservice.FTPService;

/**
 * Starts and stops the FTP server service on the FTP screen's broadcasts.
 */
public class FTPReceiver extends BroadcastReceiver {

    public static final String ACTION_START_FTPSERVER = "com.cv.filemanager.services.ftpservice.FTPReceiver.ACTION_START_FTPSERVER";
    public static final String ACTION_STOP_FTPSERVER = "com.cv.filemanager.services.ftpservice.FTPReceiver.ACTION_STOP_FTPSERVER";

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(context, FTPService.class);
        // Any other action does nothing, and a null action simply fails both comparisons.
        if (ACTION_START_FTPSERVER.equals(intent.getAction())) {
            context.startService(service);
        } else if (ACTION_STOP_FTPSERVER.equals(intent.getAction())) {
            context.stopService(service);
        }
    }
}
