/*
 * Stand-in for TechFreak WizardPager (com.github.techfreak:wizardpager, not served by Maven
 * Central), the fork of Roman Nurik's WizardPager the cloud wizard is built on. Only the members
 * the app calls.
 */
package com.tech.freak.wizardpager.model;

import java.util.ArrayList;

/**
 * A choice page whose choice decides the pages that follow it: each choice has its own branch of
 * pages, keyed "choice:title".
 */
public class BranchPage extends SingleFixedChoicePage {
    private final ArrayList<PageList> mBranchPages = new ArrayList<>();

    public BranchPage(ModelCallbacks callbacks, String title) {
        super(callbacks, title);
    }

    public BranchPage addBranch(String choice, Page... childPages) {
        PageList childPageList = new PageList(childPages);
        for (Page page : childPageList) {
            page.setParentKey(choice);
        }
        mChoices.add(choice);
        mBranchPages.add(childPageList);
        return this;
    }

    @Override
    public Page findByKey(String key) {
        if (getKey().equals(key)) {
            return this;
        }
        for (PageList branch : mBranchPages) {
            Page found = branch.findByKey(key);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Override
    public void flattenCurrentPageSequence(ArrayList<Page> dest) {
        super.flattenCurrentPageSequence(dest);
        int chosen = mChoices.indexOf(mData.getString(SIMPLE_DATA_KEY));
        if (chosen >= 0) {
            mBranchPages.get(chosen).flattenCurrentPageSequence(dest);
        }
    }

    @Override
    public void notifyDataChanged(String key) {
        // Another choice means other pages after this one.
        mCallbacks.onPageTreeChanged();
        super.notifyDataChanged(key);
    }

    @Override
    public BranchPage setValue(String value) {
        super.setValue(value);
        return this;
    }
}
