/*
 * Connects the Google Drive login to the wizard pager: createFragment builds the fragment with
 * this page's key as its argument, and the page reads the saved device back from its data for
 * review and completion.
 */
package com.cv.filemanager.addcloudwizard.gdrive;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.cv.filemanager.R;
import com.cv.filemanager.addcloudwizard.common.CloudLoginFragment;
import com.cv.filemanager.database.UniqueStorageDevice;
import com.cv.filemanager.filemanager.ResourceUtils;
import com.tech.freak.wizardpager.model.ModelCallbacks;
import com.tech.freak.wizardpager.model.Page;
import com.tech.freak.wizardpager.model.ReviewItem;

import java.util.ArrayList;

/**
 * Wizard page around GoogleDriveFragment. Its result is read from "UNIQUE_STORAGE_DEVICE" in its data.
 */
public class GoogleDrivePage extends Page {

    /**
     * Holds the fragment from the latest createFragment call; each call replaces it.
     */
    private CloudLoginFragment fragment;

    public GoogleDrivePage(ModelCallbacks wizardModel, String title) {
        super(wizardModel, title);
    }

    @Override
    public Fragment createFragment() {
        Bundle bundle = new Bundle();
        bundle.putString("key", getKey());
        fragment = new GoogleDriveFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void getReviewItems(ArrayList<ReviewItem> arrayList) {
        UniqueStorageDevice device = mData.getParcelable("UNIQUE_STORAGE_DEVICE");

        // With no device yet no review row is added; otherwise a single row shows the device's
        // account name under this page's key.
        if (device != null) {
            arrayList.add(
                    new ReviewItem(
                            ResourceUtils.getString(R.string.cloud_account),
                            device.getAccountName(),
                            getKey(), -1
                    ));
        }
    }

    @Override
    public boolean isCompleted() {
        // Completion depends only on a device being present, not on any of its fields.
        UniqueStorageDevice device = mData.getParcelable("UNIQUE_STORAGE_DEVICE");
        return (device != null);
    }
}
