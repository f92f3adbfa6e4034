/*
 * Contract for objects exposing a string identifier and a name.
 */
package com.galdetix.director.data;

public interface Identifiable {
    String getId();
    String getName();
}
