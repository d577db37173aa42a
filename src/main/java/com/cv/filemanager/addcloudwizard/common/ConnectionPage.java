/*
 * Wizard page that keeps host, port and connection name in its data bundle; ConnectionFormFragment
 * edits them. PORT starts at "443". The page counts as complete once host and port are non-empty.
 * The name is optional, and the review shows whatever is stored for it, null included.
 */
package com.cv.filemanager.addcloudwizard.common;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.cv.filemanager.R;
import com.cv.filemanager.filemanager.ResourceUtils;
import com.tech.freak.wizardpager.model.ModelCallbacks;
import com.tech.freak.wizardpager.model.Page;
import com.tech.freak.wizardpager.model.ReviewItem;

import java.util.ArrayList;

public class ConnectionPage extends Page {
    public ConnectionPage(ModelCallbacks model, String title) {
        super(model, title);
        // Matches the HTTPS default that ConnectionFormFragment applies when the protocol changes.
        getData().putString("PORT", "443");
    }

    @Override
    public Fragment createFragment() {
        Bundle args = new Bundle();
        args.putString("key", getKey());

        Fragment fragment = new ConnectionFormFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void getReviewItems(ArrayList<ReviewItem> dest) {
        dest.add(new ReviewItem(ResourceUtils.getString(R.string.review_host), mData.getString("HOST_NAME"), getKey(), -1));
        dest.add(new ReviewItem(ResourceUtils.getString(R.string.review_port), mData.getString("PORT"), getKey(), -1));
        dest.add(new ReviewItem(ResourceUtils.getString(R.string.review_name), mData.getString("CONNECTION_NAME"), getKey(), -1));
    }

    @Override
    public boolean isCompleted() {
        // The port is not parsed, so any non-empty text counts. A filled host with the port
        // cleared is incomplete.
        return !TextUtils.isEmpty(mData.getString("HOST_NAME")) &&
                !TextUtils.isEmpty(mData.getString("PORT"));
    }



}
