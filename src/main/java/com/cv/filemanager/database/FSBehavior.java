/*
 * Describes one saved browser preference keyed by behavior type, location type and optional folder
 * path, with value and attribute strings set through chained setters. equals and hashCode use only
 * the three key fields, so a set or map holds one entry per slot, and a template built with just
 * the key finds the stored entry.
 */
package com.cv.filemanager.database;

import android.text.TextUtils;

/**
 * A remembered browser setting (sort order or view mode) for one folder, or, when the path is
 * null, for a whole location type. Stored by {@link DatabaseHandler}.
 */
public class FSBehavior {

    /**
     * The key fields are package-private with no getters, so code in this package reads them
     * directly.
     */
    BehaviorType behaviorType;
    SType locationType;
    String path;
    String behaviorValue;
    String behaviorAttr;

    public FSBehavior(BehaviorType behaviorType, SType locationType) {
        this.behaviorType = behaviorType;
        this.locationType = locationType;
    }

    /**
     * The folder the setting belongs to; null for the location-type-wide setting.
     */
    public FSBehavior setPath(String path) {
        this.path = path;
        return this;
    }

    public String getBehaviorValue() {
        return behaviorValue;
    }

    public FSBehavior setBehaviorValue(String behaviorValue) {
        this.behaviorValue = behaviorValue;
        return this;
    }

    public String getBehaviorAttr() {
        return behaviorAttr;
    }

    public FSBehavior setBehaviorAttr(String behaviorAttr) {
        this.behaviorAttr = behaviorAttr;
        return this;
    }

    /**
     * The same slot: same behavior type, location type and path (both null for a type-wide
     * setting). The stored value and attribute are not compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof FSBehavior)) {
            return false;
        }
        FSBehavior other = (FSBehavior) o;
        // TextUtils.equals treats two null paths as equal, which is what matches two type-wide
        // settings.
        return behaviorType == other.behaviorType && locationType == other.locationType
                && TextUtils.equals(path, other.path);
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, each null counting as 0, so equal slots hash
        // alike.
        int h = behaviorType == null ? 0 : behaviorType.hashCode();
        h = 31 * h + (locationType == null ? 0 : locationType.hashCode());
        return 31 * h + (path == null ? 0 : path.hashCode());
    }
}
