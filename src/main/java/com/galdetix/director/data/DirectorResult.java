/*
 * Represents one named, id-keyed item from the director and manages its thumbnail bitmap from
 * three sources: memory, a JPEG file in the media cache, and an HTTP download.
 * downloadThumbnailImage queues the item on one static background thread. That thread calls
 * downloadThumbnailImageSync, which runs DownloadImageRunnable. The runnable tries the cached file
 * first for small images, then downloads with retries, writes the cache file and notifies the
 * listener. Flags such as _isDownloadingThumbnailImage and _isLargeThumbnailImage are set by the
 * caller and read later by the worker, so they carry each request across threads. flush drops the
 * bitmap and resets these flags unless the item is marked as displayed.
 */
package com.galdetix.director.data;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

import com.galdetix.connection.ConnectionBroker;
import com.galdetix.director.Control4Director;
import com.galdetix.service.PreferenceService;
import com.galdetix.util.Ln;
import com.google.inject.Inject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.LinkedBlockingQueue;

public class DirectorResult implements Result
{		
	/**
	 * Shared by every instance and refilled by getThumbnailImageOptions before each decode, so all
	 * decodes use this same settings object.
	 */
	protected static BitmapFactory.Options _thumbnailOptions;
	
	@Inject
	private ConnectionBroker mBroker;	
	@Inject
	protected Control4Director _director;
	@Inject
	private PreferenceService _preferences;
	@Inject
	private Application _applicationContext;
	
	/**
	 * Counts tries within one run of DownloadImageRunnable and is reset to zero before each
	 * download loop.
	 */
	private int _loadThumbnailAttempts;
	protected String _id;
	protected String _name;
	protected boolean _supportsThumbnailImage = false;
	protected String _thumbnailImageId = null;
	/**
	 * Held softly so the garbage collector may clear the bitmap under memory pressure; every
	 * reader checks both the reference and get() for null.
	 */
	protected SoftReference<Bitmap> _thumbnailImage = null;
	/**
	 * When true, the URL has no _m suffix and the runnable skips the cached file.
	 */
	protected boolean _isLargeThumbnailImage = false;
	/**
	 * Created by the first asynchronous request and shared by all instances.
	 */
	private static DownloadImageThread sThread;	
	private static final int MAX_LOAD_THUMBNAIL_ATTEMPTS = 3;
	protected boolean _isDownloadingThumbnailImage = false;
	protected boolean _hasDownloadedThumbnailImage = false;
	protected OnImageUpdateListener _onImageUpdateListener = null;
	protected String _thumbnailImagePath = null;
	protected String _type = null;
	/**
	 * While true, flush leaves the bitmap and flags untouched.
	 */
	protected boolean _isBeingDisplayed = false;
	
	/**
	 * Downloads queued results one at a time, each with the size flag it was queued with.
	 */
	private static class DownloadImageThread extends Thread
	{
		private LinkedBlockingQueue<DirectorResult> mQueue = 
			new LinkedBlockingQueue<DirectorResult>();
		private boolean mLargeImage;
	
		public DownloadImageThread(boolean largeImage)
		{
			mLargeImage = largeImage;
		}
		
		public void addItem(DirectorResult item)
		{
			mQueue.add(item);
		}
		
		/**
		 * Blocks on take until an item arrives, then downloads it with the size flag the item
		 * holds when it is dequeued, not when it was queued. On interruption the thread sets its
		 * own interrupt flag again, so the loop test sees it and the thread ends.
		 */
		public void run()
		{
			while (!Thread.interrupted())
			{
				try
				{
					DirectorResult item = mQueue.take();
					item.downloadThumbnailImageSync(item._isLargeThumbnailImage);
				}
				catch (InterruptedException e)
				{
					Ln.d("Download Image thread was interrupted");
					interrupt();
				}
			}
		}
	}
	
	/**
	 * Makes up to MAX_LOAD_THUMBNAIL_ATTEMPTS tries (one more after a connection reset) and runs on the calling thread when started
	 * from downloadThumbnailImageSync.
	 */
	private class DownloadImageRunnable implements Runnable
	{
		public void run()
		{	
			_isDownloadingThumbnailImage = true;
			
			// A large image, or one already in memory, is downloaded again; otherwise the cached file is tried first
			if(!_isLargeThumbnailImage && !(_thumbnailImage != null && _thumbnailImage.get() != null) && loadCachedThumbnailImage())
			{			
				Ln.v("Loaded Cached Thumbnail Image for: " + getName());
				_isDownloadingThumbnailImage = false;
				return;
			}	
			
			// Each run gets a fresh budget of MAX_LOAD_THUMBNAIL_ATTEMPTS tries.
			_loadThumbnailAttempts = 0;
			
			_hasDownloadedThumbnailImage = false;
			
			boolean connectionReset = false;
			while (!_hasDownloadedThumbnailImage && _loadThumbnailAttempts < MAX_LOAD_THUMBNAIL_ATTEMPTS)
			{
				HttpURLConnection conn = null;
				try
				{
					Ln.i("Attempt # " + (_loadThumbnailAttempts + 1) + " to download image " + getName());
					String thumbnailImageURL = getThumbnailImageURL();
					URL url = new URL(thumbnailImageURL);
		
					conn = mBroker.getImageHttpConnection(url);
	
					int contentLength = conn.getContentLength();
					// getContentLength returns -1 when the length is unknown; such a response
					// counts as a failed try and its body is never read.
					if (contentLength <= -1)
					{
						Ln.e("** Unable to download thumbnail image for " + getName() + " from URL: " + conn.getURL() + ".  Content Length was " + contentLength);
						_loadThumbnailAttempts++;
						// Trace with a maximum of 3: failures move the count 0, 1, 2, 3. At 3 the
						// count drops back to 2 and the shared connection is reset, so one more
						// try runs. A fourth failure ends the loop at 3, because connectionReset
						// is now true.
						if(_loadThumbnailAttempts == MAX_LOAD_THUMBNAIL_ATTEMPTS && !connectionReset)
						{
							// The last attempt is not counted once; retry after resetting the connection
							connectionReset = true;
							_loadThumbnailAttempts--;
							ConnectionBroker.resetSharedImageConnection();
						}
						// continue skips the increment at the end of the loop, so this path counts
						// each try exactly once.
						continue;
					}				
					
					InputStream in = null;
					try
					{
						in = conn.getInputStream();
				
						Ln.v("Thumbnail URL has content length for: " + getName() + ".  Entering synchronized block.");
								
						// Decoding, listener notification and cache writing hold this result's
						// monitor, so two runs for the same result cannot interleave these steps.
						synchronized (DirectorResult.this)
						{	
							Ln.v("* Downloading Thumbnail for: " + getName() + " from URL: " + thumbnailImageURL);
							BitmapFactory.Options options = getThumbnailImageOptions();
							// decodeStream returns null when the stream can't be decoded. The
							// reference is replaced either way, which drops any earlier bitmap.
							_thumbnailImage = new SoftReference<Bitmap>(BitmapFactory.decodeStream(in, null, options));
	
							// The listener is told before the null check, so it also fires when
							// decoding produced no bitmap.
							if (_onImageUpdateListener != null)
							{
								_onImageUpdateListener.onImageDownloaded(DirectorResult.this);
							}
			
							if (_thumbnailImage != null && _thumbnailImage.get() != null)
							{
								Ln.v("Downloaded thumbnail for: " + getName() + " from URL: " + thumbnailImageURL);
									
								// Small and large images share one cache path, so a large download
								// overwrites the small cached file.
								String thumbnailPath = getThumbnailImagePath();
								if (thumbnailPath != null)
								{
									File cacheFile = new File(thumbnailPath);
									File parentDir = cacheFile.getParentFile();
									if(parentDir != null) {
										// Creates the per-type subdirectory on the first write.
										parentDir.mkdirs();
									}
	
									FileOutputStream out = new FileOutputStream(cacheFile);
									try
									{
										if(_thumbnailImage != null && _thumbnailImage.get() != null)
										{
											// The bitmap is checked again because the soft
											// reference may have been cleared since the previous
											// check; it is written as JPEG at quality 80.
											_thumbnailImage.get().compress(Bitmap.CompressFormat.JPEG, 80, out);
										}
									}
									catch(Exception e)
									{
										Ln.e(e);
									}
									finally
									{
										out.close();
									}
								}
	
								// Reached only after the cache file step finishes. An IOException
								// from opening the file skips this line and leads to another try.
								_hasDownloadedThumbnailImage = true;
							}
							else
							{
								Ln.e("Unable to download thumbnail image for " + getName() + " from URL: " + conn.getURL());
								if(_loadThumbnailAttempts == MAX_LOAD_THUMBNAIL_ATTEMPTS)
								{
									ConnectionBroker.resetSharedImageConnection();
								}
							}
						}
					}
					finally
					{
						if (in != null)
						{                	
							in.close();
						}
                    }
				}
				catch (IOException e)
				{	
					// Any I/O failure resets the shared image connection before the next try.
					Ln.e(e, "Failed to download result thumbnail image: " + _thumbnailImageId);
					ConnectionBroker.resetSharedImageConnection();
				}
				finally
				{	
					if (conn != null)
						conn.disconnect();
				}
				
				// Counts decode failures and I/O failures; the content-length path has already
				// counted its own try.
				_loadThumbnailAttempts++;
			}
			
			// Cleared whether the loop succeeded or ran out of tries.
			_isDownloadingThumbnailImage = false;
		}		
	}	
	
	/**
	 * Adds this result to the cache that getCache returns, running in the background after a
	 * cached file loads. The base getCache returns null, so nothing is stored unless a subclass
	 * supplies a cache.
	 */
	private class AddToCacheRunnable implements Runnable
	{
		public void run()
		{
			try
			{
				// Returns early when the soft reference was cleared before this background task
				// ran.
				if (_thumbnailImage == null || _thumbnailImage.get() == null)
				{
					return;
				}
				
				DirectorCache cache = getCache();
				if (cache != null) 
				{
					cache.add(DirectorResult.this);
				}
			}
			catch (Exception e)
			{
				Ln.e(e);
			}
		}
	}
	
	/**
	 * Merges another result into this one field by field and keeps this result's value wherever
	 * the other's is null or empty, so a partial update does not erase known data. The size and
	 * downloaded flags are copied only together with a live bitmap, so they stay matched to the
	 * image they describe. An exception is logged and leaves in place any fields already copied.
	 */
	public void absorb(DirectorResult result)
	{
		if (result == null)
			return;
		
		try
		{
			String id = result.getId();
			if (id != null && id.length() > 0)
				setId(id);
			
			String name = result.getName();
			if (name != null && name.length() > 0)
				setName(name);
			
			String thumbnailImageId = result.getThumbnailImageId();
			if (thumbnailImageId != null && thumbnailImageId.length() > 0)
				setThumbnailImageId(thumbnailImageId);
			
			Bitmap thumbnailImage = result.getThumbnailImage();
			if (thumbnailImage != null)
			{
				_thumbnailImage = new SoftReference<Bitmap>(thumbnailImage);
				_isLargeThumbnailImage = result.isLargeThumbnailImage();
				_hasDownloadedThumbnailImage = result.hasDownloadedThumbnailImage();
			}
		}
		catch (Exception e)
		{
			Ln.e(e);
		}
	}	
	
	/**
	 * A small request is dropped while a download is flagged, but a large request is always
	 * queued. Nothing happens without a thumbnail id. The flags are set before queuing because the
	 * worker reads _isLargeThumbnailImage only when it dequeues the item; a later call that
	 * changes the flag before then changes what gets downloaded. A listener replaces the earlier
	 * one only when it is non-null.
	 */
	@Override
	public void downloadThumbnailImage(boolean large, OnImageUpdateListener listener)
	{
		if(_isDownloadingThumbnailImage && !large)
		{
			return;
		}
		
		if(_thumbnailImageId == null || _thumbnailImageId.length() == 0)
		{
			return;
		}
		
		_isDownloadingThumbnailImage = true;
		_isLargeThumbnailImage = large;
		if (listener != null)
		{
			setOnImageUpdateListener(listener);
		}
		
		// The thread is created on first use and never replaced; its constructor flag comes from
		// that first request only.
		if (sThread == null)
		{
			sThread = new DownloadImageThread(_isLargeThumbnailImage);
			sThread.start();
		}
		
		// The thread later calls downloadThumbnailImageSync with the _isLargeThumbnailImage set above.
		sThread.addItem(this);
	}
	
	/**
	 * Runs the whole load on the calling thread, blocking on network and file I/O. Returns the
	 * bitmap if one is held afterwards, or null when there is no thumbnail id or every try failed.
	 */
	@Override
	public Bitmap downloadThumbnailImageSync(boolean large)
	{
		Bitmap result = null;
		
		if(_thumbnailImageId == null || _thumbnailImageId.length() == 0)
		{
			return result;
		}
		
		_isDownloadingThumbnailImage = true;
		_isLargeThumbnailImage = large;
		
		DownloadImageRunnable runnable = new DownloadImageRunnable();
		runnable.run();
		
		if (_thumbnailImage != null && _thumbnailImage.get() != null)
			result = _thumbnailImage.get();
		return result;
	}	
	
	/**
	 * Unless the result is marked as displayed, releases the in-memory thumbnail and then notifies
	 * the listener through onImageDownloaded so it can refresh. It also resets the flags, so the
	 * next request downloads again. The cache file and the listener are kept.
	 */
	@Override
	public void flush()
	{
		if(_isBeingDisplayed) return;
		
		if (_thumbnailImage != null && _thumbnailImage.get() != null)
		{
			Bitmap image = _thumbnailImage.get();
			_thumbnailImage.clear();
			_thumbnailImage = null;
		}
		
		if (_onImageUpdateListener != null)			
		{
			_onImageUpdateListener.onImageDownloaded(DirectorResult.this);
		}
		
		_hasDownloadedThumbnailImage = false;		
		_isDownloadingThumbnailImage = false;
		_isLargeThumbnailImage = false;
	}
	
	@Override
	public String getDetailedSecondaryText()
	{
		return getSecondaryText();
	}
		
	@Override
	public String getId()
	{
		return _id;
	}
	
	@Override
	public String getName()
	{
		return _name;
	}
	
	public OnImageUpdateListener getOnImageUpdateListener()
	{
		return _onImageUpdateListener;
	}	

	@Override
	public String getPrimaryText()
	{
		return getName();
	}
	@Override
	public boolean getSupportsThumbnailImage()
	{
		return _supportsThumbnailImage;
	}
	@Override
	public Bitmap getThumbnailImage()
	{
		if (_thumbnailImage != null && _thumbnailImage.get() != null)
		{
			return _thumbnailImage.get();
		}
		else
		{
			return null;
		}
	}
	
	public String getThumbnailImageId()
	{
		return _thumbnailImageId;
	}
	
	/**
	 * Sets the input and target density to the same screen density, so scaling leaves the decoded
	 * size unchanged. Returns null when the resources give no display metrics, and decoding then
	 * uses default options.
	 */
	protected BitmapFactory.Options getThumbnailImageOptions()
	{
		DisplayMetrics metrics = _applicationContext.getResources().getDisplayMetrics();
		if(metrics != null)
		{
			if(_thumbnailOptions == null)
			{
				_thumbnailOptions = new BitmapFactory.Options();
			}
			_thumbnailOptions.inDensity = _thumbnailOptions.inTargetDensity = metrics.densityDpi;
			_thumbnailOptions.inPurgeable = true;
			_thumbnailOptions.inScaled = true;
			_thumbnailOptions.inSampleSize = 1;
			
			return _thumbnailOptions;
		}

		return null;
	}
	
	/**
	 * Builds the path as media cache, then result type, then id with .jpg, once, and memoizes it,
	 * so a later id change does not move the file. It uses the result id, not the thumbnail image
	 * id. Returns null, with nothing memoized, when there is no director, no cache directory, or
	 * an exception.
	 */
	public String getThumbnailImagePath()
	{
		if (_thumbnailImagePath != null)
			return _thumbnailImagePath;
		
		try
		{
			if (_director == null)
				return null;			
			
			File cachePath = _director.getFileService().getMediaCachePath();			
			if (cachePath == null)
				return null;
			_thumbnailImagePath = 
					new StringBuilder(cachePath.getAbsolutePath())
						.append(File.separator)
						.append(getResultType())
						.append(File.separator)
						.append(getId())
						.append(".jpg")
						.toString();
			return _thumbnailImagePath;
		}
		catch (Exception e)
		{
			Ln.e(e);
			_thumbnailImagePath = null;
			return null;
		}
	}
	
	/**
	 * Example: with base URL B, type result and image id 42, a small request gives B followed by
	 * result/42_m.jpg, and a large one gives B followed by result/42.jpg. The base is appended
	 * directly, so it must already end with its separator.
	 */
	protected String getThumbnailImageURL()
	{
		String baseURL = _director.getBaseMediaDownloadURL();
		StringBuilder builder = new StringBuilder(baseURL);
		builder.append(getResultType());
		builder.append("/");
		builder.append(getThumbnailImageId());
		if(!_isLargeThumbnailImage)
		{
			builder.append("_m");
		}
		builder.append(".jpg");
		
		return builder.toString();
	}
	
	@Override
	public String getType()
	{
		return _type;
	}
	
	@Override
	public boolean hasDownloadedThumbnailImage()
	{
		return _hasDownloadedThumbnailImage;
	}	

	@Override
	public boolean isBeingDisplayed()
	{
		return _isBeingDisplayed;
	}
	
	@Override
	public boolean isDownloadingThumbnailImage()
	{
		return _isDownloadingThumbnailImage;
	}
	
	@Override
	public boolean isLargeThumbnailImage()
	{
		return _isLargeThumbnailImage;
	}	
	
	/**
	 * Decodes the file at getThumbnailImagePath with default options. A null path makes the File
	 * constructor throw, which is caught and gives false. On success it calls onImageLoaded and
	 * adds the result to the cache in the background.
	 */
	@Override
	public boolean loadCachedThumbnailImage()
	{
		boolean result = false;
		try
		{
			if (_thumbnailImageId == null || _thumbnailImageId.length() == 0)
				return false;
			
			String cachedThumbnailPath = getThumbnailImagePath();
			File cacheFile = new File(cachedThumbnailPath);
	
			Bitmap bitmap = null;
			if (cacheFile.exists()) 
			{
				bitmap = BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
			}
	
			if (bitmap != null)
			{
				_thumbnailImage = new SoftReference<Bitmap>(bitmap);
				
				if (_onImageUpdateListener != null) 
				{
					_onImageUpdateListener.onImageLoaded(DirectorResult.this);
				}					
	
				_director.executeInBackground(new AddToCacheRunnable());
				result = true;
			}
		}
		catch (Exception e)
		{
			Ln.e(e);
			return false;
		}
		
		return result;
	}
	
	public void setDirector(Control4Director director)
	{
		_director = director;
	}
	
	public void setId(String id)
	{
		_id = id;
	}
	
	@Override
	public void setIsBeingDisplayed(boolean isBeingDisplayed)
	{
		this._isBeingDisplayed = isBeingDisplayed;
	}
	
	public void setName(String name)
	{
		_name = name;
	}
	
	public void setOnImageUpdateListener(OnImageUpdateListener listener)
	{
		_onImageUpdateListener = listener;
	}
	
	public void setThumbnailImageId(String id)
	{
		_thumbnailImageId = id;
	}
	
	public void setType(String type)
	{
		_type = type;
	}
	
	@Override
	public String toString()
	{
		StringBuilder result = new StringBuilder();
		
		result.append("DirectorResult [_id=")
			  .append(_id)
			  .append(", _name=")
			  .append(_name)
			  .append("]");
		
		return result.toString();
	}
	
	/**
	 * Orders by name ignoring case, so apple comes before Banana. A null argument counts as
	 * smaller than this result. Results with null names sort after named ones and compare equal to
	 * each other.
	 */
	@Override
	public int compareTo(Result another) 
	{
		if(another == null) return 1;
		
		String value = getName();
		String anotherValue = another.getName();
		if(value == null) return (anotherValue == null) ? 0 : 1;
		if(anotherValue == null) return -1;
		
		return value.compareToIgnoreCase(anotherValue);
	}
	
	/**
	 * Used both as the URL segment and as the cache subdirectory, so overriding it changes both.
	 */
	protected String getResultType()
	{
		return "result";
	}
	
	/**
	 * Null here, so AddToCacheRunnable stores nothing unless this is overridden.
	 */
	public DirectorCache getCache()
	{
		return null;
	}
	
	@Override
	public String getSecondaryText()
	{
		return null;
	}

	/**
	 * Returns false without touching the database; storeInfo below does the same.
	 */
	@Override
	public boolean loadInfo(SQLiteDatabase db) 
	{
		return false;
	}

	public boolean storeInfo(SQLiteDatabase db) 
	{
		return false;
	}

}
