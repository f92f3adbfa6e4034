/*
 * Gson exclusion rule that skips any class or field annotated @Loggable(false); unannotated or
 * @Loggable(true) elements are still serialized, so only explicitly opted-out data is dropped from
 * JSON logs.
 */
package com.galdetix.net.log;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

public class LoggableExclusionStrategy implements ExclusionStrategy {

    @Override
    public boolean shouldSkipClass(Class<?> clz) {
        Loggable loggable = clz.getAnnotation(Loggable.class);
        return (loggable != null && !loggable.value());
    }

    @Override
    public boolean shouldSkipField(FieldAttributes f) {
        Loggable loggable = f.getAnnotation(Loggable.class);
        return (loggable != null && !loggable.value());
    }

}
