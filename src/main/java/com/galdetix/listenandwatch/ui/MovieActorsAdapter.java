/*
 * Supplies the video library's actors to an indexed list and shows no rows while they are being
 * fetched. updateListItems either builds sections from cached data or starts or joins a fetch.
 * That fetch's listener rebuilds the sections and posts list and progress updates to the UI
 * thread. Sections come from the actors' lookup map, which also converts between list positions
 * and section indexes, with a letter-to-offset map as a fallback.
 */
package com.galdetix.listenandwatch.ui;

import android.app.Activity;
import android.content.Context;

import com.galdetix.director.data.LookupAlpha;
import com.galdetix.director.data.LookupMap;
import com.galdetix.director.data.Results;
import com.galdetix.director.data.Room;
import com.galdetix.director.video.MovieActor;
import com.galdetix.director.video.VideoLibrary;
import com.galdetix.util.Ln;
import com.google.inject.Inject;

import java.util.HashMap;

public class MovieActorsAdapter extends MovieContainersAdapter
{
	private static final String	TAG	= "MovieActorsAdapter";
	/**
	 * Clearing _sections first lets buildSections rebuild from the new lookup map; _context must
	 * be an Activity for the UI posts.
	 */
	private final VideoLibrary.OnActorsUpdateListener	_actorsListener	= new VideoLibrary.OnActorsUpdateListener()
																	{
																		public void onAllActorsRetrieved(final VideoLibrary library)
																		{
																			_sections = null;
																			buildSections();
																			((Activity) _context).runOnUiThread(_notifyDataSetChanged);
																			((Activity) _context).runOnUiThread(_hideProgress);
																		}
																	};

	@Inject
	public MovieActorsAdapter(Context context, Room room, OnMovieContainerSelectedListener l)
	{
		super(context, room, l);
	}

	/**
	 * Builds only when _sections is null, so repeat calls keep the existing arrays and do not
	 * notify the listener again. A null letter entry leaves a null section slot. With no lookup
	 * map, both the sections and the letter index are cleared.
	 */
	private void buildSections()
	{
		LookupMap map = null;
        Results<MovieActor> actors = _videoLibrary.getActors();
		if (actors != null)
		{
			map = actors.getLookupMap();
		}

		if (map != null)
		{
			if (_sections == null)
			{
				_alphaIndexer = new HashMap<String, Integer>();
				int cnt = map.numAlphas();

				_sections = new String[cnt];

				for (int cnt2 = 0; cnt2 < cnt; ++cnt2)
				{
					LookupAlpha alpha = map.getAlphaAt(cnt2);
					if (alpha != null)
					{
						_alphaIndexer.put(alpha.getLetter(), alpha.getOffset());
						_sections[cnt2] = alpha.getLetter();
					}
				}

				((Activity) _context).runOnUiThread(new Runnable()
				{
					public void run()
					{
						if (_listener != null)
						{
							_listener.onLookupMapReady(getSections());
						}
					}
				});
			}
		}
		else
		{
			_alphaIndexer = null;
			_sections = null;
		}
	}

	@Override

	public int getCount()
	{
		// No rows while a fetch is running, so the list never asks for actors that are being
		// replaced.
		return _videoLibrary.isRetrievingActors() ? 0 : _videoLibrary.numActors();
	}

	@Override
	public Object getItem(int position)
	{
		return _videoLibrary.getActorAt(position);
	}

	/**
	 * The section is clamped to the map's range and its stored offset is used. If that letter
	 * entry is null, the offset is the sum of earlier letters' counts: with counts 3 and 5 before
	 * it, section 2 starts at 8.
	 */
	@Override
	public int getPositionForSection(int section)
	{
		int idx = 0;
		if (section < 0)
		{
			section = 0;
		}

		LookupMap map = null;
		Results<MovieActor> actors = _videoLibrary.getActors();
		if (actors != null)
			map = actors.getLookupMap();

		if (map != null)
		{
			if (section >= map.numAlphas())
			{
				section = map.numAlphas() - 1;
			}

			LookupAlpha alpha = map.getAlphaAt(section);
			if (alpha != null)
			{
				idx = alpha.getOffset();
			}
			else
			{

				int letterOffset = 0;
				for (int cnt = 0; cnt < map.numAlphas(); ++cnt)
				{
					if (section == cnt)
					{
						idx = letterOffset;
						break;
					}

					letterOffset += map.getAlphaAt(cnt).getCount();
				}
			}
		}
		else if (_alphaIndexer != null)
		{
			String letter = _sections[section];
			if (_alphaIndexer.containsKey(letter))
			{
				idx = _alphaIndexer.get(letter);
			}
		}

		return idx;
	}

	@Override
	public int getSectionForPosition(int position)
	{
		LookupMap map = null;
		Results<MovieActor> actors = _videoLibrary.getActors();
		if (actors != null)
			map = actors.getLookupMap();

		if (map != null)
		{
			// Positions are matched against running totals of letter counts: with counts 3 and 5,
			// position 4 lies in 3 to 7 and gives section 1, and a position past every letter
			// gives -1.
			int charNoToCheckFrom = 0;

			for (int index = 0; index < map.numAlphas(); ++index)
			{

				// make sure we get the char at the top of the screen, not
				// bottom

				LookupAlpha alpha = map.getAlphaAt(index);

				if (position >= charNoToCheckFrom && (position < charNoToCheckFrom + alpha.getCount()))
				{
					return index;
				}
				charNoToCheckFrom += alpha.getCount();
			}
		}
		else if (_alphaIndexer != null)
		{
			// Counts the letters whose offset is at or before the position, starting from -1;
			// offsets 0, 3 and 8 with position 4 give section 1.
			int section = -1;
			if (_alphaIndexer != null)
			{
				int cnt = _sections.length;
				for (int cnt2 = 0; cnt2 < cnt; ++cnt2)
				{
					int offset = _alphaIndexer.get(_sections[cnt2]);
					if (offset <= position)
					{
						++section;
					}
					else
					{
						break;
					}
				}
			}
			return section;
		}

		return -1;
	}

	@Override
	public void updateListItems()
	{
		// determine if we need to retrieve the goods
		boolean hideProgress = false;

		if (_videoLibrary.isActorsDirty())
		{
			((Activity) _context).runOnUiThread(_showProgress);

			// start retrieving the actors, or wait for the retrieval already
			// in progress.
			if (_videoLibrary.isRetrievingActors() == false)
			{
				// A failed start is only logged, and the listener is not registered in that case.
				if (_videoLibrary.retrieveAllActors(_actorsListener) == false)
				{
					Ln.e(TAG, "Unable to retrieve all actors for the video library.");
				}
			}
			else
			{
				_videoLibrary.addOnAllActorsRetrievedListener(_actorsListener);
			}
		}
		else
		{
			// Cached actors need no fetch, so sections are built and the progress bar is hidden at
			// once.
			buildSections();
			hideProgress = true;
		}

		if (hideProgress)
		{
			((Activity) _context).runOnUiThread(_hideProgress);
		}
	}
}
