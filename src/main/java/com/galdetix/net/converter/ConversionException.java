/*
 * Checked exception a converter throws when a body cannot be read into an object, carrying a
 * message, a cause or both.
 */
package com.galdetix.net.converter;

public class ConversionException extends Exception {
    public ConversionException(String message) {
        super(message);
    }

    public ConversionException(String message, Throwable cause) {
        super(message, cause);
    }

    public ConversionException(Throwable cause) {
        super(cause);
    }
}
