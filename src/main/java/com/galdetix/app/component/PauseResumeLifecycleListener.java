/*
 * Pause and resume callbacks that LinearCOPLayout passes on to grid children implementing them.
 */
package com.galdetix.app.component;

public interface PauseResumeLifecycleListener
{
    public void onPause();

    public void onResume();
}
