/*
 * Serializes objects to JSON with Gson while masking sensitive strings. A type adapter factory
 * registered for all types intercepts each value. The current values of fields annotated with
 * Masked are recorded by identity in a map, and when Gson's delegate adapter later writes those
 * same String instances, they come out masked. MaskedString values write only their masked form,
 * while Class, Method and EntityMixin values become short labels. After a build, getValueMasks
 * exposes the recorded values so other writers in the package can mask the same instances.
 */
package org.mirerex.protocol.mask;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.mirerex.impl.persistence.EntityMixin;
import org.mirerex.util.UnexpectedException;

public class MaskedTextBuilder {
    private TypeAdapterFactoryImpl factory = new TypeAdapterFactoryImpl();
    private Gson gson = new GsonBuilder().registerTypeAdapterFactory(factory).create();

    public String build(Object message) {
        // Each message starts with no recorded values, so masks from a previous message do not
        // carry over; one instance handles one message at a time.
        factory.valueMasks.clear();
        return gson.toJson(message);
    }
    
    public JsonObject buildJsonTree(Object message) {
        factory.valueMasks.clear();
        return (JsonObject) gson.toJsonTree(message);
    }
    
    /**
     * Returns the live map rather than a copy; it reflects the latest build and is cleared by the
     * next one.
     */
    public IdentityHashMap<String,Mask> getValueMasks() {
        return factory.valueMasks;
    }

    private static class TypeAdapterFactoryImpl implements TypeAdapterFactory {
        /**
         * This static cache is shared by every builder and keyed by class; it is concurrent so
         * builders on different threads can fill it.
         */
        private static Map<Class,Map<Field,Mask>> fieldMasksByType = new ConcurrentHashMap<>();

        private IdentityHashMap<String,Mask> valueMasks = new IdentityHashMap<>();
        
        private Map<Class, TypeAdapter> typeAdapters = new HashMap<>();

        /**
         * Walks the class and each superclass, instantiating every annotation's Mask class through
         * its no-arg constructor. Classes without masked fields are cached as an empty map. If two
         * threads compute the same type, putIfAbsent keeps the first result and both read that one
         * back.
         */
        private Map<Field,Mask> getFieldMasks(Class<?> type) {
            if (!fieldMasksByType.containsKey(type)) {
                Map<Field,Mask> fieldMasks = new HashMap<>();
                                
                for (Class<?> declaringClass = type; declaringClass != null; declaringClass = declaringClass.getSuperclass()) {
                    for (Field field : declaringClass.getDeclaredFields()) {
                        // find annotated fields
                        Masked masked = field.getAnnotation(Masked.class);
                        if (masked != null) {
                            try {
                                field.setAccessible(true);
                                fieldMasks.put(field, masked.value().newInstance());
                            } catch (InstantiationException | IllegalAccessException e) {
                                throw new UnexpectedException(e);
                            }
                        }
                    }
                }
                
                // amend type cache
                fieldMasksByType.putIfAbsent(type, fieldMasks.isEmpty() ? Collections.emptyMap() : fieldMasks);
            }
            
            return fieldMasksByType.get(type);
        }

        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            // leave dates to the default adapters
            if (Date.class.isAssignableFrom(type.getRawType())) {
                // Returning null makes Gson use the next factory for Date and its subclasses.
                return null;
            }            
            
            return new TypeAdapter<T>() {
                @Override
                public void write(JsonWriter out, T value) throws IOException {
                    if (value == null) {
                        out.nullValue();
                    } else if (value instanceof Class || value instanceof Method) {
                        // don't track class & method fields
                        out.value("(" + value.toString() + ")");
                    } else if (value instanceof EntityMixin) {
                        // don't write the whole entity
                        EntityMixin mixin = (EntityMixin) value;                        
                        // An entity of class Order whose key is 42 is written as "(Order:42)".
                        out.value("(" + value.getClass().getSimpleName() + ":" + mixin.$getPrimaryKey() + ")");
                    } else if (value instanceof MaskedString) {
                        // write the masked version only
                        out.value(((MaskedString) value).getMasked());
                    } else {
                        // check if we have string that have to be masked
                        if (value instanceof String) {
                            // This is an identity lookup: only String instances already recorded
                            // in the map are masked, and equal strings elsewhere are written in
                            // plain form.
                            Mask mask = valueMasks.get(value);
                            if (mask != null) {
                                getDelegateAdapter(gson, String.class).write(out, mask.apply((String) value));
                            } else {
                                getDelegateAdapter(gson, value.getClass()).write(out, value);
                            }
                            return;
                        }

                        // check if class contains any masked fields
                        Map<Field,Mask> fieldMasks = getFieldMasks(value.getClass());
                        if (fieldMasks != null) {
                            try {
                                for (Map.Entry<Field,Mask> entry : fieldMasks.entrySet()) {
                                    Object fieldValue = entry.getKey().get(value);
                                    Mask mask = entry.getValue();
                                    String fieldValueForMask = mask.getValue(fieldValue);
                                    if (fieldValueForMask != null) {
                                        // The value is registered before the delegate writes the
                                        // object, so when the delegate reaches this field, the
                                        // String branch above finds it. Any later occurrence of
                                        // the same instance in the message is masked as well.
                                        valueMasks.put(fieldValueForMask, mask);
                                    }
                                }
                            } catch (IllegalAccessException e) {
                                throw new UnexpectedException(e);
                            }
                        }                            

                        // write the object
                        getDelegateAdapter(gson, value.getClass()).write(out, value);
                    }
                }                
                @Override
                public T read(JsonReader in) throws IOException {                    
                    // The adapter only serializes; reading JSON through it throws.
                    throw new UnsupportedOperationException();
                }
            };
        }
        
        private TypeAdapter getDelegateAdapter(Gson gson, Class<?> srcType) {
            // Gson.getDelegateAdapter skips this factory and returns the adapter Gson would
            // otherwise pick; results are cached per raw runtime class.
            return typeAdapters.computeIfAbsent(srcType, t -> gson.getDelegateAdapter(this, TypeToken.get(t)));
        }
    }
}
