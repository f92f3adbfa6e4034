/*
 * Lists the genres in the current room's video library. onCreate builds a MovieGenresAdapter with
 * the activity as its listener, so rebuilt sections arrive through onLookupMapReady, which
 * refreshes the pinned header and the fast scroller. Selecting a genre opens its movies in the
 * hosting tab group, or as a new activity when there is no group. onDestroy detaches the adapter's
 * media listener.
 */
package com.galdetix.listenandwatch.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.galdetix.commonui.activity.SubTabActivity;
import com.galdetix.commonui.navigator.Navigator;
import com.galdetix.commonui.util.UiUtils;
import com.galdetix.director.video.MovieGenre;
import com.galdetix.director.video.VideoLibrary;
import com.galdetix.listenandwatch.R;
import com.galdetix.util.Ln;
import com.google.inject.Inject;

public class MovieGenresActivity extends SubTabActivity implements AdapterView.OnItemClickListener, MovieContainersAdapter.OnMovieContainerSelectedListener
{
	private static final String TAG            = "MovieGenresActivity";
	private ProgressBar _progressBar;
	private AmazingListView _listView;
	private MovieGenresAdapter _listAdapter;
	@Inject private Navigator _navigator;
	private boolean listViewToggleFlag = false;
	protected VideoLibrary _videoLibrary;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.artists_list_activity);
		_listView = (AmazingListView) findViewById(R.id.list_view);
		_progressBar = (ProgressBar) findViewById(R.id.progressBar);
		
		// With no current room, the screen goes home and returns before creating the adapter,
		// leaving _listAdapter null for onDestroy's check.
		if (_navigator.getCurrentRoom() == null) {
			onGoHome();
			return;
		}
		
		_videoLibrary = _navigator.getCurrentRoom().getVideoLibrary();
		
		_listAdapter = new MovieGenresAdapter(this, _navigator.getCurrentRoom(), this); 
		// The progress bar and navigator are handed over before the adapter starts listening and
		// loading, because its callbacks use the bar.
		_listAdapter.setNavigator(_navigator);
		_listAdapter.setProgressBar(_progressBar);
		_listAdapter.addMediaUpdateListeners();
		_listView.setAdapter(_listAdapter);
		_listView.setOnItemClickListener(this);
		_listView.setFastScrollEnabled(true);
		_listAdapter.updateListItems();
		
		// The bar stays visible while genres are being fetched or are marked dirty.
		if (! (_videoLibrary.isRetrievingGenres() || _videoLibrary.isGenresDirty())) _progressBar.setVisibility(View.INVISIBLE);
		else _progressBar.setVisibility(View.VISIBLE);
        
		// Only display the pinned header if we have sections
		String[] sections = _listAdapter.getSections();
		if (sections == null || sections.length == 0)
	        _listView.setPinnedHeaderView(null);
	    else
	        _listView.setPinnedHeaderView(LayoutInflater.from(this).inflate(R.layout.item_header, _listView, false));
	}
	
	@Override
	protected void onDestroy()
	{
		if(_listAdapter != null)
			_listAdapter.removeMediaUpdateListeners();
		super.onDestroy();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id)
	{
		MovieGenre genre = (MovieGenre) _listAdapter.getItem(position);

		Intent moviesIntent;
		// Tablets get the grid screen and phones the list screen; both receive the genre id as the
		// GenreId extra.
		if (UiUtils.isTablet(this)){
			moviesIntent = new Intent(this, MoviesGridActivity.class);
			moviesIntent.putExtra("GenreId", genre.getId());
		} else {
			moviesIntent = new Intent(this, MoviesActivity.class);
			moviesIntent.putExtra("GenreId", genre.getId());
		}
		
		
		// The tag carries the genre id, so each genre's movie screen is tracked separately within
		// the group.
		if (_tabActivityGroup != null)
			_tabActivityGroup.startSubTabActivity(moviesIntent, "genre albums" + genre.getId());
		else
			startActivity(moviesIntent);
	}
		
	@Override
	protected void onResume() {
		super.onResume();
		// Rechecks on each resume, so genres marked dirty while the screen was away are fetched
		// again.
		_listAdapter.updateListItems();
	}
	
	@Override
	public void onLookupMapReady(String[] sections)
	{
		if (sections == null || sections.length == 0)
		{
		    _listView.setPinnedHeaderView(null);
		}
		else
		{
		    _listView.setPinnedHeaderView(LayoutInflater.from(this).inflate(R.layout.item_header, _listView, false));
		}
		// Cycling fast scroll off and then on makes the scroller read the new sections.
		_listView.setFastScrollEnabled(false);
        _listView.setFastScrollEnabled(true);
        
        // Alternate the layout params to force a layout update
        int newWidth = listViewToggleFlag ? FrameLayout.LayoutParams.MATCH_PARENT : _listView.getWidth() - 1;
        // For example, a list 1080 px wide first gets width 1079 and then MATCH_PARENT on the next
        // call, so each call changes the params.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(newWidth, FrameLayout.LayoutParams.WRAP_CONTENT);
        
        _listView.setLayoutParams(params);
        listViewToggleFlag = !listViewToggleFlag;
	}
	
	@Override
	public void onLowMemory() {
		Ln.w(TAG, "*** Movie Genres Activity is Low on Memory.");
		super.onLowMemory();
	}
}
