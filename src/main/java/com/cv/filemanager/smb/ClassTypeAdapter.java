/*
 * Gives Gson a factory whose adapter writes a Class as the string of its full name and reads that
 * string back through Class.forName. JSON null maps to a null Class in both directions.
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

/**
 * Lets Gson store java.lang.Class values (which it refuses by default) as their class name.
 */
public class ClassTypeAdapter implements TypeAdapterFactory {

    @Override
    @SuppressWarnings("unchecked")
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        // For every other type the factory returns null, which tells Gson to try its next factory.
        if (type.getRawType() != Class.class) {
            return null;
        }
        return (TypeAdapter<T>) new TypeAdapter<Class<?>>() {
            @Override
            public void write(JsonWriter out, Class<?> value) throws IOException {
                if (value == null) {
                    out.nullValue();
                } else {
                    out.value(value.getName());
                }
            }

            @Override
            public Class<?> read(JsonReader in) throws IOException {
                if (in.peek() == JsonToken.NULL) {
                    in.nextNull();
                    return null;
                }
                String name = in.nextString();
                try {
                    return Class.forName(name);
                } catch (ClassNotFoundException e) {
                    // A name that cannot be resolved to a class makes reading fail with an
                    // IOException whose message is that name.
                    throw new IOException(name, e);
                }
            }
        };
    }
}
