/*
 * Starting it through getIntent only forces its process to exist. onStartCommand only returns
 * START_STICKY, which asks the system to recreate the service after killing it, and onBind returns
 * null, so clients cannot bind to it.
 */
package com.galdetix.app.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Runs in the web module process (see the manifest), so starting it brings that process up before
 * the first module screen is opened. It stays until the system stops it and does no other work.
 */
public class ModuleProcessService extends Service
{
    public static Intent getIntent(Context context)
    {
        return new Intent(context, ModuleProcessService.class);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
