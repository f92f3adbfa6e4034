/*
 * Builds a site as a location from id and name, passing -1 as the third argument.
 */
package com.galdetix.director.data;

public class DirectorSite extends DirectorLocation implements Site
{
    public DirectorSite(int id, String name) {
        super(id, name, -1);

    }

}
