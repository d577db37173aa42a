/*
 * Turns an array of string resource ids into list rows in the array's order. Each id is resolved
 * to its text once, in the constructor, and shown with the platform's one-line row layout.
 */
package com.cv.filemanager.proApp;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * One row a feature of an offer.
 */
public class FeatureListAdapter extends ArrayAdapter<String> {

    public FeatureListAdapter(Context context, int[] features) {
        super(context, android.R.layout.simple_list_item_1);
        for (int feature : features) {
            add(context.getString(feature));
        }
    }
}
