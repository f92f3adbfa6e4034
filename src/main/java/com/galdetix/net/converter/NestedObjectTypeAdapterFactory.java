/*
 * Gson factory that wraps and unwraps values of registered classes in a one-field JSON object
 * keyed by the class's label. registerType fills two maps that must stay exact inverses. create
 * consults them for each type Gson asks about. For a registered type it returns an adapter that
 * delegates the inner object to whichever adapter Gson would otherwise use. Registration should
 * happen before the factory is handed to Gson, since adapters capture the label and delegate when
 * created.
 */
package com.galdetix.net.converter;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.internal.Streams;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Adapts values whose representations are wrapped in an object with a single field named by a
 * registered label, like {@code {dog: {...}}}; the label decides which registered type to use.
 */
public class NestedObjectTypeAdapterFactory implements TypeAdapterFactory {
    /**
     * Label to class; kept one-to-one with typeToLabel by registerType, with both in insertion
     * order.
     */
    private final Map<String, Class<?>> labelToType = new LinkedHashMap<String, Class<?>>();
    private final Map<Class<?>, String> typeToLabel = new LinkedHashMap<Class<?>, String>();

    @Override
    public <T> TypeAdapter<T> create(Gson gson, final TypeToken<T> type) {
        // Lookup uses the exact raw class, so a subclass of a registered class is not matched
        // unless registered itself.
        Class<? super T> typeClass = type.getRawType();
        final String label = typeToLabel.get(typeClass);
        // Returning null tells Gson this factory does not handle the type, so other factories are
        // tried.
        if (label == null) return null;

        // Because the maps are inverses, this is the same class as typeClass.
        final Class<?> subType = labelToType.get(label);
        // getDelegateAdapter skips this factory, so the inner object uses the next adapter instead
        // of recursing back into this wrapper.
        final TypeAdapter<?> delegate = gson.getDelegateAdapter(this, TypeToken.get(subType));
        return new TypeAdapter<T>() {
            @SuppressWarnings("unchecked") // covered by registerType()
            @Override
            public T read(JsonReader in) {
                // The whole value is read into a tree first so the labelled member can be picked
                // out by name.
                JsonElement jsonElement = Streams.parse(in);
                // With label "dog", input {"dog":{"name":"Rex"}} yields {"name":"Rex"}; any other
                // members of the outer object are ignored.
                JsonObject labeled = jsonElement.getAsJsonObject().getAsJsonObject(label);
                if (labeled == null) {
                    throw new JsonParseException("cannot deserialize " + typeClass
                            + " because it does not contain a field named " + label);
                }
                if (delegate == null) {
                    throw new JsonParseException("cannot deserialize " + typeClass + " subtype named "
                            + label + "; did you forget to register a type?");
                }
                // The delegate was built for the same class as T, so this cast holds.
                return (T) delegate.fromJsonTree(labeled);
            }

            @SuppressWarnings("unchecked") // covered by registerType()
            @Override
            public void write(JsonWriter out, T value) throws IOException {
                if (delegate == null) {
                    throw new JsonParseException("cannot serialize " + typeClass + " subtype named "
                            + label + "; did you forget to register a type?");
                }
                // Writes the value as {"label": <delegate output>}, the mirror of read.
                out.beginObject();
                out.name(label);
                ((TypeAdapter<T>) delegate).write(out, value);
                out.endObject();
            }
        };
    }

    /** Register {@code type} under the lowercase form of {@code type.getSimpleName()}. */
    public NestedObjectTypeAdapterFactory registerType(Class<?> type) {
        // For a class Dog the label is "dog"; Locale.ENGLISH keeps lowercasing independent of the
        // default locale.
        return registerType(type, type.getSimpleName().toLowerCase(Locale.ENGLISH));
    }

    /** Register {@code type} under {@code label}. */
    public NestedObjectTypeAdapterFactory registerType(Class<?> type, String label) {
        if (type == null || label == null) {
            throw new NullPointerException();
        }
        // Both maps are checked before either is written, so a rejected call leaves them unchanged
        // and still inverse.
        if (typeToLabel.containsKey(type) || labelToType.containsKey(label)) {
            throw new IllegalArgumentException("types and labels must be unique");
        }
        labelToType.put(label, type);
        typeToLabel.put(type, label);
        return this;
    }
}
