package com.galdetix.android.ui.recycler.exception;

/**
 * Simple {@link java.lang.Exception} to throw an error message when a user attempts
 * to call an invalid method
 */
public class UnsupportedMethodException extends Exception {

    /**
     * This is a checked exception, so callers must catch or declare it.
     */
    public UnsupportedMethodException(String message) {
        super(message);
    }

}
