/*
 * Wizard page that creates a MegaLoginFragment and summarizes its saved device on the review
 * screen.
 */
package com.cv.filemanager.addcloudwizard.mega;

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

/**
 * Wizard page around MegaLoginFragment. It counts as complete once a device is stored under
 * "UNIQUE_STORAGE_DEVICE" in its data.
 */
public class MegaPage extends Page {

    /**
     * Holds the fragment from the latest createFragment call; each call replaces it.
     */
    CloudLoginFragment fragment;

    public MegaPage(ModelCallbacks wizardModel, String title) {
        super(wizardModel, title);
        // The page title is logged at debug level each time a page is built.
        FileManagerUtils.logDebug(title);
    }

    @Override
    public Fragment createFragment() {
        Bundle bundle = new Bundle();
        // The fragment receives this page's key under the argument name key.
        bundle.putString("key", getKey());
        fragment = new MegaLoginFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void getReviewItems(ArrayList<ReviewItem> arrayList) {
        UniqueStorageDevice device = mData.getParcelable("UNIQUE_STORAGE_DEVICE");

        // Two rows are added once a device exists: the account name and the person name, which
        // loginMega sets to the same username.
        if (device != null) {
            arrayList.add(
                    new ReviewItem(
                            ResourceUtils.getString(R.string.cloud_account),
                            device.getAccountName(),
                            getKey(), -1
                    ));

            arrayList.add(
                    new ReviewItem(
                            ResourceUtils.getString(R.string.full_name),
                            device.getPersonName(),
                            getKey(), -1
                    ));
        }
    }

    @Override
    public boolean isCompleted() {
        UniqueStorageDevice device = mData.getParcelable("UNIQUE_STORAGE_DEVICE");
        return (device != null);
    }
}
