/*
 * Builds a tabbed movie browser for the current room, with five tabs for movies, genres, actors,
 * directors and ratings, each hosted by its own activity group. Creating the screen increments the
 * room's video library display count, and destroying it decrements the count. Destroying it also
 * queues a background task that, after a short delay, flushes the library if no screen still
 * displays it. Static helpers build the play dialog that other screens show. The room label shows
 * the title of the top activity in the current tab.
 */
package com.galdetix.listenandwatch.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.galdetix.commonui.activity.NavigationTabActivity;
import com.galdetix.commonui.activity.SubTabActivity;
import com.galdetix.commonui.activity.TabActivityGroup;
import com.galdetix.director.video.VideoLibrary;
import com.galdetix.listenandwatch.R;
import com.galdetix.util.Ln;

public class MyMoviesActivity extends NavigationTabActivity {

    /**
     * Id of the managed play dialog. Both the dismiss listener and the play button remove it under
     * this id, so the next request builds it again with a new title and listener.
     */
    public static final int PLAY_OPTIONS_DIALOG = 799;
    /**
     * Value passed as the 'which' argument to the caller's listener when the play button is
     * tapped.
     */
    public static final int PLAY_VIDEO = 0;
    
	private static final String TAG = "MyMoviesActivity";
	
    /**
     * Runs on the director's background executor. The 500 ms sleep leaves time for another screen
     * to increment the display count before the check. An interrupt is logged, and the check still
     * runs.
     */
    private final Runnable _flushLibraryRunnable = new Runnable() {
        @Override
		public void run() {
            try{ Thread.sleep(500); }
            catch (InterruptedException e) { Ln.e(TAG, e); }
            // The room is read again when the task runs, so the flush applies to whatever room is
            // current after the delay.
            final VideoLibrary lib = _navigator.getCurrentRoom().getVideoLibrary();
            if(lib != null && lib.isDisplayed() == false)
                lib.flush();
        }
    };
	
	
	
    /**
     * Portrait uses the horizontal indicator layout, and every other orientation uses the vertical
     * variant. It is inflated unattached so that TabHost adds it. If the layout has no icon view,
     * the drawable is ignored.
     */
    private View createIndicatorView(TabHost tabHost, CharSequence label, Drawable icon) {
        final LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);

        int layoutId = R.layout.com_tab_indicator_no_image;
        final Configuration config = getResources().getConfiguration();
        if (config.orientation != Configuration.ORIENTATION_PORTRAIT)
            layoutId = R.layout.com_tab_indicator_no_image_vertical;

        final View tabIndicator = inflater.inflate(layoutId, tabHost.getTabWidget(), false);
        ((TextView)tabIndicator.findViewById(R.id.title)).setText(label);
        ImageView imageView = (ImageView)tabIndicator.findViewById(R.id.icon);
        if (imageView != null)
            imageView.setImageDrawable(icon);
        return tabIndicator;
    }

    @Override
    protected View getInnerContentView() {
        // Uses the same inner layout as the music screen.
        return _layoutInflater.inflate(R.layout.mymusic_activity, null);        
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Resources res = getResources();

        // The order of the addTab calls fixes the tab indices 0 to 4, which the saved "activeTab"
        // value refers to.
        Intent intent = new Intent(this, MoviesActivityGroup.class);
        _tabHost.addTab(_tabHost.newTabSpec("movies").
                setIndicator(createIndicatorView(_tabHost, res.getString(R.string.dir_movies),
                        res.getDrawable(R.drawable.movies_tabicon))).setContent(intent));

        intent = new Intent(this, MovieGenresActivityGroup.class);
        _tabHost.addTab(_tabHost.newTabSpec("genres").
                setIndicator(createIndicatorView(_tabHost, res.getString(R.string.dir_genres),
                        res.getDrawable(R.drawable.movie_genres_tabicon))).setContent(intent));

        intent = new Intent(this, MovieActorsActivityGroup.class);
        _tabHost.addTab(_tabHost.newTabSpec("actors").
                setIndicator(createIndicatorView(_tabHost, res.getString(R.string.dir_actors),
                        res.getDrawable(R.drawable.movie_actors_tabicon))).setContent(intent));

        intent = new Intent(this, MovieDirectorsActivityGroup.class);
        _tabHost.addTab(_tabHost.newTabSpec("directors").
                setIndicator(createIndicatorView(_tabHost, res.getString(R.string.dir_directors),
                        res.getDrawable(R.drawable.movie_directors_tabicon))).setContent(intent));

        intent = new Intent(this, MovieRatingsActivityGroup.class);
        _tabHost.addTab(_tabHost.newTabSpec("ratings").
                setIndicator(createIndicatorView(_tabHost, res.getString(R.string.dir_ratings),
                        res.getDrawable(R.drawable.movie_ratings_tabicon))).setContent(intent));

        _tabHost.setOnTabChangedListener(this);
        // Restores the tab from the saved state; with no saved state the movies tab (index 0) is
        // shown.
        int currentTab = 0;
        if (savedInstanceState != null)
            currentTab = savedInstanceState.getInt("activeTab");
        _tabHost.setCurrentTab(currentTab);
        _tabHost.setup();

        // Outside portrait the tab strip is stacked vertically to match the vertical indicator
        // layout.
        if (res.getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
            _tabWidget.setOrientation(LinearLayout.VERTICAL);
        }

        // Tolerates a missing room. The increment is paired with the decrement in onDestroy so the
        // library's display count stays balanced.
        final VideoLibrary lib = _navigator.getCurrentRoom() != null
                ? _navigator.getCurrentRoom().getVideoLibrary() : null;
        if(lib != null){
            lib.incrementIsDisplayed();
        }
    }
	
	
    
    /**
     * The dialog closes on an outside touch. Closing it in any way removes the managed dialog, so
     * a cached instance with an old movie name is never shown again.
     */
    public static Dialog createPlayOptionsDialog(final Activity context, final DialogInterface.OnClickListener listener, String movieName) {
        Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.play_movie_dialog);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
            public void onDismiss(DialogInterface dialog) {
				context.removeDialog(PLAY_OPTIONS_DIALOG);
			}
        });
        preparePlayOptionsDialog(context, listener, dialog, movieName);
        return dialog;
    }
    
    /**
     * Public so an already built dialog can have its title and play action bound again. The layout
     * must contain a button with id play.
     */
    public static void preparePlayOptionsDialog(final Activity context, final DialogInterface.OnClickListener listener, final Dialog dialog, String movieName) {
        Button playVideo = (Button)dialog.findViewById(R.id.play);
        dialog.setTitle(movieName);
        playVideo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Dismisses the dialog before notifying the listener, so the listener's work runs
                // after the dialog is gone.
                dialog.dismiss();
                listener.onClick(dialog, PLAY_VIDEO);
                context.removeDialog(PLAY_OPTIONS_DIALOG);
            }
        });
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // With no current room, neither the decrement nor the delayed flush happens.
        if (_navigator.getCurrentRoom() != null) {
	        final VideoLibrary lib = _navigator.getCurrentRoom().getVideoLibrary();
	        if(lib != null)
	        	lib.decrementIsDisplayed();
	        // The flush runs on the background executor so its sleep does not block the UI thread.
	        _director.executeInBackground(_flushLibraryRunnable);
        }
    }

    @Override
    public void onLowMemory() {
        Ln.w(TAG, "*** My Movies Activity is Low on Memory.");
        super.onLowMemory();
    }

    /**
     * Shows the title of the current tab's top activity in place of the
     * room name, except when that activity is the home page.
     */
    @Override
    protected void updateRoomControls() {
        super.updateRoomControls();
        // When a tab's content is an activity group, that group is the context of the tab's
        // current view.
        final View v = _tabHost.getCurrentView();
        Context ctx = v.getContext();
        if (ctx != null && ctx instanceof TabActivityGroup) {
            Activity activity = ((TabActivityGroup)ctx).getTopActivity();
            if (activity != null) {
                CharSequence title = activity.getTitle();
                // For the home page title, the room name set by the superclass stays in place.
                if (title != null && !title.equals(SubTabActivity.MY_HOME_ACTIVITY_TITLE))
                    _roomText.setText(title);
            }
        }
    }

    @Override
    protected boolean getShowBackgroundImage() {
        // Turns off the background image supplied by the base screen.
        return false;
    }

}
