/*
 * Wizard page for credentials that may be left out. It creates an AnonymousLoginFragment and
 * reports the "USERNAME_KEY" value as its single review item. While the "ANONIMOUS" flag is set it
 * counts as complete; otherwise it defers to CredentialsPage.isCompleted.
 */
package com.cv.filemanager.addcloudwizard.l;

import androidx.fragment.app.Fragment;

import com.cv.filemanager.R;
import com.cv.filemanager.addcloudwizard.common.CredentialsPage;
import com.cv.filemanager.filemanager.ResourceUtils;
import com.tech.freak.wizardpager.model.ReviewItem;
import com.tech.freak.wizardpager.model.ModelCallbacks;

import java.util.ArrayList;

public class AnonymousLoginPage extends CredentialsPage {

    public AnonymousLoginPage(ModelCallbacks model, String title) {
        super(model, title);
    }

    @Override
    public Fragment createFragment() {
        return AnonymousLoginFragment.newInstance(getKey());
    }

    @Override
    public void getReviewItems(ArrayList<ReviewItem> arraylist) {
        // The row is labelled with the connection-name string but shows the stored username value.
        arraylist.add(new ReviewItem(ResourceUtils.getString(R.string.desc_connection_name), mData.getString("USERNAME_KEY"), getKey(), -1));
    }

    @Override
    public boolean isCompleted() {


        // In anonymous mode the base class checks are skipped entirely.
        if (mData.getBoolean("ANONIMOUS",false)) {
            return true;
        }
        return super.isCompleted();
    }


}
