/*
 * Gives Gson, for every List type, an adapter that wraps Gson's normal list adapter and changes
 * only how null is handled when writing and reading.
 */
package com.cv.filemanager.smb;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stores a null list as an empty one and reads a null back as an empty ArrayList, so that stored
 * objects always come back with usable lists.
 */
public class ListTypeAdapter implements TypeAdapterFactory {

    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        if (!List.class.isAssignableFrom(type.getRawType())) {
            return null;
        }
        // getDelegateAdapter skips this factory and returns the adapter Gson would otherwise use,
        // so elements are written and read as usual and the wrapper does not call itself.
        final TypeAdapter<T> delegate = gson.getDelegateAdapter(this, type);
        return new TypeAdapter<T>() {
            @Override
            @SuppressWarnings("unchecked")
            public void write(JsonWriter out, T value) throws IOException {
                // A null list is written as [].
                delegate.write(out, value == null ? (T) new ArrayList<>() : value);
            }

            @Override
            @SuppressWarnings("unchecked")
            public T read(JsonReader in) throws IOException {
                if (in.peek() == JsonToken.NULL) {
                    in.nextNull();
                    // A JSON null is consumed and turned into a new empty ArrayList instead of
                    // null.
                    return (T) new ArrayList<>();
                }
                return delegate.read(in);
            }
        };
    }
}
