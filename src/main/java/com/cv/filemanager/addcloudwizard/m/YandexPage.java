/*
 * Wizard page backed by a YandexConnectFragment. It is complete once its data holds a
 * "UNIQUE_STORAGE_DEVICE" parcelable. That device's plain account name is its single review item.
 */
package com.cv.filemanager.addcloudwizard.m;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.cv.filemanager.R;
import com.cv.filemanager.addcloudwizard.common.CloudLoginFragment;
import com.cv.filemanager.database.UniqueStorageDevice;
import com.cv.filemanager.filemanager.ResourceUtils;
import com.tech.freak.wizardpager.model.ReviewItem;
import com.tech.freak.wizardpager.model.ModelCallbacks;
import com.tech.freak.wizardpager.model.Page;

import java.util.ArrayList;

public class YandexPage extends Page {
    private CloudLoginFragment fragment;

    public YandexPage(ModelCallbacks model, String title) {
        super(model, title);
    }

    @Override
    public Fragment createFragment() {
        Bundle args = new Bundle();
        args.putString("key", getKey());
        // Every call creates a new fragment and replaces the one kept in the field.
        fragment = new YandexConnectFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void getReviewItems(ArrayList<ReviewItem> dest) {

        // Without a stored device no review row is added, matching isCompleted returning false.
        UniqueStorageDevice uniqueStorageDevice = mData.getParcelable("UNIQUE_STORAGE_DEVICE");
        if (uniqueStorageDevice != null) {

            // Uses getAccountName, whereas WebDavEditPage shows the formatted account name.
            dest.add(new ReviewItem(ResourceUtils.getString(R.string.desc_link),
                    uniqueStorageDevice.getAccountName(), getKey(), -1));

        }

    }

    @Override
    public boolean isCompleted() {
        UniqueStorageDevice uniqueStorageDevice = mData.getParcelable("UNIQUE_STORAGE_DEVICE");
        return uniqueStorageDevice != null;
    }
}
