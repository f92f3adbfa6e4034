/*
 * Lists the directors in the current room's video library, with alphabetical pinned headers and
 * fast scroll. onCreate wires a MovieDirectorsAdapter to the list and registers the activity as
 * the adapter's listener, so onLookupMapReady runs whenever new sections are built. Tapping a
 * director opens that director's movies, inside the hosting tab group when there is one. onDestroy
 * detaches the adapter's media listener.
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
import com.galdetix.director.video.MovieDirector;
import com.galdetix.director.video.VideoLibrary;
import com.galdetix.listenandwatch.R;
import com.galdetix.util.Ln;
import com.google.inject.Inject;

public class MovieDirectorsActivity extends SubTabActivity implements AdapterView.OnItemClickListener, MovieContainersAdapter.OnMovieContainerSelectedListener
{
	private static final String TAG            = "MovieDirectorsActivity";
	private ProgressBar _progressBar;
	private AmazingListView _listView;
	private MovieDirectorsAdapter _listAdapter;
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
		
		// Without a current room, the screen goes home and returns before any adapter exists,
		// which is why onDestroy checks for null.
		if (_navigator.getCurrentRoom() == null) {
			onGoHome();
			return;
		}
		
		_videoLibrary = _navigator.getCurrentRoom().getVideoLibrary();
		_listAdapter = new MovieDirectorsAdapter(this, _navigator.getCurrentRoom(), this);
		// The navigator and progress bar are set before the listener is added and items are
		// requested, since update callbacks show and hide the bar.
		_listAdapter.setNavigator(_navigator);
		_listAdapter.setProgressBar(_progressBar);
		_listAdapter.addMediaUpdateListeners();
		_listView.setAdapter(_listAdapter);
		_listView.setOnItemClickListener(this);
		_listView.setFastScrollEnabled(true);
		_listAdapter.updateListItems();
		
		// The bar is shown while directors are being fetched or are marked for refetching, and
		// hidden otherwise.
		if (_videoLibrary.isRetrievingDirectors() || _videoLibrary.isDirectorsDirty()) _progressBar.setVisibility(View.VISIBLE);
		else _progressBar.setVisibility(View.INVISIBLE);
        
		// Sections exist at this point only if updateListItems found clean data and built them at
		// once; otherwise onLookupMapReady adds the header later.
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
		MovieDirector movieDirector = (MovieDirector) _listAdapter.getItem(position);
		
		Intent moviesIntent;
		// Tablets open the grid screen and phones the list screen; both receive the director's id
		// as the DirectorId extra.
		if (UiUtils.isTablet(this)){
			moviesIntent = new Intent(this, MoviesGridActivity.class);
			moviesIntent.putExtra("DirectorId", movieDirector.getId());
		} else {
			moviesIntent = new Intent(this, MoviesActivity.class);
			moviesIntent.putExtra("DirectorId", movieDirector.getId());
		}
		
		
		// The sub-tab tag includes the director id, so each director's movie list gets its own
		// entry in the group.
		if (_tabActivityGroup != null)
			_tabActivityGroup.startSubTabActivity(moviesIntent, "director movies " + movieDirector.getId());
		else
			startActivity(moviesIntent);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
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
		// Turning fast scroll off and on again makes the scroller pick up the new sections.
		_listView.setFastScrollEnabled(false);
        _listView.setFastScrollEnabled(true);
        
        // Alternate the layout params to force a layout update
        int newWidth = listViewToggleFlag ? FrameLayout.LayoutParams.MATCH_PARENT : _listView.getWidth() - 1;
        // For example, with a list 720 px wide, the first call sets width 719 and the next sets
        // MATCH_PARENT, so the params differ on every call.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(newWidth, FrameLayout.LayoutParams.WRAP_CONTENT);
        
        _listView.setLayoutParams(params);
        listViewToggleFlag = !listViewToggleFlag;
	}
	
	@Override
	public void onLowMemory() {
		Ln.w(TAG, "*** Movie Directors Activity is Low on Memory.");
		super.onLowMemory();
	}
}
