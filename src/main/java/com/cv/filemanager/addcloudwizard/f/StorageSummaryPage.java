/*
 * Wizard page whose fragment is a DropboxFragment given this page's key under the argument "key".
 * The page is complete once its data holds a parcelable under "UNIQUE_STORAGE_DEVICE". Its review
 * shows that device's account name and person name.
 */
package com.cv.filemanager.addcloudwizard.f;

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
 * A page holding the storage device obtained by the login fragment.
 */
public class StorageSummaryPage extends Page {
    /**
     * Refers only to the most recent fragment, since each createFragment call replaces it.
     */
    private CloudLoginFragment fragment;

    public StorageSummaryPage(ModelCallbacks model, String title) {
        super(model, title);
        FileManagerUtils.logDebug(title);
    }

    @Override
    public Fragment createFragment() {
        Bundle args = new Bundle();
        args.putString("key", getKey());
        fragment = new DropboxFragment();

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void getReviewItems(ArrayList<ReviewItem> dest) {
        // Until a device is stored the review stays empty, matching isCompleted returning false.
        UniqueStorageDevice usd = mData.getParcelable("UNIQUE_STORAGE_DEVICE");
        if (usd != null) {
            dest.add(new ReviewItem(ResourceUtils.getString(R.string.review_account), usd.getAccountName(), getKey(),
                    -1));
            dest.add(new ReviewItem(ResourceUtils.getString(R.string.review_name), usd.getPersonName(), getKey(),
                    -1));
        }
    }

    @Override
    public boolean isCompleted() {
        return mData.getParcelable("UNIQUE_STORAGE_DEVICE") != null;
    }
}
