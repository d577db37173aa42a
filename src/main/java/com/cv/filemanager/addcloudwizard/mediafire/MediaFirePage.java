/*
 * Wizard page model for MediaFire sign-in. createFragment builds a MediaFireLoginFragment tied to
 * this page's key. Once setDevice stores a device under UNIQUE_STORAGE_DEVICE, the page reports
 * complete and lists the account and person name for review.
 */
package com.cv.filemanager.addcloudwizard.mediafire;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.cv.filemanager.R;
import com.cv.filemanager.addcloudwizard.common.CloudLoginFragment;
import com.cv.filemanager.database.UniqueStorageDevice;
import com.cv.filemanager.filemanager.ResourceUtils;
import com.cv.filemanager.utils.FileManagerUtils;
import com.tech.freak.wizardpager.model.ModelCallbacks;
import com.tech.freak.wizardpager.model.Page;
import com.tech.freak.wizardpager.model.ReviewItem;

import java.util.ArrayList;

public class MediaFirePage extends Page {

    /**
     * Holds the most recent fragment returned by createFragment.
     */
    CloudLoginFragment fragment;
    public MediaFirePage(ModelCallbacks model, String title) {
        super(model, title);
        // Logs the page title at debug level when the page is created.
        FileManagerUtils.logDebug(title);
    }

    @Override
    public Fragment createFragment() {
        Bundle args = new Bundle();
        // The fragment reads "key" in onCreate and uses it to find this page through the activity.
        args.putString("key", getKey());

        fragment = new MediaFireLoginFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void getReviewItems(ArrayList<ReviewItem> dest) {
        //device must be set to proceed now
        UniqueStorageDevice device = mData.getParcelable("UNIQUE_STORAGE_DEVICE");
        if (device != null){
            dest.add(new ReviewItem(ResourceUtils.getString(R.string.review_account), device.getAccountName(), getKey(), -1));
            dest.add(new ReviewItem(ResourceUtils.getString(R.string.review_name), device.getPersonName(), getKey(), -1));
        }

    }

    @Override
    public boolean isCompleted() {
        UniqueStorageDevice device = mData.getParcelable("UNIQUE_STORAGE_DEVICE");
        // Any non-null stored device counts as complete; its fields are not checked here.
        return device != null;
    }

}
