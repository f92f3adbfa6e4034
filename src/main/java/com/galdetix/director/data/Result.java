package com.galdetix.director.data;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

// A result in a Results resultset .. list/grid entities either Results or Result
// This might not be the best Result/Results pattern out there, but it's something
public interface Result extends Identifiable,Cache.Cacheable,Comparable<Result> {
	// basic optional display stuff
	public String getPrimaryText();
	public String getSecondaryText();
	// type of result
	public String getType();
	
	// load additional info into the Result
	// returns true on success, false otherwise
	public boolean loadInfo(SQLiteDatabase db);
	
	/**
	 * Callers should check this before asking for, loading or downloading a thumbnail.
	 */
	public boolean getSupportsThumbnailImage();
	public boolean isLargeThumbnailImage(); // should mosaic ever be used for this?
	public Bitmap getThumbnailImage();
	public Bitmap downloadThumbnailImageSync(boolean background);

	/**
	 * Callbacks for downloadThumbnailImage: onImageLoaded is for a local disk cache hit, and
	 * onImageDownloaded comes after a finished download.
	 */
	public interface OnImageUpdateListener {
		// when the image is loaded from the local disk cache
		public void onImageLoaded(Result result);
		// after the download is complete
		public void onImageDownloaded(Result result);
	}

	/**
	 * Returns nothing, so the outcome arrives only through the listener;
	 * downloadThumbnailImageSync returns the Bitmap instead.
	 */
	public void downloadThumbnailImage(boolean background, OnImageUpdateListener listener);
	public boolean loadCachedThumbnailImage();
	public boolean isDownloadingThumbnailImage();
	public boolean hasDownloadedThumbnailImage();
	
	public boolean isBeingDisplayed();
	public void setIsBeingDisplayed(boolean isBeingDisplayed);
	
	// returns a merged view of all fields for the result .. this might be used when the display is different
	// than the internal data being used
	public String getDetailedSecondaryText();
}
