/*
 * Wraps an icon-font glyph as a white drawable sized in density-independent pixels; it uses the
 * application context, so callers need no context of their own.
 */
package com.cv.filemanager.Toaster;

import android.graphics.Color;
import android.graphics.drawable.Drawable;

import com.cv.filemanager.utils.SFMApp;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.IIcon;

/**
 * Icons drawn from an icon font, in the look of the app's bars.
 */
public class Icon {

    /**
     * The icon as an action-bar sized drawable (24 dp) in white, for the action mode's items.
     */
    public static Drawable getCommonIcon(IIcon icon) {
        // sizeDp scales by the screen density, so 24 becomes 72 pixels at density 3.0.
        return new IconicsDrawable(SFMApp.getAppContext(), icon).color(Color.WHITE).sizeDp(24);
    }
}
