/*
 * Extends AppCompatCheckBox and tints its box with the accent colour in every constructor, so the
 * tint applies whether the box is made in code or inflated from a layout.
 */
package com.cv.filemanager.filemanager;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.widget.CompoundButtonCompat;

import com.cv.filemanager.utils.FileManagerUtils;

/**
 * The app's check box: a plain check box whose box takes the accent colour.
 */
public class SFMCheckBox extends AppCompatCheckBox {

    public SFMCheckBox(Context context) {
        super(context);
        applyAccent();
    }

    public SFMCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAccent();
    }

    public SFMCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyAccent();
    }

    private void applyAccent() {
        try {
            // CompoundButtonCompat sets the tint on older platforms too. The accent is read once,
            // at construction, so a later accent change does not reach boxes already made.
            CompoundButtonCompat.setButtonTintList(this,
                    ColorStateList.valueOf(FileManagerUtils.getAccentColor()));
        } catch (Exception e) {
            // the default tint stays
        }
    }
}
