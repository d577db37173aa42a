/*
 * Wizard page model for a user name and password. It creates a CredentialsFragment bound to its
 * own key, and that fragment writes both values into mData. The page counts as complete only when
 * both values are non-empty, while its review lists only the user name.
 */
package com.cv.filemanager.addcloudwizard.common;

import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.cv.filemanager.R;
import com.cv.filemanager.filemanager.ResourceUtils;
import com.tech.freak.wizardpager.model.ModelCallbacks;
import com.tech.freak.wizardpager.model.Page;
import com.tech.freak.wizardpager.model.ReviewItem;

import java.util.ArrayList;

/**
 * A page asking for a user name and a password.
 */
public class CredentialsPage extends Page {

	public CredentialsPage(ModelCallbacks model, String title)
	{
		super(model, title);
	}

	@Override
	public Fragment createFragment()
	{
		return CredentialsFragment.newInstance(getKey());
	}

	@Override
	public void getReviewItems(ArrayList<ReviewItem> dest)
	{
		dest.add(new ReviewItem(ResourceUtils.getString(R.string.review_username),
				mData.getString("USERNAME_KEY"), getKey(), -1));
	}

	@Override
	public boolean isCompleted()
	{
		// TextUtils.isEmpty treats null and "" alike, so a field that was never typed and a field
		// that was cleared both leave the page incomplete.
		return !TextUtils.isEmpty(mData.getString("USERNAME_KEY"))
				&& !TextUtils.isEmpty(mData.getString("PWD_KEY"));
	}
}
