/*
 * Stand-in for TechFreak WizardPager (com.github.techfreak:wizardpager, not served by Maven
 * Central), the fork of Roman Nurik's WizardPager the cloud wizard is built on. Only the members
 * the app calls.
 */
package com.tech.freak.wizardpager.model;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The pages of the wizard, or of one branch, in order.
 */
public class PageList extends ArrayList<Page> {

    public PageList(Page... pages) {
        super(Arrays.asList(pages));
    }

    public Page findByKey(String key) {
        for (Page page : this) {
            Page found = page.findByKey(key);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public void flattenCurrentPageSequence(ArrayList<Page> dest) {
        for (Page page : this) {
            page.flattenCurrentPageSequence(dest);
        }
    }
}
