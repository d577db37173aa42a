/*
 * Stand-in for TechFreak WizardPager (com.github.techfreak:wizardpager, not served by Maven
 * Central), the fork of Roman Nurik's WizardPager the cloud wizard is built on. Only the members
 * the app calls.
 */
package com.tech.freak.wizardpager.ui;

import com.tech.freak.wizardpager.model.Page;

/**
 * Implemented by the wizard's activity: a page fragment finds its page by the key in its arguments.
 */
public interface PageFragmentCallbacks {
    Page onGetPage(String key);
}
