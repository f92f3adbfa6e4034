package com.galdetix.director.data;

/**
 * A physical building. This interface differentiates buildings from
 * other kinds of Location.
 *
 * @see Location
 */
public interface Building extends Location {
}
