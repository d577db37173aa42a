/*
 * Adds a string field to the standard check box preference that other code can set and read around
 * a change it makes itself. Nothing in this class reads the field.
 */
package com.cv.filemanager.view.prefview;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;

/**
 * A check box preference that carries an event flag: code that changes the box itself sets the
 * flag first, so the change listener can tell such a change from a tap of the user.
 */
public class CheckBx extends CheckBoxPreference {

    /**
     * Null until set. This class does not persist it, so it lasts only as long as this object.
     */
    private String eventFlag;

    public CheckBx(Context context) {
        super(context);
    }

    public CheckBx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckBx(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public String getEventFlag() {
        return eventFlag;
    }

    public void setEventFlag(String eventFlag) {
        this.eventFlag = eventFlag;
    }
}
