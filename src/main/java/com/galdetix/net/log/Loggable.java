package com.galdetix.net.log;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * An annotation for fields and classes to filter extra information
 * during the logging of REST requests.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface Loggable {

    /**
     * True if a field or class is loggable, can be set to false to exclude a piece of data from the REST debug logs.
     */
    boolean value() default true;

}
