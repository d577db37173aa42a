package com.github.rubensousa.bottomsheetbuilder.adapter;

import android.view.MenuItem;

/**
 * Stand-in for BottomSheetBuilder's item listener ({@code com.github.rubensousa:bottomsheetbuilder},
 * not on Maven Central): told which menu item of the sheet was tapped.
 */
public interface BottomSheetItemClickListener {
    void onBottomSheetItemClick(MenuItem item);
}
