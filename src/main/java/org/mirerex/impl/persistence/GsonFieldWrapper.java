/*
 * Converts field values to and from JSON with one shared Gson instance, adding a $type field that
 * names the runtime class when it differs from the declared type, so subclasses decode into their
 * own classes. encode and decode pass the declared type straight to Gson. The registered factory
 * intercepts non-final types: it writes Dates as epoch milliseconds, and on reading it resolves
 * $type, turns integral doubles in untyped Maps into Longs and rebuilds ImmutableMaps from a
 * LinkedHashMap. A thread-local remembers the value type of the Map being written, so nested
 * values can be tagged too.
 */
package org.mirerex.impl.persistence;

import com.google.common.collect.ImmutableMap;
import com.google.common.math.DoubleMath;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class GsonFieldWrapper {
    /** В JSON объект добавляется поле с именем типа этой константой  */
    public static final String TYPE_FIELD_NAME = "$type";

    /**
     * The instance creator makes Gson fill a LinkedHashMap whenever it must construct the raw
     * ImmutableMap class, which Gson cannot instantiate itself.
     */
    private static final Gson gson = new GsonBuilder()
            .registerTypeAdapterFactory(new TypeAdapterFactoryImpl())
            .registerTypeAdapter(ImmutableMap.class, (InstanceCreator) type -> new LinkedHashMap<>())
            .create();

    public String encode(Type baseType, Object value) {
        return encode(baseType, value, false);
    }

    /**
     * A null value yields a null string unless encodeNull is set, in which case Gson writes the
     * JSON literal null.
     */
    public String encode(Type baseType, Object value, boolean encodeNull) {
        if (value == null && !encodeNull) {
            return null;
        }
        return gson.toJson(value, baseType);
    }

    /**
     * A null string decodes to null without calling Gson.
     */
    public Object decode(Type baseType, String json) throws ClassNotFoundException {
        if (json == null) {
            return null;
        }
        return gson.fromJson(json, baseType);
    }


    /**
     * В сериализованный json объект добавляется поле $type с именем класса, если baseType не совпадет
     * После парсинга, если есть $type, то в gson.fromJson() уходит class из $type.
     * Таким образом, разные подклассы корретно десериализуются в свои реализации.
     */
    private static class TypeAdapterFactoryImpl implements TypeAdapterFactory {

        /**
         * Holds, per thread, the value type argument of the Map currently being written, or null.
         * write saves the outer value, sets its own and restores it afterwards, so nesting behaves
         * like a stack.
         */
        private final ThreadLocal<Type> mapValueType = new ThreadLocal<>();

        @Override
        @SuppressWarnings("unchecked")
        public <T> TypeAdapter<T> create(final Gson gson, final TypeToken<T> baseType) {
            // Returning null makes Gson fall back to its other adapters, so final classes such as
            // String or Integer are never tagged or rewritten here.
            if (Modifier.isFinal(baseType.getRawType().getModifiers())) {
                return null;
            }
            return new TypeAdapter<T>() {

                @Override
                public void write(JsonWriter out, T value) throws IOException {
                    if (value == null) {
                        out.nullValue();
                    } else if (baseType.getType().equals(Date.class)){
                        out.value(((Date)value).getTime());
                    } else {
                        Type parentMapValueType = mapValueType.get();
                        mapValueType.set(baseType.getType() instanceof ParameterizedType && Map.class.equals(baseType.getRawType()) ? ((ParameterizedType)baseType.getType()).getActualTypeArguments()[1] : null);
                        // The delegate is looked up for the runtime class, not the declared one,
                        // so the fields of a subclass are written. getDelegateAdapter skips this
                        // factory, so the delegate does not call this same adapter again.
                        JsonElement jsonElement = getDelegateAdapter(gson, value.getClass()).toJsonTree(value);
                        // Only JSON objects that are not Maps are tagged, and only when the
                        // runtime class differs from the declared class or from the enclosing
                        // Map's declared value type; for example, a Cat stored in a Map<String,
                        // Animal> gets a $type holding its class name.
                        if (jsonElement instanceof JsonObject
                                && !Map.class.isAssignableFrom(value.getClass())
                                && (!baseType.getRawType().equals(value.getClass()) || parentMapValueType != null && !parentMapValueType.equals(value.getClass()))) {
                            JsonObject jsonObject = (JsonObject) jsonElement;
                            jsonObject.add(TYPE_FIELD_NAME, new JsonPrimitive(value.getClass().getName()));
                        }
                        // The outer value is restored before output, because the tree is already
                        // built and sibling values must see the enclosing Map's type.
                        mapValueType.set(parentMapValueType);
                        gson.toJson(jsonElement, out);
                    }
                }

                @Override
                @SuppressWarnings("unchecked")
                public T read(JsonReader in) throws IOException {
                    Type type = baseType.getType();
                    JsonElement element = new JsonParser().parse(in);

                    if (element instanceof JsonObject) {
                        JsonObject object = (JsonObject) element;
                        // The tag is removed before delegating, so the target class's adapter
                        // never sees $type as a field.
                        JsonElement classNameElement = object.remove(TYPE_FIELD_NAME);
                        if (classNameElement != null) {
                            String className = classNameElement.getAsString();
                            Class<?> typeClass;
                            try {
                                // The class is loaded without initialisation through this class's
                                // loader and must be assignable to the declared raw type;
                                // otherwise reading fails with an IOException.
                                typeClass = Class.forName(className, false, GsonFieldWrapper.class.getClassLoader());
                            } catch (ClassNotFoundException e) {
                                throw new IOException(e);
                            }
                            if (!baseType.getRawType().isAssignableFrom(typeClass)) {
                                throw new IOException("Type " + className + " is not assignable to " + baseType);
                            }
                            type = typeClass;
                        } else {
                            // An untagged object declared as Serializable is decoded as a Map.
                            if (Serializable.class == type) {
                                type = Map.class;
                            }
                        }
                    } else if (element instanceof JsonPrimitive) {
                        JsonPrimitive primitive = (JsonPrimitive) element;
                        if (type.equals(Date.class) && primitive.isNumber()) {
                            return (T) new Date(primitive.getAsLong());
                        }
                        if (type.equals(Serializable.class)) {
                            // Gson reads a JSON number as a Double when the target is Object, so
                            // an integral one is turned into a Long: 3 decodes as 3L, while 2.5
                            // stays a Double.
                            Object value = gson.fromJson(primitive, Object.class);
                            if (value instanceof Double && DoubleMath.isMathematicalInteger((Double) value)) {
                                return (T) (Long) ((Double)value).longValue();
                            }
                            return (T) value;
                        }
                    }

                    boolean isImmutableMap = type instanceof ParameterizedType
                            && ImmutableMap.class.equals(((ParameterizedType) type).getRawType());
                    // A parameterised ImmutableMap is read into a LinkedHashMap first and copied
                    // into an ImmutableMap afterwards.
                    Type substType = isImmutableMap ? LinkedHashMap.class : type;
                    T t = (T) getDelegateAdapter(gson, substType).fromJsonTree(element);
                    // Only a Map declared raw or with Object values gets its integral doubles
                    // converted; Maps with a specific value type are left to that type's adapter.
                    if (baseType.getRawType().equals(Map.class) &&
                            (!(type instanceof ParameterizedType)
                                    || ((ParameterizedType) type).getActualTypeArguments()[1].equals(Object.class))) {
                        t = (T) fixDoublesToLongs(t);
                    }
                    if (isImmutableMap) {
                        t = (T) ImmutableMap.copyOf((Map) t);
                    }
                    return t;
                }

            };
        }


        @SuppressWarnings("unchecked")
        private <T> T fixDoublesToLongs(T container) {
            if (container instanceof Map) {
                for (Map.Entry entry : (Set<Map.Entry>) ((Map) container).entrySet()) {
                    Object value = entry.getValue();
                    if (value instanceof Double) {
                        if (DoubleMath.isMathematicalInteger((Double) value)) {
                            entry.setValue(((Double)value).longValue());
                            continue;
                        }
                    }
                    fixDoublesToLongs(value);
                }
            }
            return container;
        }

        private TypeAdapter getDelegateAdapter(Gson gson, Type srcType) {
            return gson.getDelegateAdapter(this, TypeToken.get(srcType));
        }

    }

}
