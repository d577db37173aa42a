/*
 * Stand-in for TechFreak WizardPager (com.github.techfreak:wizardpager, not served by Maven
 * Central), the fork of Roman Nurik's WizardPager the cloud wizard is built on. Only the members
 * the app calls.
 */
package com.tech.freak.wizardpager.model;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the page tree of a wizard. Pages report their changes to the model, which passes them on
 * to every registered listener.
 */
public abstract class AbstractWizardModel implements ModelCallbacks {
    protected Context mContext;

    private final List<ModelCallbacks> mListeners = new ArrayList<>();
    private final PageList mRootPageList;

    public AbstractWizardModel(Context context) {
        mContext = context;
        mRootPageList = onNewRootPageList();
    }

    protected abstract PageList onNewRootPageList();

    @Override
    public void onPageDataChanged(Page page, String key) {
        // A copy, since a listener may register or unregister another one while being told.
        for (ModelCallbacks listener : new ArrayList<>(mListeners)) {
            listener.onPageDataChanged(page, key);
        }
    }

    @Override
    public void onPageTreeChanged() {
        for (ModelCallbacks listener : new ArrayList<>(mListeners)) {
            listener.onPageTreeChanged();
        }
    }

    @Override
    public AbstractWizardModel getWizardModel() {
        return this;
    }

    public Page findByKey(String key) {
        return mRootPageList.findByKey(key);
    }

    /** Puts back the values kept by save(). */
    public void load(Bundle savedValues) {
        for (String key : savedValues.keySet()) {
            Page page = findByKey(key);
            if (page != null) {
                page.resetData(savedValues.getBundle(key));
            }
        }
    }

    /** The values of every page of the current sequence, by page key. */
    public Bundle save() {
        Bundle bundle = new Bundle();
        for (Page page : getCurrentPageSequence()) {
            bundle.putBundle(page.getKey(), page.getData());
        }
        return bundle;
    }

    public void registerListener(ModelCallbacks listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void unregisterListener(ModelCallbacks listener) {
        mListeners.remove(listener);
    }

    /** The pages the user goes through now: the branch pages follow the branch chosen. */
    public List<Page> getCurrentPageSequence() {
        ArrayList<Page> flattened = new ArrayList<>();
        mRootPageList.flattenCurrentPageSequence(flattened);
        return flattened;
    }
}
