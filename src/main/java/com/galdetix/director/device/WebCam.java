/*
 * Defines the contract for a network camera device: image and movie URLs chosen by an ImageSize,
 * authentication details, refresh timing, capability flags, and pan, tilt, zoom, focus, preset,
 * move and home commands that each return a boolean. ImageSize ties each size constant to its
 * pixel dimensions through two static lookups.
 */
package com.galdetix.director.device;

import android.graphics.Point;
import android.graphics.Rect;

import com.galdetix.connection.Connection;

public interface WebCam extends Device {
	public static enum Direction {
		UP, DOWN, LEFT, RIGHT
	};
    public static enum ImageSize {
        SIZE_160_120,
        SIZE_320_240,
        SIZE_640_480,
        SIZE_1280_720,
        SIZE_1920_1080;

        /**
         * Maps a size constant to its height in pixels, which is the second number in the
         * constant's name; for example SIZE_640_480 gives 480, and any constant not listed gives
         * 0.
         */
        public static int getImageHeight(ImageSize size) {
            switch (size) {
                case SIZE_160_120:
                    return 120;
                case SIZE_320_240:
                    return 240;
                case SIZE_640_480:
                    return 480;
                case SIZE_1280_720:
                    return 720;
                case SIZE_1920_1080:
                    return 1080;
                default:
                    return 0;
            }
        }

        /**
         * Counterpart of getImageHeight that returns the width, the first number in the name, so
         * SIZE_1280_720 gives 1280.
         */
        public static int getImageWidth(ImageSize size) {
            switch (size) {
                case SIZE_160_120:
                    return 160;
                case SIZE_320_240:
                    return 320;
                case SIZE_640_480:
                    return 640;
                case SIZE_1280_720:
                    return 1280;
                case SIZE_1920_1080:
                    return 1920;
                default:
                    return 0;
            }
        }
    }

	public String getAspectRatio();
	public String getAuthPassword();
	public String getAuthUsername();
    public String getImageURL(ImageSize size);
	public int getNumPresets();
	public float getRefreshInterval();
    public String getMovieURL(ImageSize size, boolean hmac, boolean streamPlayer);
    /**
     * Overload of getMovieURL that also takes a Connection parameter.
     */
    public String getMovieURL(ImageSize size, boolean hmac, boolean streamPlayer, Connection currentConnection);

	public int getSnapshotRefreshRate();

	public boolean getUsesAuthorization();

	public boolean isFocusEnabled();

	public boolean isPanEnabled();

	public boolean isZoomEnabled();
	public boolean isStreamingSupported();
	public boolean isPubliclyAccessible();
	public boolean isHomeEnabled();

	// Returns whether or not this command was accepted
	// Pass in true for on
	public boolean focus(boolean on);

	public boolean panTilt(Direction direction);

	public boolean preset(int id);
    /**
     * Takes a target point together with a container rectangle, and returns a boolean like the
     * other camera commands.
     */
    public boolean moveTo(Point location, Rect container);

	public boolean autoFocus();

	// Pass in true for on
	public boolean zoom(boolean on);

	public boolean isGifImage();
    public boolean home();
}
