package com.github.rubensousa.bottomsheetbuilder;

import android.content.Context;

import com.google.android.material.bottomsheet.BottomSheetDialog;

/**
 * Stand-in for BottomSheetBuilder's dialog ({@code com.github.rubensousa:bottomsheetbuilder}, not
 * on Maven Central): a material bottom sheet that {@link BottomSheetBuilder#createDialog()} fills.
 */
public class BottomSheetMenuDialog extends BottomSheetDialog {

    public BottomSheetMenuDialog(Context context) {
        super(context);
    }
}
