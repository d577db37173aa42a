/*
 * Lists the string resources of each offer's features. The VIP list is the Pro list plus one more
 * item, and each call returns a new array that the caller may change.
 */
package com.cv.filemanager.proApp;

import com.cv.filemanager.R;

/**
 * The features each offer lists, as string resources.
 */
public final class FeatureItems {

    private FeatureItems() {
    }

    public static int[] getProFeatures() {
        return new int[]{R.string.feature_no_ads, R.string.feature_no_exit_dialog, R.string.feature_support};
    }

    public static int[] getVipFeatures() {
        return new int[]{R.string.feature_no_ads, R.string.feature_no_exit_dialog, R.string.feature_support,
                R.string.feature_vip_badge};
    }
}
