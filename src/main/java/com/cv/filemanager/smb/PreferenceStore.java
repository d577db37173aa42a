/*
 * Wraps the default SharedPreferences with typed getters and setters, each write committed
 * synchronously with commit(). Lists are stored by serialising every element to JSON with Gson and
 * joining the strings with a fixed separator into one string value. Setters reject a null key, and
 * putString also a null value, by throwing NullPointerException before editing. The get/put
 * overloads delegate to the typed methods.
 */
package com.cv.filemanager.smb;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Arrays;

public class PreferenceStore {

    private SharedPreferences preferences;


    public PreferenceStore(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }


    /**
     * "throw null" raises a NullPointerException, so a null value fails before any edit is opened.
     */
    private void requireValue(String value) {
        if (null == value) {
            throw null;
        }
    }

    /**
     * Splits on the same separator putStringList joins with. A missing key yields "", which
     * TextUtils.split turns into an empty array, giving an empty list.
     */
    private ArrayList<String> getStringList(String key) {
        return new ArrayList<String>
                (
                        Arrays.asList(
                                TextUtils.split(preferences.getString
                                        (
                                                key, ""
                                        ), "‚‗‚")
                        )
                )
                ;
    }

    public int getInt(String key, int defValue) {
        return preferences.getInt(key, defValue);
    }

    public void putInt(String key, int value) {
        requireKey(key);
        preferences.edit().putInt(key, value).commit();
    }

    public long getLong(String key, long defValue) {
        return preferences.getLong(key, defValue);
    }

    public void remove(String key) {
        preferences.edit().remove(key).commit();
    }

    public String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public void putLong(String key, long value) {
        requireKey(key);
        preferences.edit().putLong(key, value).commit();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    /**
     * Deserialises each stored element into clazz using a Gson instance with the same two adapter
     * factories that putList registers, so lists should be read back with the class they were
     * written with.
     */
    public ArrayList<Object> getList(String key, Class<?> clazz) {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapterFactory(new ListTypeAdapter());
        gsonBuilder.registerTypeAdapterFactory(new ClassTypeAdapter());
        Gson gson = gsonBuilder.create();
        ArrayList<String> rawObjects = getStringList(key);
        ArrayList<Object> entities = new ArrayList<>();
        for (String rawObject : rawObjects) {
            entities.add(gson.fromJson(rawObject, clazz));
        }
        return entities;
    }

    public void putString(String key, String value) {
        requireKey(key);
        requireValue(value);
        preferences.edit().putString(key, value).commit();
    }

    /**
     * All elements go into a single string value under the key, replacing any earlier list stored
     * there.
     */
    private void putStringList(final String key, ArrayList<String> values) {
        requireKey(key);
        String[] array = values.toArray(new String[values.size()]);

        preferences.edit().putString(key, TextUtils.join("‚‗‚", array)).commit();
    }

    public void putBoolean(String key, boolean value) {
        requireKey(key);
        preferences.edit().putBoolean(key, value).commit();
    }

    private void requireKey(String key) {
        if (null == key) {
            throw null;
        }
    }

    /**
     * Serialises each element separately to JSON, then stores the strings through putStringList; a
     * null key throws before any serialisation.
     */
    public void putList(String key, ArrayList<?> values) {
        requireKey(key);
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapterFactory(new ClassTypeAdapter());
        gsonBuilder.registerTypeAdapterFactory(new ListTypeAdapter());
        Gson gson = gsonBuilder.create();
        ArrayList<String> objectsList = new ArrayList<>();
        for (Object value : values) {
            objectsList.add(gson.toJson(value));
        }
        putStringList(key, objectsList);
    }

    /**
     * The short forms: get(key, default) and put(key, value) read and write the same keys as the
     * typed getters and setters above.
     */
    public String get(String key, String defValue) {
        return getString(key, defValue);
    }

    public long get(String key, long defValue) {
        return getLong(key, defValue);
    }

    public int get(String key, int defValue) {
        return getInt(key, defValue);
    }

    public void put(String key, String value) {
        putString(key, value);
    }

    public void put(String key, long value) {
        putLong(key, value);
    }

    public void put(String key, int value) {
        putInt(key, value);
    }
}
