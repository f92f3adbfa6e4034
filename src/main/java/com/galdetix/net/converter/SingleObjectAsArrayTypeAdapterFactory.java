/*
 * Gson offers this factory every requested type. It declines anything that is not a List, so Gson
 * falls through to its other factories. For a List it pairs an element adapter with a list
 * constructor for the exact requested type. The resulting Adapter reads into a fresh list and
 * writes element by element through that element adapter.
 */
package com.galdetix.net.converter;

import com.google.gson.Gson;
import com.google.gson.InstanceCreator;
import com.google.gson.ReflectionAccessFilter;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.internal.$Gson$Types;
import com.google.gson.internal.ConstructorConstructor;
import com.google.gson.internal.ObjectConstructor;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.List;

/**
 * Lets a List field accept either a JSON array or a single bare element, and writes a one-element
 * list back as a bare element.
 */
public class SingleObjectAsArrayTypeAdapterFactory implements TypeAdapterFactory
{
    /**
     * Built with no instance creators, so creators registered on the Gson instance are not used
     * when lists are created here.
     */
    private final ConstructorConstructor constructorConstructor;

    public SingleObjectAsArrayTypeAdapterFactory()
    {
        constructorConstructor = new ConstructorConstructor(Collections.<Type, InstanceCreator<?>>emptyMap(), true,
                Collections.<ReflectionAccessFilter>emptyList());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type)
    {
        Type entryType = type.getType();

        Class<? super T> rawType = type.getRawType();
        // Returning null tells Gson this factory does not handle the type.
        if (!List.class.isAssignableFrom(rawType))
        {
            return null;
        }

        // Taken from the generic signature, so List<Foo> gives Foo; a raw List gives Object.
        Type elementType = $Gson$Types.getCollectionElementType(entryType, rawType);
        // getDelegateAdapter skips this factory. For List<List<String>>, the inner lists are
        // therefore handled by a later factory and do not get the single-element leniency.
        TypeAdapter<?> elementTypeAdapter = gson.getDelegateAdapter(this, TypeToken.get(elementType));
        // Makes a new instance of the requested list type on each read; for the List interface
        // itself this is an ArrayList.
        ObjectConstructor<?> constructor = constructorConstructor.get(type);

        // The raw Adapter is cast to TypeAdapter<T>, which is sound only because the check above
        // proved T is a List.
        @SuppressWarnings({"unchecked", "rawtypes"})     // create() doesn't define a type parameter
        TypeAdapter<T> result = new Adapter(elementTypeAdapter, constructor);
        return result;
    }

    private static final class Adapter<E> extends TypeAdapter<List<E>>
    {
        private final TypeAdapter<E> elementTypeAdapter;
        private final ObjectConstructor<? extends List<E>> constructor;

        public Adapter(TypeAdapter<E> elementTypeAdapter,
                       ObjectConstructor<? extends List<E>> constructor)
        {
            this.elementTypeAdapter = elementTypeAdapter;
            this.constructor = constructor;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public List<E> read(JsonReader in) throws IOException
        {
            // Constructed before peeking, so even a JSON null allocates a list that is then
            // dropped.
            List<E> list = constructor.construct();

            JsonToken token = in.peek();
            // A JSON null gives a null list, not an empty one.
            if( token == JsonToken.NULL )
            {
                in.nextNull();
                return null;
            }
            else if( token != JsonToken.BEGIN_ARRAY )
            {
                // Any non-array token, such as a string or object, becomes one element; "x" reads
                // as a list holding "x".
                E instance = elementTypeAdapter.read(in);
                list.add(instance);
            }
            else
            {
                // The token opens an array.
                in.beginArray();
                // An empty array [] yields an empty list.
                while (in.hasNext())
                {
                    E instance = elementTypeAdapter.read(in);
                    list.add(instance);
                }
                in.endArray();
            }
            return list;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void write(JsonWriter out, List<E> value) throws IOException
        {
            if (value == null)
            {
                out.nullValue();
            }
            else if( value.size() == 1 )
            {
                // A one-element list is written bare, and read() turns it back into a one-element
                // list.
                elementTypeAdapter.write(out, value.get(0));
            }
            else
            {
                // Empty lists and lists of two or more elements go here; an empty list is written
                // as [].
                out.beginArray();
                for (E element : value)
                    elementTypeAdapter.write(out, element);
                out.endArray();
            }
        }
    }
}
