/*
 * Base list adapter for movie groupings in a room's video library. Subclasses supply the rows, the
 * counts and the section lookups, while this class inflates each row, binds its name, and shows or
 * pins the alphabetical section headers. Library media updates that reach _mediaUpdateListener are
 * posted to the UI thread as a data refresh followed by hiding the progress bar. Subclasses fill
 * the shared _sections and _alphaIndexer fields, and this class reads them through getSections.
 * Owners set the progress bar and navigator, call addMediaUpdateListeners, and pair it with
 * removeMediaUpdateListeners, as the activities do in onDestroy.
 */
package com.galdetix.listenandwatch.ui;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galdetix.commonui.navigator.Navigator;
import com.galdetix.director.data.Room;
import com.galdetix.director.video.MoviesCollection;
import com.galdetix.director.video.VideoLibrary;
import com.galdetix.listenandwatch.R;
import com.galdetix.util.Ln;
import com.google.inject.Inject;

import java.util.HashMap;

public abstract class MovieContainersAdapter extends AmazingAdapter
{
	private static final String TAG = "MovieContainersAdapter";
	
	protected final Context _context;
	protected final LayoutInflater _layoutInflater;
	protected Room _room;
	/**
	 * Both runnables are posted only when the context is an Activity; with any other context,
	 * updates are ignored. The start argument is not used.
	 */
	private final VideoLibrary.OnMovieMediaUpdateListener _mediaUpdateListener = new VideoLibrary.OnMovieMediaUpdateListener()
	{
		@Override
		public void onAllMoviesMediaUpdated(VideoLibrary videoLibrary, int start)
		{
			if (_context != null && _context instanceof Activity)
			{
				((Activity) _context).runOnUiThread(_notifyDataSetChanged);		
				((Activity) _context).runOnUiThread(_hideProgress);		
			}
		}
	};
	
	protected HashMap<String,Integer> _alphaIndexer = null;
	protected String[] _sections = null;
	protected VideoLibrary _videoLibrary;
	protected ProgressBar _progressBar;
	
	/**
	 * Each row keeps its Holder through setTag, so a reused row skips findViewById; position is
	 * rewritten on every bind.
	 */
	static protected class Holder
	{
		public int id;
		public int position;
		TextView name;
	}
	
	/**
	 * Refreshes the list and then asks the subclass to recheck its items, which may start a new
	 * retrieval.
	 */
	protected final Runnable _notifyDataSetChanged = new Runnable()
	{
		@Override public void run()
		{
			MovieContainersAdapter.this.notifyDataSetChanged();
			MovieContainersAdapter.this.updateListItems();
		}
	};
	
	protected final Runnable _showProgress = new Runnable()
	{
		@Override public void run() { MovieContainersAdapter.this.showProgress(); }
	};
	
	protected final Runnable _hideProgress = new Runnable()
	{
		@Override public void run() { MovieContainersAdapter.this.hideProgress(); }
	};
	
	protected Navigator _navigator;
	
	protected OnMovieContainerSelectedListener _listener;
	
	public interface OnMovieContainerSelectedListener
	{
		/**
		 * Called when the lookup map has been built and the sections are ready to display.
		 * 
		 * @param sections The list of first letters of the display names of this list.
		 */
		public void onLookupMapReady(String[] sections);
	}
	
	@Inject
	public MovieContainersAdapter(Context context, Room room, OnMovieContainerSelectedListener optionalListener)
	{
		_context = context;
		
		_listener = optionalListener;
		_layoutInflater = LayoutInflater.from(context);
		_room = room;
		// With no room, the library stays null, and the listener add and remove calls below do
		// nothing.
		if (_room != null)
			_videoLibrary = _room.getVideoLibrary();
	}
	
	public void setProgressBar(ProgressBar progressBar)
	{
		_progressBar = progressBar;
	}
	
	public void setNavigator(Navigator navigator)
	{
		_navigator = navigator;
	}
	
	public void addMediaUpdateListeners()
	{
		if (_videoLibrary != null)
			_videoLibrary.addOnAllMoviesUpdatedListener(_mediaUpdateListener);
	}
	
	public void removeMediaUpdateListeners()
	{
		if (_videoLibrary != null)
			_videoLibrary.removeOnAllMoviesUpdatedListener(_mediaUpdateListener);
	}
	
	@Override
	protected void bindSectionHeader(View convertView, int position, boolean displaySectionHeader)
	{
		String[] sections = getSections();
		// Headers appear only when sections exist. The same R.id.header view is both the
		// visibility target and the text.
		if (displaySectionHeader && (sections != null) && (sections.length > 0))
		{
			// Section header shows here.
			View viewHeader = convertView.findViewById(R.id.header);
			if (viewHeader != null)
				viewHeader.setVisibility(View.VISIBLE);
			
			TextView textName = (TextView) convertView.findViewById(R.id.header);
			
			int section = getSectionForPosition(position);
			String displayName = sections[section];
			if (textName != null)
				textName.setText(displayName);
		}
		else
		{
			// convertView may be reused, so we must make
			// sure the section header is not displayed
			View viewHeader = convertView.findViewById(R.id.header);
			if (viewHeader != null)
				viewHeader.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void configurePinnedHeader(View header, int position, int alpha)
	{
		TextView pinnedTextName = null;
		
		try
		{
			pinnedTextName = (TextView) header.findViewById(R.id.header);
			String[] sections = getSections();
			
			if ((sections != null) && (sections.length > 0))
			{
				int section = getSectionForPosition(position);
				String textName = sections[section];
				pinnedTextName.setText(textName);
			}
			else
				pinnedTextName.setText("");
			
			// Moves the 0–255 alpha into the top byte of an ARGB color. For example, alpha 128
			// gives 0x80000000, and the OR with 0xFFFFFF makes half-transparent white text.
			int alphaHex = (alpha << 24);
			pinnedTextName.setBackgroundColor(alphaHex | _context.getResources().getColor(R.color.law_header_color));
			pinnedTextName.setTextColor(alphaHex | 0xFFFFFF);
		}
		catch (Exception ex)
		{
			Ln.e(TAG, ex);
			pinnedTextName.setText("");
		}
		
	}
	
	@Override
	public View getAmazingView(int position, View convertView, ViewGroup parent)
	{
		View row = convertView;
		Holder holder = null;
		// The layout is picked only when a row is first inflated, so a recycled row keeps the
		// header or no-header layout it was created with.
		if (row == null)
		{
			String[] sections = getSections();
			if ((sections != null) && (sections.length > 0))
				row = _layoutInflater.inflate(R.layout.item_actor, null);
			else
				row = _layoutInflater.inflate(R.layout.item_actor_no_header, null);
			
			holder = new Holder();
			holder.name = (TextView) row.findViewById(R.id.name);
			row.setTag(holder);
		}
		else
		{
			holder = (Holder) row.getTag();
		}
		
		holder.position = position;
		
		MoviesCollection movies = (MoviesCollection) getItem(position);
		
		String text = "";
		if (movies != null)
		{
			String name = movies.getName();
			if (name != null)
			{
				text = name;
				// The library's placeholder name is replaced by the localized string for display.
				if (text.equals("(Empty)"))
					text = _context.getString(R.string.law_movie_empty);
			}
			holder.name.setText(text);
		}
		else
			holder.name.setText("");
		
		return row;
	}
	
	@Override
	public long getItemId(int position) { return position; }
	
	@Override
	public String[] getSections()
	{
		return _sections;
	}
	
	public abstract void updateListItems();
	
	@Override
	protected void onNextPageRequested(int page)
	{
		
	}
	
	public OnMovieContainerSelectedListener getSelectedListener() { return _listener; }
	
	public void setSelectedListener(OnMovieContainerSelectedListener listener) { _listener = listener; }
	
	public void showProgress()
	{
		if (_progressBar != null)
		{
			_progressBar.setVisibility(View.VISIBLE);
		}
	}
	
	public void hideProgress()
	{
		if (_progressBar != null)
		{
			// INVISIBLE rather than GONE keeps the bar's space in the layout.
			_progressBar.setVisibility(View.INVISIBLE);
		}
	}
}
