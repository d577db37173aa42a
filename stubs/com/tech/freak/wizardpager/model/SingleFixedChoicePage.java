/*
 * Stand-in for TechFreak WizardPager (com.github.techfreak:wizardpager, not served by Maven
 * Central), the fork of Roman Nurik's WizardPager the cloud wizard is built on. Only the members
 * the app calls.
 */
package com.tech.freak.wizardpager.model;

import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.tech.freak.wizardpager.ui.SingleChoiceFragment;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A page offering a fixed list of choices; the one picked is kept under SIMPLE_DATA_KEY.
 */
public class SingleFixedChoicePage extends Page {
    protected final ArrayList<String> mChoices = new ArrayList<>();

    public SingleFixedChoicePage(ModelCallbacks callbacks, String title) {
        super(callbacks, title);
    }

    @Override
    public Fragment createFragment() {
        return SingleChoiceFragment.create(getKey());
    }

    public String getOptionAt(int position) {
        return mChoices.get(position);
    }

    public int getOptionCount() {
        return mChoices.size();
    }

    @Override
    public void getReviewItems(ArrayList<ReviewItem> dest) {
        dest.add(new ReviewItem(getTitle(), mData.getString(SIMPLE_DATA_KEY), getKey()));
    }

    @Override
    public boolean isCompleted() {
        return !TextUtils.isEmpty(mData.getString(SIMPLE_DATA_KEY));
    }

    public SingleFixedChoicePage setChoices(String... choices) {
        mChoices.addAll(Arrays.asList(choices));
        return this;
    }

    public SingleFixedChoicePage setValue(String value) {
        mData.putString(SIMPLE_DATA_KEY, value);
        return this;
    }
}
