/*
 * MediaFire sign-in page. performLogin reads USERNAME_KEY and PWD_KEY from whichever wizard page
 * stores them and runs login off the UI thread. Back on the UI thread, the result becomes either a
 * MEDIA_FIRE device passed to setDevice or an error message on the panel. When either credential
 * is empty, only a snackbar is shown and no request is made.
 */
package com.cv.filemanager.addcloudwizard.mediafire;

import android.text.TextUtils;

import bolts.Continuation;
import bolts.Task;
import bolts.TaskCompletionSource;

import com.cv.filemanager.R;
import com.cv.filemanager.addcloudwizard.common.CloudLoginFragment;
import com.cv.filemanager.database.SType;
import com.cv.filemanager.database.UniqueStorageDevice;
import com.cv.filemanager.database.mf.UserInfoBean;
import com.cv.filemanager.filemanager.ResourceUtils;
import com.cv.filemanager.filemanager.StorageDialogs;
import com.cv.filemanager.filemanager.cloud.mediafire.MediaFireClient;
import com.cv.filemanager.filemanager.cloud.mediafire.MediaFireStorage;

import java.util.concurrent.Callable;

public class MediaFireLoginFragment extends CloudLoginFragment {

    @Override
    public int getIcon() {
        return R.drawable.ic_logo_mediafire;
    }



    @Override
    public void resetForm() {

    }

    /**
     * The blocking client calls run in Task.callInBackground. The returned task ends
     * with either the user info or the thrown exception, never both.
     */
    public static Task<UserInfoBean> login(final String username,
                                          final String password) {

        // The task returned by callInBackground is not kept; callers see only this completion's
        // task.
        final TaskCompletionSource completion = new TaskCompletionSource();
        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() {
                try {
                    // Creating the client and fetching the user info run on the background thread,
                    // not the UI thread.
                    MediaFireClient mediaFireClient = new MediaFireClient(username, password);
                    UserInfoBean userInfo = mediaFireClient.getUserInfo();
                    completion.setResult(userInfo);
                } catch (Exception e) {
                    completion.setError(e);
                }
                return null;
            }
        });

        return completion.getTask();
    }


    @Override
    public void performLogin() {
        //perform login asynchronously
        String username =getStoredString("USERNAME_KEY");
        String password = getStoredString("PWD_KEY");
        if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)){
            // The continuation runs on the UI thread; either branch updates views via setDevice or
            // showErrorMessage.
            login(username, password).continueWith(new Continuation<UserInfoBean, Object>() {
                @Override
                public Object then(Task<UserInfoBean> loginTask) {
                    if (!loginTask.isFaulted()){
                        //login success
                        UniqueStorageDevice device = new UniqueStorageDevice(SType.MEDIA_FIRE, "", password);
                        device.setAccountName(username);
                        device.setName(getString(R.string.mediafire));
                        device.setNickName(getString(R.string.mediafire));

                        //set account person name
                        UserInfoBean userInfo = loginTask.getResult();
                        // Only the first name becomes the person name that MediaFirePage shows in
                        // its review.
                        device.setPersonName(userInfo.getFirstName());

                        //sign in success
                        setDevice(device);
                    }
                    else{
                        //failed sign in
                        Exception e = loginTask.getError();
                        if (e != null){
                            // Wraps the error with MediaFireStorage.wrapException and shows its
                            // message. A faulted task without an error falls back to the generic
                            // text.
                            Exception err = MediaFireStorage.wrapException(e);
                            showErrorMessage(err.getMessage());
                        }else{
                            showErrorMessage(getString(R.string.something_went_wrong));
                        }
                    }
                    return null;
                }
            }, Task.UI_THREAD_EXECUTOR);
        }else{
            StorageDialogs.showInfoSnackbar(getActivity(),
                ResourceUtils.getString(R.string.error_account_username_password_required), null);
        }

    }
}
