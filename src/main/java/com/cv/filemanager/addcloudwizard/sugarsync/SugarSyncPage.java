/*
 * Wizard step for a SugarSync account, which creates a SugarSyncSetupFragment tagged with this
 * page's key and counts as complete, showing the account name for review, once a
 * UniqueStorageDevice is stored under "UNIQUE_STORAGE_DEVICE".
 */
package com.cv.filemanager.addcloudwizard.sugarsync;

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

public class SugarSyncPage extends Page {
    /**
     * Replaced by each createFragment call with the fragment that call returns.
     */
    CloudLoginFragment mFragment;

    public SugarSyncPage(ModelCallbacks model, String title) {
        super(model, title);
        FileManagerUtils.logDebug(title);
    }

    @Override
    public Fragment createFragment() {
        Bundle bundle = new Bundle();
        // The page key goes in as the "key" argument so the fragment is tied to this page.
        bundle.putString("key", getKey());

        mFragment = new SugarSyncSetupFragment();
        mFragment.setArguments(bundle);
        return mFragment;
    }

    @Override
    public void getReviewItems(ArrayList<ReviewItem> dest) {
        UniqueStorageDevice storageDevice = mData.getParcelable("UNIQUE_STORAGE_DEVICE");
        // Adds nothing until a device is stored, the same condition isCompleted tests.
        if (storageDevice != null) {
            dest.add(new ReviewItem(ResourceUtils.getString(R.string.user_account)
                    , storageDevice.getAccountName(), getKey(), -1));
        }
    }

    @Override
    public boolean isCompleted() {
        return mData.getParcelable("UNIQUE_STORAGE_DEVICE") != null;
    }
}
