/*
 * Lists the actors in the current room's video library with alphabetic section headers and fast
 * scroll, and opens an actor's movies when one is tapped. Data loading and section building live
 * in the adapter. Once sections exist, the adapter calls onLookupMapReady so the activity can
 * refresh its pinned header and fast scroller.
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
import com.galdetix.director.video.MovieActor;
import com.galdetix.director.video.VideoLibrary;
import com.galdetix.listenandwatch.R;
import com.galdetix.util.Ln;
import com.google.inject.Inject;

public class MovieActorsActivity extends SubTabActivity implements AdapterView.OnItemClickListener,
																MovieContainersAdapter.OnMovieContainerSelectedListener
{
	private static final String				TAG	= "MovieActorsActivity";

	@Inject
	private Navigator						_navigator;
	private AmazingListView					_listView;
	private MovieActorsAdapter	_listAdapter;
	private ProgressBar						_progressBar;
	/**
	 * Flips on each onLookupMapReady call to pick between the two list widths.
	 */
	private boolean							listViewToggleFlag = false;

	protected VideoLibrary					_videoLibrary;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.artists_list_activity);

		_listView = (AmazingListView) findViewById(R.id.list_view);

		_progressBar = (ProgressBar) findViewById(R.id.progressBar);

		// Without a room there is no library to list, so the activity leaves before creating the
		// adapter.
		if (_navigator.getCurrentRoom() == null)
		{
			onGoHome();
			return;
		}

		_videoLibrary = _navigator.getCurrentRoom().getVideoLibrary();
		// The activity is passed as the adapter's listener so that onLookupMapReady reaches it;
		// the media update listeners added here are removed in onDestroy.
		_listAdapter = new MovieActorsAdapter(this, _navigator.getCurrentRoom(), this);
		_listAdapter.setNavigator(_navigator);
		_listAdapter.setProgressBar(_progressBar);
		_listAdapter.addMediaUpdateListeners();
		_listView.setAdapter(_listAdapter);
		_listView.setOnItemClickListener(this);
		_listView.setFastScrollEnabled(true);
		_listAdapter.updateListItems();

		if (_videoLibrary.isRetrievingActors() || _videoLibrary.isActorsDirty())
		{
			_progressBar.setVisibility(View.VISIBLE);
		}
		else
		{
        	_progressBar.setVisibility(View.INVISIBLE);
		}

        // Sections may not exist yet while actors are still loading; the pinned header is attached
        // only once there is at least one section.
        String[] sections = _listAdapter.getSections();
        if (sections == null || sections.length == 0)
        {
			_listView.setPinnedHeaderView(null);
        }
        else
		{
        	_listView.setPinnedHeaderView(LayoutInflater.from(this).inflate(R.layout.item_header, _listView, false));
		}
	}

	@Override
	protected void onDestroy()
	{
		// The adapter is null when onCreate left early for lack of a room.
		if (_listAdapter != null)
		{
			_listAdapter.removeMediaUpdateListeners();
		}
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		MovieActor actor = (MovieActor) _listAdapter.getItem(position);

		Intent intent;
		// Tablets get a grid of the actor's movies and phones a list; both receive the actor id
		// under the ArtistId extra.
		if (UiUtils.isTablet(this))
		{
			intent = new Intent(this, MoviesGridActivity.class);
			intent.putExtra("ArtistId", actor.getId());
		}
		else
		{
			intent = new Intent(this, MoviesActivity.class);
			intent.putExtra("ArtistId", actor.getId());
		}

		// Inside a tab group the screen is pushed as a sub tab whose tag embeds the actor id, e.g.
		// actor movies42 for id 42.
		if (_tabActivityGroup != null)
			_tabActivityGroup.startSubTabActivity(intent, "actor movies" + actor.getId());
		else
			startActivity(intent);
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
		// Turning fast scroll off and on again rebuilds the fast scroller so it reads the
		// adapter's new sections.
		_listView.setFastScrollEnabled(false);
		_listView.setFastScrollEnabled(true);

		// alternate the list width between fill-parent and one pixel less so
		// that a new layout pass happens and the pinned header is redrawn.
		int newWidth;
		if (listViewToggleFlag)
		{
			newWidth = FrameLayout.LayoutParams.FILL_PARENT;
		}
		else
		{
			// For example, a 720 pixel wide list becomes 719 on one call and fill-parent on the
			// next.
			newWidth = _listView.getWidth() - 1;
		}
		FrameLayout.LayoutParams newParams = new FrameLayout.LayoutParams(newWidth, FrameLayout.LayoutParams.WRAP_CONTENT);
		_listView.setLayoutParams(newParams);
		listViewToggleFlag = !listViewToggleFlag;
	}

	@Override
	public void onLowMemory()
	{
		Ln.w(TAG, "*** Movie Actors Activity is Low on Memory.");
		super.onLowMemory();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// update all the items. just in case anything has changed while we were
		// away.
		_listAdapter.updateListItems();
	}
}
