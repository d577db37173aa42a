/*
 * Names the choices of the open-as dialog; each constant keeps a string resource id, and toString
 * returns the label looked up from it, so lists that render items with toString show that label.
 */
package com.cv.filemanager.files;

import com.cv.filemanager.R;
import com.cv.filemanager.filemanager.ResourceUtils;

public enum FileCategory {
    TEXT(R.string.text),
    IMAGE(R.string.image),
    VIDEO(R.string.video),
    AUDIO(R.string.audio),
    OTHER(R.string.other);

    private int labelRes;

    FileCategory(int labelRes) {
        this.labelRes = labelRes;
    }

    public String getLabel() {
        return ResourceUtils.getString(labelRes);
    }

    @Override
    public String toString() {
        return getLabel();
    }
}
