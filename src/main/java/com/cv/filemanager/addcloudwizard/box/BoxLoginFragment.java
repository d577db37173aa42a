/*
 * Box sign-in page for the add-cloud wizard. onCreate sets up Box error handling and builds a
 * BoxSession with this fragment as its auth listener, and performLogin, reached through startLogin
 * in the base class, starts Box authentication. On success, onAuthCreated turns the Box user into
 * a UniqueStorageDevice held in the static pendingDevice, and publishDevice passes it to setDevice
 * on the UI thread. onResume publishes it again so that a result which arrived while the page was
 * not resumed still reaches the view. Failures go through BoxErrors and ErrorReporter to the
 * panel's error state.
 */
package com.cv.filemanager.addcloudwizard.box;

import android.os.Bundle;

import com.box.androidsdk.content.auth.BoxAuthentication;
import com.box.androidsdk.content.BoxConfig;
import com.box.androidsdk.content.models.BoxSession;
import com.box.androidsdk.content.models.BoxUser;
import com.cv.filemanager.R;
import com.cv.filemanager.addcloudwizard.common.CloudLoginFragment;
import com.cv.filemanager.database.SType;
import com.cv.filemanager.database.UniqueStorageDevice;
import com.cv.filemanager.filemanager.ErrorReporter;
import com.cv.filemanager.filemanager.ResourceUtils;
import com.cv.filemanager.filemanager.SFMException;
import com.cv.filemanager.filemanager.cloud.http.BoxErrors;
import com.cv.filemanager.utils.FileManagerUtils;

public class BoxLoginFragment extends CloudLoginFragment implements BoxAuthentication.AuthListener {
    /**
     * Built in onCreate. performLogin calls it directly, so it must run after onCreate.
     */
    BoxSession session = null;
    /**
     * Static, so a result from onAuthCreated outlives the fragment and is published again by
     * onResume. A new page (not one restored) starts signed out.
     */
    public static UniqueStorageDevice pendingDevice;

    @Override
    public int getIcon() {
        return R.drawable.ic_logo_box;
    }

    private void initSession() {
        session = new BoxSession(getActivity(), null);
        // Routes Box auth results to onAuthCreated, onAuthFailure, onRefreshed and onLoggedOut in
        // this fragment.
        session.setSessionAuthListener(this);
    }

    @Override
    public void resetForm() {
    }

    @Override
    public void performLogin() {
        session.authenticate(getActivity());
    }

    /**
     * Publishes the pending device on the UI thread
     */
    public void publishDevice(){
        // getActivity is unusable once the fragment is detached, so the device stays pending until
        // the next onResume publishes it.
        if (FileManagerUtils.isFragmentDetached(this)){
            return;
        }
        if (pendingDevice !=null){
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setDevice(pendingDevice);
                }
            });

        }
    }

    @Override
    public void onAuthCreated(BoxAuthentication.BoxAuthenticationInfo info) {
        new com.box.androidsdk.content.BoxApiFolder(session);
        new com.box.androidsdk.content.BoxApiFile(session);

        BoxUser user = session.getUser();
        String login = user.getLogin();
        String uid = user.getId();
        String name = user.getName();

        // The device has type BOX_DRIVE, "0" and the Box user id as its unique id. That id is what
        // isValidStorageDevice checks for being non-empty when the view is rebuilt.
        pendingDevice = new UniqueStorageDevice(SType.BOX_DRIVE, "0", uid);
        pendingDevice.setAccountName(login);
        pendingDevice.setName(ResourceUtils.getString(R.string.box));
        pendingDevice.setPersonName(name);
        publishDevice();

    }

    @Override
    public void onAuthFailure(BoxAuthentication.BoxAuthenticationInfo info, Exception ex) {
        SFMException error = BoxErrors.wrapException(ex);

        String errorInfo = null;
        // Adds the log info of a device from an earlier sign-in to the report when one exists;
        // otherwise null is passed.
        if (pendingDevice != null){
            errorInfo = pendingDevice.getLogInfo().toString();
        }
        String errorMsg = ErrorReporter.getMessageAndLog(error, errorInfo);

        showErrorMessage(errorMsg);
    }

    @Override
    public void onRefreshed(BoxAuthentication.BoxAuthenticationInfo info) {
        FileManagerUtils.logDebug("Refreshed Box Info");
    }

    @Override
    public void onLoggedOut(BoxAuthentication.BoxAuthenticationInfo info, Exception ex) {
        FileManagerUtils.logDebug("Box Logout Success");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null bundle means the page is new rather than restored, so any device left in the
        // static field is dropped.
        if (savedInstanceState == null) {
            pendingDevice = null;
        }

        BoxConfig.IS_LOG_ENABLED = true;
        BoxErrors.initConfig();
        initSession();
    }

    @Override
    public void onResume() {
        //publish a pending login result
        publishDevice();
        super.onResume();
    }
}
