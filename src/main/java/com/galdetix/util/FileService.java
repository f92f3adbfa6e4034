/*
 * Gives the folder for cached media images and a way to empty it.
 */
package com.galdetix.util;

import java.io.File;

/**
 * Where the app keeps downloaded media images.
 */
public interface FileService {

	File getMediaCachePath();

	void clearMediaCache();
}
