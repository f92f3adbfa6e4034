/*
 * Director list adapter built on MovieContainersAdapter. Rows and counts come straight from the
 * video library's director list, and sections come from that list's lookup map of first letters
 * with their offsets and counts. When the library marks directors dirty, updateListItems starts or
 * joins a director retrieval; otherwise it builds sections from the current data. When retrieval
 * ends, _directorsListener discards the old sections, rebuilds them, and posts a refresh and a
 * progress hide to the UI thread. Each time buildSections creates a new section array, it posts
 * onLookupMapReady to the listener.
 */
package com.galdetix.listenandwatch.ui;

import android.app.Activity;
import android.content.Context;

import com.galdetix.director.data.LookupAlpha;
import com.galdetix.director.data.LookupMap;
import com.galdetix.director.data.Results;
import com.galdetix.director.data.Room;
import com.galdetix.director.video.MovieDirector;
import com.galdetix.director.video.VideoLibrary;
import com.galdetix.util.Ln;
import com.google.inject.Inject;

import java.util.HashMap;

public class MovieDirectorsAdapter extends MovieContainersAdapter
{
private static final String TAG = "MovieDirectorsAdapter";
	
	private final VideoLibrary.OnDirectorsUpdateListener _directorsListener = new VideoLibrary.OnDirectorsUpdateListener()
	{
		@Override
		public void onAllDirectorsRetrieved(VideoLibrary videoLibrary)
		{
			// Clearing first forces buildSections to rebuild, since it keeps any existing array.
			_sections = null;
			buildSections();
			((Activity) _context).runOnUiThread(_notifyDataSetChanged);		
			((Activity) _context).runOnUiThread(_hideProgress);		
		}
	};
		
	@Inject
	public MovieDirectorsAdapter(Context context, Room room, OnMovieContainerSelectedListener optionalListener)
	{
		super(context, room, optionalListener);
	}
	
	private void buildSections()
	{
		final Results<MovieDirector> results = _videoLibrary.getDirectors();
		final LookupMap lookupMap = results == null ? null : results.getLookupMap();
		if (lookupMap != null)
		{
			// Runs only when no sections exist, so repeated calls on unchanged data do no work and
			// post no listener call.
			if (_sections == null)
			{
				_alphaIndexer = new HashMap<String,Integer>();
				int numSections = lookupMap.numAlphas();
				_sections = new String[numSections];
				for (int i = 0; i < numSections; i++)
				{
					LookupAlpha alpha = lookupMap.getAlphaAt(i);
					// A missing entry leaves a null at that index in _sections.
					if (alpha != null)
					{
						_alphaIndexer.put(alpha.getLetter(), alpha.getOffset());
						_sections[i] = alpha.getLetter();
					}
				}
				
				// Notify the listener that the lookup list is ready
				((Activity) _context).runOnUiThread(new Runnable() {
					@Override public void run()
					{
						if (_listener != null)
							_listener.onLookupMapReady(getSections());
					}
				});
			}
		}
		else
		{
			// Without a lookup map, both section fields are cleared.
			_alphaIndexer = null;
			_sections = null;
		}
	}

	@Override
	public int getCount() {
		// Reports no rows while a retrieval is running, so the list stays empty until it ends.
		if(_videoLibrary.isRetrievingDirectors()) return 0;
		return _videoLibrary.numDirectors();
	}

	@Override
	public Object getItem(int position) {
		return _videoLibrary.getDirectorAt(position);
	}
	
	@Override
	public void updateListItems() {
		boolean updateSections = false;
		// When directors are dirty, a retrieval is started once; if one is already running, the
		// listener is attached to it instead of starting another.
		if(_videoLibrary.isDirectorsDirty())
		{
			((Activity) _context).runOnUiThread(_showProgress);		
			if(_videoLibrary.isRetrievingDirectors() == false) {
				if(_videoLibrary.retrieveAllDirectors(_directorsListener) == false)
				{
					Ln.e(TAG, "Unable to retrieve all directors for the video library.");
				}
			}
			else
				_videoLibrary.addOnAllDirectorsRetrievedListener(_directorsListener);
		}
		else
		{
			// With clean data, sections are built, or kept if already built, and the bar is
			// hidden.
			updateSections = true;
		}
		if(updateSections)
		{
			buildSections();
			((Activity) _context).runOnUiThread(_hideProgress);		
		}
	}
	
	@Override
	public int getPositionForSection(int section)
	{
	    // Out-of-range sections are clamped to the first or the last letter.
	    if (section < 0)
	    	section = 0;
	    
	   	final Results<MovieDirector> results = _videoLibrary.getDirectors();
		LookupMap lookupMap = results == null ? null : results.getLookupMap();
	    if (lookupMap != null)
	    {
	    	if (section >= lookupMap.numAlphas())
	    		section = lookupMap.numAlphas() - 1;
	    	
	    	LookupAlpha alpha = lookupMap.getAlphaAt(section);
	    	if( alpha != null )
	    		return alpha.getOffset();
	    	
	    	// Otherwise sum the counts of the preceding sections
	    	int count = 0;
	    	// For example, with counts A=3, B=4 and C=2, section 2 returns 3+4 = 7.
	    	for (int i = 0; i < lookupMap.numAlphas(); i++)
	    	{
	    		if (section == i)
	    		{
	    			return count;
	    		}
	    		count += lookupMap.getAlphaAt(i).getCount();
	    	}
	    	return 0;
	    }
	    else if (_alphaIndexer != null)
	    {
	    	// Without a lookup map, this uses the offsets saved by the last buildSections, with 0
	    	// for a letter that has no entry.
	    	int sectionPosition = 0;
	    	String key = _sections[section];
	    	if (_alphaIndexer.containsKey(key))
	    		sectionPosition = _alphaIndexer.get(key);
	    	
	    	return sectionPosition;
	    }
	    else
	    	return 0;
	}

	@Override
	public int getSectionForPosition(int position)
	{
		final Results<MovieDirector> results = _videoLibrary.getDirectors();
	    LookupMap lookupMap = results == null ? null : results.getLookupMap();
	    if (lookupMap != null)
	    {
	    	// Walks the sections as consecutive ranges. For example, counts A=3 and B=4 put
	    	// position 5 in [3,7), which is section 1. A position past every range returns -1.
	    	int section = -1;
	    	int progressCount = 0;
	    	int listCount = 0;
	    	for (int i = 0; i < lookupMap.numAlphas(); i++)
	    	{
	    		LookupAlpha alpha = lookupMap.getAlphaAt(i);
	    		listCount = progressCount + alpha.getCount();
	    		if (position >= progressCount && position < listCount)
	    		{	section = i; break; }
	    		progressCount = listCount;
	    	}
	    	return section;
	    }
	    else if (_alphaIndexer != null)
	    {
	        // Counts the sections whose saved offset is at or before position, less one. For
	        // example, offsets A=0, B=3 and C=7 with position 5 give section 1.
	        int section = -1;
	        if (_alphaIndexer != null)
	        {
	            for (String key : _sections)
	            {
	                if (_alphaIndexer.get(key) > position)
	                {
	                    break;
	                }
	                section++;
	            }
	        }
	        return section;
	    }
	    else
	    	return -1;
	}

}
