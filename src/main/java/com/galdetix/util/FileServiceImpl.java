/*
 * Keeps the media cache in a "media" folder under the app's cache directory. It makes the folder
 * on demand and deletes it, with its contents, on clear.
 */
package com.galdetix.util;

import android.app.Application;

import java.io.File;

import javax.inject.Inject;

public class FileServiceImpl implements FileService {
	private static final String MEDIA_CACHE = "media";

	private final Application mApplication;

	@Inject
	public FileServiceImpl(Application application) {
		mApplication = application;
	}

	/**
	 * The media cache folder, made if missing; null if it cannot be made.
	 */
	@Override
	public File getMediaCachePath() {
		File path = new File(mApplication.getCacheDir(), MEDIA_CACHE);
		// An existing folder is returned without mkdirs. A plain file of that name, or a failed
		// mkdirs, gives null.
		return path.isDirectory() || path.mkdirs() ? path : null;
	}

	@Override
	public void clearMediaCache() {
		deleteDirectory(new File(mApplication.getCacheDir(), MEDIA_CACHE));
	}

	/**
	 * Deletes the folder with everything in it; false if something stays.
	 */
	public static boolean deleteDirectory(File directory) {
		File[] files = directory.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					// Failures below the top are ignored, but a folder that is not empty cannot be
					// deleted, so directory.delete() below then returns false.
					deleteDirectory(file);
				} else {
					file.delete();
				}
			}
		}
		return directory.delete();
	}
}
