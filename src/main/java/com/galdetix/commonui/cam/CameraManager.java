/*
 * Controls a camera view needs: size metrics plus pause, resume, reset and stop.
 */
package com.galdetix.commonui.cam;

public interface CameraManager
{
    float getAspectRatio();

    int getHeight();

    int getWidth();

    void pause();

    void reset();

    void resume();

    void stop();
}
