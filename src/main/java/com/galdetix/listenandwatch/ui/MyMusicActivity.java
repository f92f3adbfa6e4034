/*
 * Builds a tabbed music browser for the current room, with tabs for playlists, artists, albums and
 * genres, each hosted by an activity group. On creation it sets the audio library's media type to
 * "ALBUM_MP3" and increments its display count. Teardown reverses the count and queues a
 * background flush that runs after 2.5 s if the library is no longer displayed. A static helper
 * builds a two-item list dialog offering play now or add to queue. When the director connects
 * without an audio library, the user is sent home. The screen finishes once the room's device
 * lists are ready.
 */
package com.galdetix.listenandwatch.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.galdetix.android.ui.dialog.C4Dialog;
import com.galdetix.android.ui.recycler.RvAdapter;
import com.galdetix.commonui.activity.NavigationTabActivity;
import com.galdetix.commonui.activity.SubTabActivity;
import com.galdetix.commonui.activity.TabActivityGroup;
import com.galdetix.director.audio.AudioLibrary;
import com.galdetix.director.data.Room;
import com.galdetix.listenandwatch.R;
import com.galdetix.util.Ln;

import java.util.ArrayList;
import java.util.List;

public class MyMusicActivity extends NavigationTabActivity {
	
    public static final int PLAY_OPTIONS_DIALOG = 77;
    /**
     * The string resources serve both as the dialog item labels and as the keys used to identify
     * the tapped item. PLAY_NOW and ADD_TO_QUEUE are the 'which' values sent to the caller's
     * listener.
     */
    public static final int PLAY_ID = R.string.law_play_dialog_play_now;
    public static final int PLAY_NOW = 0;
    public static final int ADD_ID = R.string.law_play_dialog_add_to_queue;
    public static final int ADD_TO_QUEUE = 1;
    
    private static final String TAG = "MyMusicActivity";

    /**
     * Static, so it holds the most recently created dialog. The item callbacks read this field
     * rather than a local, so they pass and dismiss the latest dialog built by any caller.
     */
    static C4Dialog dialog;

    /**
     * Waits 2.5 s, then delegates to flush(), which reads the room again and skips the flush while
     * the library is still displayed. An interrupt is only logged.
     */
    private final Runnable _flushLibraryRunnable = new Runnable() {
        @Override
        public void run() {
            try{ Thread.sleep(2500); }
            catch (InterruptedException e) { Ln.e(TAG, Ln.getStackTraceString(e)); }
            flush();
        }
    };
	
    /**
     * Items are matched by text, and "add" is tested first. For example, tapping the add-to-queue
     * label calls listener.onClick(dialog, 1) and then dismisses. A tapped item equal to neither
     * string does nothing. Unlike the movie dialog, the listener is called before the dismiss.
     */
    public static C4Dialog createPlayOptionsDialog(final Activity context, final DialogInterface.OnClickListener listener, String mediaName) {
    	
    	List<String> list=new ArrayList<>();
    	
    	String play=context.getResources().getString(PLAY_ID);
    	String add=context.getResources().getString(ADD_ID);
    	
    	list.add(play);
    	list.add(add);
    	
    	C4Dialog.C4DialogBuilder builder;
    	
		builder = new C4Dialog.C4DialogBuilder(context, list, new RvAdapter.OnItemClickListener<String>() {
			@Override
			public void onItemClicked(View view, String el) {
				
				if(el.equals(add)){
					listener.onClick(dialog, ADD_TO_QUEUE);
					dialog.dismiss();
				}
				else
					if(el.equals(play)){
						listener.onClick(dialog, PLAY_NOW);
						dialog.dismiss();
					}
			}
		});
		
		builder.setCancellable(true);
		
		// Stored in the static field before it is returned, so the callbacks see this instance
		// until another dialog is created.
		dialog = (C4Dialog) builder.create();
    	
        return dialog;
    }

    /**
     * Portrait uses the horizontal indicator layout, and other orientations use the vertical one.
     * The icon is skipped when the layout has no icon view.
     */
    protected View createIndicatorView(TabHost tabHost, CharSequence label, Drawable icon) {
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

    /**
     * The order of the addTab calls fixes the tab indices 0 to 3, which the saved "activeTab"
     * value refers to.
     */
    protected void createTabs() {
        final Resources res = getResources();

        Intent intent = new Intent(this, PlaylistsActivityGroup.class);
        _tabHost.addTab(_tabHost.newTabSpec("playlists").
                setIndicator(createIndicatorView(_tabHost, res.getString(R.string.dir_playlists),
                        res.getDrawable(R.drawable.playlists_tabicon))).setContent(intent));

        intent = new Intent(this, ArtistsActivityGroup.class);
        _tabHost.addTab(_tabHost.newTabSpec("artists").
                setIndicator(createIndicatorView(_tabHost, res.getString(R.string.dir_artists),
                        res.getDrawable(R.drawable.artists_tabicon))).setContent(intent));

        intent = new Intent(this, AlbumsActivityGroup.class);
        _tabHost.addTab(_tabHost.newTabSpec("albums").
    			setIndicator(createIndicatorView(_tabHost, res.getString(R.string.dir_albums),
    					res.getDrawable(R.drawable.albums_tabicon))).setContent(intent));

        intent = new Intent(this, GenresActivityGroup.class);
        _tabHost.addTab(_tabHost.newTabSpec("genres").
                setIndicator(createIndicatorView(_tabHost, res.getString(R.string.dir_genres),
                        res.getDrawable(R.drawable.genres_tabicon))).setContent(intent));
    }
	
	
	
    /**
     * Flushes only when a library exists and no screen reports it as displayed.
     */
    protected void flush() {
        final AudioLibrary lib = getAudioLibrary();
        if(lib != null && lib.isDisplayed() == false)
            lib.flush();
    }
    
    /**
     * Returns null when there is no current room, so every caller null-checks the result.
     */
    protected AudioLibrary getAudioLibrary() {
        if (_navigator.getCurrentRoom() != null)
            return _navigator.getCurrentRoom().getAudioLibrary();
        return null;
    }
    
    @Override
    protected View getInnerContentView() {
        return _layoutInflater.inflate(R.layout.mymusic_activity, null);        
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The media type is set and the display count raised before the tabs are created.
        final AudioLibrary lib = getAudioLibrary();
        if(lib != null){
            lib.setCurrentMediaType("ALBUM_MP3");
        	lib.incrementIsDisplayed();
        }
        createTabs();
        _tabHost.setOnTabChangedListener(this);
        // Restores the tab from the saved state; with no saved state the playlists tab (index 0)
        // is shown.
        int currentTab = 0;
        if (savedInstanceState != null)
            currentTab = savedInstanceState.getInt("activeTab");
        _tabHost.setCurrentTab(currentTab);
        _tabHost.setup();

    	if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
			_tabWidget.setOrientation(LinearLayout.VERTICAL);
		}

    }

    @Override
    public void onDestroy() {
        // Resets the media type and decrements the count before super.onDestroy. The flush is
        // queued even without a room, and in that case flush() does nothing.
        final AudioLibrary lib = getAudioLibrary();
        if(lib != null){
            lib.setCurrentMediaType("ALBUM_MP3");
        	lib.decrementIsDisplayed();
        }
        _director.executeInBackground(_flushLibraryRunnable);
        super.onDestroy();
    }
	
    @Override
    protected void onDirectorConnected() {
    	// Without an audio library the user is sent home, but the current tab is still told about
    	// the connection below.
    	if(getAudioLibrary() == null){
    		onNavHomeClicked(null);
    	}
        TabActivityGroup currentTab = getCurrentTabActivityGroup();
        if (currentTab != null) {
            currentTab.onDirectorConnected();
        }
    }

    @Override
    public void onLowMemory() {
        Ln.w(TAG, "*** My Music Activity is Low on Memory.");
        super.onLowMemory();
    }

    @Override
    protected void onRoomDeviceListsReady(Room room)
    {
    	super.onRoomDeviceListsReady(room);
    	// Base handling runs first, then this screen closes itself.
    	finish();
    }

    /**
     * Shows the title of the current tab's top activity in place of the
     * room name, except when that activity is the home page.
     */
    @Override
    protected void updateRoomControls() {
        super.updateRoomControls();
        final View v = _tabHost.getCurrentView();
        // When a tab's content is an activity group, that group is the context of the tab's
        // current view. The home page title leaves the room name unchanged.
        Context ctx = v.getContext();
        if (ctx != null && ctx instanceof TabActivityGroup) {
            Activity activity = ((TabActivityGroup)ctx).getTopActivity();
            if (activity != null) {
                CharSequence title = activity.getTitle();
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
