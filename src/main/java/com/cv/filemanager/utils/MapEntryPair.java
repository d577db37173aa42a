/*
 * A Map.Entry whose key is a pair of Integers held in IntPairEntry and whose value is a single
 * Integer. Both classes are read-only in practice: setValue returns null and changes nothing.
 */
package com.cv.filemanager.utils;

import java.util.Map;

public class MapEntryPair implements Map.Entry {

    private IntPairEntry key;
    private Integer value;

    /**
     * The key is the first Integer and the value is the second.
     */
    public static class IntPairEntry implements Map.Entry {
        private Integer first;
        private Integer second;

        public IntPairEntry(Integer first, Integer second) {
            this.first = first;
            this.second = second;
        }

        @Override
        public Object getKey() {
            return first;
        }

        @Override
        public Object getValue() {
            return second;
        }

        @Override
        public Object setValue(Object value) {
            return null;
        }
    }

    public MapEntryPair(IntPairEntry key, Integer value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public Object getKey() {
        return key;
    }

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public Object setValue(Object value) {
        return null;
    }
}
