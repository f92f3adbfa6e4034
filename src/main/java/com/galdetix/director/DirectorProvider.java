/*
 * Guice provider that builds a Director as a Control4Director from the injected preference
 * service.
 */
package com.galdetix.director;

import com.galdetix.service.PreferenceService;
import com.google.inject.Inject;
import com.google.inject.Provider;

public class DirectorProvider implements Provider<Director>
{
    @Inject PreferenceService _preferences;

    ///////////////////////////////////////////////////////////////////////////
    // Provider<Director> Implementation
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public Director get()
    {
        // Each call creates a new instance.
        return new Control4Director(_preferences);
    }
}
