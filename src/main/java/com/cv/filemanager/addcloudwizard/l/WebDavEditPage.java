/*
 * Wizard page whose fragment is a WebDavConnectFragment. It counts as complete once its data holds
 * a UniqueStorageDevice under "UNIQUE_STORAGE_DEVICE". That device's formatted account name is
 * then its only review item.
 */
package com.cv.filemanager.addcloudwizard.l;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.cv.filemanager.R;
import com.cv.filemanager.addcloudwizard.common.CloudLoginFragment;
import com.cv.filemanager.database.UniqueStorageDevice;
import com.cv.filemanager.filemanager.ResourceUtils;
import com.cv.filemanager.utils.FileManagerUtils;
import com.tech.freak.wizardpager.model.ReviewItem;
import com.tech.freak.wizardpager.model.ModelCallbacks;
import com.tech.freak.wizardpager.model.Page;

import java.util.ArrayList;

public class WebDavEditPage extends Page {

    // Credentials fragment.
    CloudLoginFragment fragment;


    public WebDavEditPage(ModelCallbacks model, String title) {
        super(model, title);
        // Only logs the title; construction otherwise matches the base Page.
        FileManagerUtils.logDebug(title);
    }

    @Override
    public Fragment createFragment() {
        Bundle args = new Bundle();
        args.putString("key", getKey());
        // Each call builds a new fragment; the field keeps only the most recent one.
        fragment = new WebDavConnectFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void getReviewItems(ArrayList<ReviewItem> dest) {

        // Without a stored device the page adds no review rows, and isCompleted below returns
        // false for the same reason.
        UniqueStorageDevice uniqueStorageDevice = mData.getParcelable("UNIQUE_STORAGE_DEVICE");
        if (uniqueStorageDevice != null) {

            dest.add(new ReviewItem(ResourceUtils.getString(R.string.desc_link),
                    uniqueStorageDevice.getFormattedAccountName(), getKey(), -1));

        }


    }

    @Override
    public boolean isCompleted() {

        UniqueStorageDevice uniqueStorageDevice = mData.getParcelable("UNIQUE_STORAGE_DEVICE");
        return uniqueStorageDevice != null;
    }

}
