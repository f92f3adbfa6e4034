/*
 * Loads the GStreamer native libraries and initializes GStreamer once per process, either on a new
 * background thread via load or on the calling thread via loadSync. The static loader field,
 * guarded by the class lock, decides who runs the load, and the loaded flag with wait and
 * notifyAll lets loadSync callers block until it ends.
 */
package com.galdetix.commonui.runnable;

import android.content.Context;

import com.galdetix.util.Ln;

import org.freedesktop.gstreamer.GStreamer;

public class LoadNativeLibs implements Runnable
{
    private final static String TAG = LoadNativeLibs.class.getSimpleName();
    /**
     * Becomes non-null as soon as a load starts, well before it finishes, and is never reset.
     */
    private static LoadNativeLibs loader;
    /**
     * Set true even when loading threw, so waiters are always released.
     */
    private static boolean loaded;
    private Context context;

    public LoadNativeLibs(Context context)
    {
        this.context = context;
    }

    public static synchronized void load(Context context)
    {
        if (LoadNativeLibs.loader != null)
        {
            return;
        }
        LoadNativeLibs.loader = new LoadNativeLibs(context);
        new Thread(LoadNativeLibs.loader).start();
    }

    /** Loads the libraries on the calling thread, or waits until a load already started has finished. **/
    static public void loadSync(Context context)
    {
        synchronized (LoadNativeLibs.class)
        {
            if (loader != null)
            {
                // until finished loading libraries
                while (!loaded)
                {
                    try
                    {
                        // Waiting releases the class lock so that the finally block in run can
                        // take it; the 100 ms timeout rechecks the flag even if a notify is
                        // missed.
                        LoadNativeLibs.class.wait(100);
                    }catch(InterruptedException ie)
                    {
                        // just check again
                    }
                }
                return;
            }

            loader = new LoadNativeLibs(context);
        }
        // Runs outside the lock so the slow load does not block the monitor.
        loader.run();
    }

    @Override
    public void run()
    {
        try
        {
            System.loadLibrary("gstreamer_android");
            System.loadLibrary("gstreamer");
            GStreamer.init(context);
        }
        catch (Throwable t)
        {
            // Any failure, including UnsatisfiedLinkError, is logged and not rethrown.
            Ln.e(TAG, t);
        }
        finally
        {
            synchronized (LoadNativeLibs.class)
            {
                LoadNativeLibs.loaded = true;
                LoadNativeLibs.class.notifyAll();
            }
        }
    }
}
