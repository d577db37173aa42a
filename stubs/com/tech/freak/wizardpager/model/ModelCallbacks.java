/*
 * Stand-in for TechFreak WizardPager (com.github.techfreak:wizardpager, not served by Maven
 * Central), the fork of Roman Nurik's WizardPager the cloud wizard is built on. Only the members
 * the app calls. In this fork a page change names the changed data key, and every listener can
 * hand out the wizard model it belongs to.
 */
package com.tech.freak.wizardpager.model;

/**
 * Told when a page's data or the page sequence changes: the wizard model itself, the host activity
 * and any fragment that registers on the model.
 */
public interface ModelCallbacks {
    void onPageDataChanged(Page page, String key);

    void onPageTreeChanged();

    AbstractWizardModel getWizardModel();
}
