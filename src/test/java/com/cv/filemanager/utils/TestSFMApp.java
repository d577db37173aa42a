/*
 * Resets the app's static state by reflection in the afterTest hook of TestLifecycleApplication.
 * The hook nulls the EventBus default instance and the MediaScanner instance, empties the static
 * StorageTabs list and refreshes MimeTypes, so the next test starts without them.
 */
package com.cv.filemanager.utils;

import com.cv.filemanager.filemanager.MediaScanner;
import com.cv.filemanager.filemanager.StorageTabs;
import com.cv.filemanager.smb.MimeTypes;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.TestLifecycleApplication;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

/**
 * The application of every test (Robolectric takes the "Test" twin of the manifest's
 * application). A process lives for one test here, so what the app keeps in static fields (the
 * event bus with its subscribers and sticky events, the opened storages, the scanner, the storage
 * volumes) is dropped after each test, as a new process would start without it.
 */
public class TestSFMApp extends SFMApp implements TestLifecycleApplication {

    /**
     * This hook and prepareTest are required by the interface and have nothing to do here.
     */
    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
        // The fields are private, hence the reflection. A missing field is rethrown unchecked, so
        // the run fails instead of carrying state over.
        try {
            set(EventBus.class, "defaultInstance", null);
            set(MediaScanner.class, "instance", null);
            // The list is cleared in place, so the static field keeps the same list object.
            Field tabs = StorageTabs.class.getDeclaredField("tabs");
            tabs.setAccessible(true);
            ((List<?>) tabs.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        MimeTypes.refresh();
    }

    /**
     * Sets a static field; passing null as the object to Field.set targets the class itself.
     */
    private static void set(Class<?> owner, String name, Object value) throws ReflectiveOperationException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
