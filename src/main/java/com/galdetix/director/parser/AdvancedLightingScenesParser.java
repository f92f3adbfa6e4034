/*
 * A LightingScenesParser whose constructor is given the argument 2.
 */
package com.galdetix.director.parser;

public class AdvancedLightingScenesParser extends LightingScenesParser
{
    public AdvancedLightingScenesParser() {
        super(2);
    }
}
