/*
 * Renders an object graph as pretty-printed JSON for tracing, with nulls kept. Each call builds
 * its own Gson and factory, so the identity map of written objects covers that call only. Objects
 * of non-platform classes gain a $type of class name and identity hash, and a repeat visit prints
 * only @ and that hash.
 */
package org.mirerex.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.IdentityHashMap;
import java.util.Map;

public class TraceHelper {

    public static String toString(Object object) {
        Gson gson = new GsonBuilder().setPrettyPrinting().serializeNulls()
                .registerTypeAdapterFactory(new TypeAdapterFactoryImpl()).create();
        return gson.toJson(object);
    }

    private static class TypeAdapterFactoryImpl implements TypeAdapterFactory {
        private Map<Object,Object> identityHashMap = new IdentityHashMap<>();

        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            // Any class whose name begins with java, javax included, returns null so that Gson
            // uses its own adapter; Class is excepted and written as its toString text.
            if (type.getRawType().getName().startsWith("java") && !type.getRawType().equals(Class.class))
                return null;

            return new TypeAdapter<T>() {
                @Override
                public void write(JsonWriter out, T value) throws IOException {
                    if (value == null)
                        out.nullValue();
                    else if (value instanceof Class)
                        out.value(value.toString());
                    else if (value.getClass().getName().startsWith("java")) {
                        TypeAdapter adapter = getDelegateAdapter(gson, value.getClass());
                        adapter.write(out, value);
                    }
                    else if (identityHashMap.put(value, value) != null) {
                        out.value("@" + Long.toHexString(System.identityHashCode(value)));
                    }
                    else {
                        TypeAdapter adapter = getDelegateAdapter(gson, value.getClass());
                        // Building a tree first allows adding $type before output; only JSON
                        // objects get it, so arrays and primitives stay untagged.
                        JsonElement jsonElement = adapter.toJsonTree(value);
                        if (jsonElement instanceof JsonObject) {
                            JsonObject jsonObject = (JsonObject)jsonElement;
                            jsonObject.addProperty("$type", value.getClass().getName() + "@" + Long.toHexString(System.identityHashCode(value)));
                        }
                        gson.toJson(jsonElement, out);
                    }
                }

                @Override
                public T read(JsonReader in) throws IOException {
                    throw new UnsupportedOperationException();
                }
            };
        }

        private TypeAdapter getDelegateAdapter(Gson gson, Class<?> srcType) {
            // Asks Gson for the adapter it would use if this factory were absent, which avoids
            // recursing back into the wrapper.
            return gson.getDelegateAdapter(this, TypeToken.get(srcType));
        }
    }
}
