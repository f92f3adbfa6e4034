package com.galdetix.net.converter;

import com.galdetix.net.mime.TypedInput;
import com.galdetix.net.mime.TypedOutput;

import java.lang.reflect.Type;

/**
 * Convert objects to and from their representation over the wire. For example, a JSON converter
 * will convert Java objects to JSON and back.
 */
public interface Converter {
    /**
     * Failures to read or parse the body surface as ConversionException. Serializing declares no
     * checked exception.
     */
    Object fromBody(TypedInput body, Type type) throws ConversionException;

    TypedOutput toBody(Object object);
}
