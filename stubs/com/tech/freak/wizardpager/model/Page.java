/*
 * Stand-in for TechFreak WizardPager (com.github.techfreak:wizardpager, not served by Maven
 * Central), the fork of Roman Nurik's WizardPager the cloud wizard is built on. Only the members
 * the app calls.
 */
package com.tech.freak.wizardpager.model;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

/**
 * One step of the wizard: a title, a Bundle of values, a fragment to edit them, the rows it adds to
 * the summary and whether it is complete. Its key is its title, prefixed by the branch choice it
 * belongs to ("WebDAV:Server").
 */
public abstract class Page {
    /** The data key of a page that holds a single value, such as a choice. */
    public static final String SIMPLE_DATA_KEY = "_";

    protected ModelCallbacks mCallbacks;
    /** The page's values. */
    protected final Bundle mData = new Bundle();
    protected String mTitle;
    protected boolean mRequired = false;
    protected String mParentKey;

    protected Page(ModelCallbacks callbacks, String title) {
        mCallbacks = callbacks;
        mTitle = title;
    }

    public Bundle getData() {
        return mData;
    }

    public String getTitle() {
        return mTitle;
    }

    public boolean isRequired() {
        return mRequired;
    }

    public Page setRequired(boolean required) {
        mRequired = required;
        return this;
    }

    void setParentKey(String parentKey) {
        mParentKey = parentKey;
    }

    public String getKey() {
        return (mParentKey != null) ? mParentKey + ":" + mTitle : mTitle;
    }

    public Page findByKey(String key) {
        return getKey().equals(key) ? this : null;
    }

    public void flattenCurrentPageSequence(ArrayList<Page> dest) {
        dest.add(this);
    }

    /** The fragment that edits this page. */
    public abstract Fragment createFragment();

    public abstract void getReviewItems(ArrayList<ReviewItem> dest);

    public boolean isCompleted() {
        return true;
    }

    public void resetData(Bundle data) {
        mData.clear();
        mData.putAll(data);
        notifyDataChanged(null);
    }

    /** Tells the model that the value under key (null: several values) has changed. */
    public void notifyDataChanged(String key) {
        mCallbacks.onPageDataChanged(this, key);
    }
}
