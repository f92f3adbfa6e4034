/*
 * Drives a screen that browses and controls an iPod device in the current room. onCreate finds the
 * room and the device from the passed ids and returns to the home screen when either is missing.
 * Otherwise it registers for device events and binds a results adapter to the list. The device
 * reports changes through a listener whose callbacks post their UI work with runOnUiThread,
 * refreshing the now-playing info, the list and the alphabet strip. Row taps, back presses and
 * strip touches send requests to the device, and two fields, _scrollToTopOnNewList and
 * _currentSectionLetter, carry where to scroll until the next results arrive.
 */
package com.galdetix.listenandwatch.ui;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galdetix.commonui.activity.DeviceActivity;
import com.galdetix.director.Control4;
import com.galdetix.director.data.Project;
import com.galdetix.director.data.Result;
import com.galdetix.director.data.Room;
import com.galdetix.director.device.iPod;
import com.galdetix.listenandwatch.R;

import java.lang.reflect.Method;

public class iPodActivity extends DeviceActivity implements AdapterView.OnItemClickListener
{
    @SuppressWarnings("unused") private static final String TAG = "iPodActivity";
    
    //elements
    private iPod _iPod;
        
    private ImageButton _shuffleButton;
    private ImageButton _repeatButton;
    private ImageButton _coverArtButton;
    private ImageView _ipodSkipBack, _ipodSkipForward, _ipodPlayPause, _ipodScanBack, _ipodScanForward;
    private ImageButton _listenButton;
    private TextView _albumTitle, _artistTitle, _songTitle, _nextInfo, _timeElapsed, _timeRemaining, _iPodName;
    private TextView _title;
    private iPodResultsAdapter _listAdapter;
    private ListView _listView;
    
    /**
     * Vertical alphabet strip; showSectionHeader splits its height into 27 equal touch sections.
     */
    private LinearLayout _sectionListView;
    private TextView _sectionNumTop;
    private TextView _sectionNumBottom;
    private TextView _currentSectionHeader;
    private ProgressBar _progressBar;
    /**
     * Section index from the last strip touch, in the range 0 to 26 for touches inside the strip.
     */
    private int _currentSection;
    /**
     * The strip is shown only when the total result count is greater than this, so at least 8
     * results.
     */
    private static final int MIN_TOTAL_COUNT_FOR_ALPHA = 7;
    /**
     * Letter picked by the last strip touch. When it is non-null, a lookup is pending, and
     * onResultsUpdated scrolls to the index the device reports and then clears it. Back presses
     * and row taps also clear it.
     */
    private String _currentSectionLetter;
    
    
    @Override
    protected View getInnerContentView()
    {
        return _layoutInflater.inflate(R.layout.ipod_activity, null);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must run before any use of the view fields below; both early returns to home come after
        // it.
        getViewElements();

        _listAdapter = new iPodResultsAdapter(this);
        
        // If a room id was passed in, make that room the current one
        if (this._roomId != null)
        {
            Project currentProject = _navigator.getCurrentProject();
            if (currentProject != null)
            {
                Room room = currentProject.roomWithID(_roomId);
                if (room != null)
                {
                    setCurrentRoom(room);
                }
            }
        }
        
        // Read after the optional override above, so a valid passed room id wins over the
        // navigator's previous room.
        Room room = _navigator.getCurrentRoom(); 
        if (room == null)
        {
            onGoHome();
            return;
        }
        
        //assign _iPod from device id and currentRoom
        if (_deviceCategory == null)
		{
			// With no category passed, the device is looked up as a listen device.
			_deviceCategory = Control4.listenDeviceCategory;
		}

		// Looks up by category first and falls back to the room-wide lookup below when that gives
		// null. Each cast assumes the found device is an iPod.
		if (_deviceCategory.intValue() == Control4.listenDeviceCategory)
		{
			_iPod = (iPod)room.listenDeviceWithID(_deviceId);
		}
		else if (_deviceCategory.intValue() == Control4.watchDeviceCategory)
		{
			_iPod = (iPod)room.watchDeviceWithID(_deviceId);
		}
		if (_iPod == null)
		{
			_iPod = (iPod)room.deviceWithID(_deviceId);
		}

        if (_iPod == null)
        {
            onGoHome();
            return;
        }

        // Registers only once, so reopening the screen for the same device does not register
        // again.
        if (!_iPod.isRegisteredForEvents())
        {
            _iPod.registerForEvents();
        }
        if(_iPod != null)
            _iPod.addiPodListener(_iPodListener);
        // The adapter has no device yet; onResume passes it in through setiPod before the list can
        // show rows.
        _listView.setAdapter(_listAdapter);
        _listView.setOnItemClickListener(this);
        _listView.setFastScrollEnabled(true);
        setFastScrollAlwaysVisibleIfAvailable(_listView);
        // First fill of the name, title and button images from the device's cached state.
        updateiPodInfo();
    }
    
    
    
    
    private void getViewElements()
    {
        _title = (TextView)findViewById(R.id.title);
        _iPodName = (TextView)findViewById(R.id.ipod_name);
        _listView = (ListView)findViewById(R.id.list_view); 
        _sectionListView = (LinearLayout)findViewById(R.id.section_view);
        _sectionNumTop = (TextView)findViewById(R.id.num_top);
        _sectionNumBottom = (TextView)findViewById(R.id.num_bottom);
        _currentSectionHeader = (TextView)findViewById(R.id.current_section);
        _shuffleButton = (ImageButton)findViewById(R.id.shuffle);
        _repeatButton = (ImageButton)findViewById(R.id.repeat);
        _coverArtButton = (ImageButton)findViewById(R.id.cover_art_support);
        
        if(_sectionListView != null)
        {
            // Down, move and hover show the letter under the finger; release, cancel and outside
            // hide it and send the lookup.
            _sectionListView.setOnTouchListener(new View.OnTouchListener()
            {
                
                public boolean onTouch(View v, MotionEvent event)
                {
                    switch(event.getAction())
                    {
                        case MotionEvent.ACTION_DOWN:
                            showSectionHeader(event);
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_OUTSIDE:
                            hideSectionHeader(event);
                            // The lookup is sent only on release, so dragging across several
                            // letters requests just the last one.
                            retrieveSection();
                            break;
                        case MotionEvent.ACTION_MOVE:
                            showSectionHeader(event);
                            break;
                        case MotionEvent.ACTION_HOVER_MOVE:
                            showSectionHeader(event);
                            break;
                    }
                    return false;
                }
            });
        }
        _progressBar = (ProgressBar)findViewById(R.id.progressBar);
    }
    
    public void showSectionHeader(MotionEvent event)
    {
        if(_currentSectionHeader != null)
        {
            // Example: a 540 px strip gives 20 px sections. A y of 105 below the strip's top gives
            // section 5, which is "E" when numbers come first and "F" otherwise.
            int height = _sectionListView.getHeight();
            float sectionHeight = height/27f;
            float xY = event.getY();
            float listTop = _sectionListView.getTop();
            xY -= listTop;
            // Touches above the strip's top clamp to section 0.
            xY = xY < 0 ? 0f : (float)xY;
            listTop = height + listTop;
            xY = xY > listTop ? listTop : xY;
            int section = (int)(xY/sectionHeight);
            _currentSection = section;
            String letter = getSectionLetterFor(section);
            _currentSectionLetter = letter;
            _currentSectionHeader.setText(letter);
            _currentSectionHeader.setVisibility(View.VISIBLE);
        }
    }
    
    
    public void retrieveSection()
    {
        // Null when the strip has not been touched since the last results, back press or row tap,
        // so no request is sent.
        if(_currentSectionLetter != null)
        {
            _iPod.retrieveAlphaLookup(_currentSectionLetter);
        }
    }
    
    public void showProgress()
    {
        if(_progressBar != null)
            _progressBar.setVisibility(View.VISIBLE);
    }
    
    public void hideProgress()
    {
        if(_progressBar != null)
            _progressBar.setVisibility(View.INVISIBLE);
    }
    
    public void hideSectionHeader(MotionEvent event)
    {
        if(_currentSectionHeader != null)
        {
            _currentSectionHeader.setVisibility(View.INVISIBLE);
        }
    }
    
    public void updateAlphaDisplay()
    {
        if(_sectionListView != null)
        {
            // Shows the strip only when the device supports alpha lookup, has results, and reports
            // more than MIN_TOTAL_COUNT_FOR_ALPHA of them.
            if(_iPod.getSupportsAlphaLookup() && _iPod.getResults() != null && _iPod.getResults().getTotalCountAvailable() > MIN_TOTAL_COUNT_FOR_ALPHA)
            {
                _sectionListView.setVisibility(View.VISIBLE);
                _listView.setFastScrollEnabled(true);
            }
            else
            {
                _sectionListView.setVisibility(View.GONE);
                _listView.setFastScrollEnabled(true);
            }
            // Shows the number label at the same end where getSectionLetterFor places "#".
            if(_iPod.getIsNumbersFirstForAlphaLookup())
            {
                if(_sectionNumTop != null)
                    _sectionNumTop.setVisibility(View.VISIBLE);
                if(_sectionNumBottom != null)
                    _sectionNumBottom.setVisibility(View.GONE);
            }
            else
            {
                if(_sectionNumTop != null)
                    _sectionNumTop.setVisibility(View.GONE);
                if(_sectionNumBottom != null)
                    _sectionNumBottom.setVisibility(View.VISIBLE);
            }
        }
    }
    
    // Maps one of the 27 touch sections to its lookup letter; "#" comes first or last
    private String getSectionLetterFor(int section)
    {
        // Numbers first shifts every letter down one section: section 1 is "A" with numbers first
        // and "B" without, and "#" moves from section 0 to 26. Any other index gives an empty
        // string.
        switch(section)
        {
            case 0: return _iPod.getIsNumbersFirstForAlphaLookup() ? "#" : "A";
            case 1: return _iPod.getIsNumbersFirstForAlphaLookup() ? "A" : "B"; 
            case 2: return _iPod.getIsNumbersFirstForAlphaLookup() ? "B" : "C";
            case 3: return _iPod.getIsNumbersFirstForAlphaLookup() ? "C" : "D";
            case 4: return _iPod.getIsNumbersFirstForAlphaLookup() ? "D" : "E";
            case 5: return _iPod.getIsNumbersFirstForAlphaLookup() ? "E" : "F";
            case 6: return _iPod.getIsNumbersFirstForAlphaLookup() ? "F" : "G";
            case 7: return _iPod.getIsNumbersFirstForAlphaLookup() ? "G" : "H";
            case 8: return _iPod.getIsNumbersFirstForAlphaLookup() ? "H" : "I";
            case 9: return _iPod.getIsNumbersFirstForAlphaLookup() ? "I" : "J";
            case 10: return _iPod.getIsNumbersFirstForAlphaLookup() ? "J" : "K";
            case 11: return _iPod.getIsNumbersFirstForAlphaLookup() ? "K" : "L";
            case 12: return _iPod.getIsNumbersFirstForAlphaLookup() ? "L" : "M";
            case 13: return _iPod.getIsNumbersFirstForAlphaLookup() ? "M" : "N";
            case 14: return _iPod.getIsNumbersFirstForAlphaLookup() ? "N" : "O";
            case 15: return _iPod.getIsNumbersFirstForAlphaLookup() ? "O" : "P";
            case 16: return _iPod.getIsNumbersFirstForAlphaLookup() ? "P" : "Q";
            case 17: return _iPod.getIsNumbersFirstForAlphaLookup() ? "Q" : "R";
            case 18: return _iPod.getIsNumbersFirstForAlphaLookup() ? "R" : "S";
            case 19: return _iPod.getIsNumbersFirstForAlphaLookup() ? "S" : "T";
            case 20: return _iPod.getIsNumbersFirstForAlphaLookup() ? "T" : "U";
            case 21: return _iPod.getIsNumbersFirstForAlphaLookup() ? "U" : "V";
            case 22: return _iPod.getIsNumbersFirstForAlphaLookup() ? "V" : "W";
            case 23: return _iPod.getIsNumbersFirstForAlphaLookup() ? "W" : "X";
            case 24: return _iPod.getIsNumbersFirstForAlphaLookup() ? "X" : "Y";
            case 25: return _iPod.getIsNumbersFirstForAlphaLookup() ? "Y" : "Z";
            case 26: return _iPod.getIsNumbersFirstForAlphaLookup() ? "Z" : "#";
            default: return "";      
        }
    }
    
    private void updateiPodInfo()
    {
        // A null device name is shown as the offline string.
        if(_iPod.getiPodName() != null)
        {
            _iPodName.setText(_iPod.getiPodName());
        }
        else
        {
            _iPodName.setText(R.string.law_ipod_offline);
        }
        
        String resultsName = _iPod.getResultsInfo(); 
        // The title prefers the current results' info and falls back to the device name.
        String theTitle = resultsName == null ? _iPod.getName() : resultsName;
        _title.setText(theTitle);
        
        if(_coverArtButton != null)
        {
            if(_iPod.isSupportsCoverArt() && _iPod.isShowCoverArt())
            {
                _coverArtButton.setImageResource(R.drawable.btn_ipod_cover_art_on);
            }
            else
            {
                _coverArtButton.setImageResource(R.drawable.btn_ipod_cover_art_off);
            }
        }
        
        if(_shuffleButton != null)
        {
            //update buttons
            iPod.iPodShuffleState state = _iPod.getShuffleState();
            
            // A shuffle state other than these three leaves the button image as it was.
            if (state == iPod.iPodShuffleState.shuffleOff)
                _shuffleButton.setImageResource(R.drawable.btn_ipod_shuffle_off);
            else if (state == iPod.iPodShuffleState.shuffleSongs)
                _shuffleButton.setImageResource(R.drawable.btn_ipod_shuffle_song);
            else if (state == iPod.iPodShuffleState.shuffleAlbums)
                _shuffleButton.setImageResource(R.drawable.btn_ipod_shuffle_album);
        }
        if(_repeatButton != null)
        {
            iPod.iPodRepeatState state = _iPod.getRepeatState();
            
            if (state == iPod.iPodRepeatState.repeatOff)
            {
                _repeatButton.setImageResource(R.drawable.btn_ipod_repeat_off);
            }
            else if (state == iPod.iPodRepeatState.repeatOne)
            {
                _repeatButton.setImageResource(R.drawable.btn_ipod_repeat_one);
            }
            else if (state == iPod.iPodRepeatState.repeatAll)
            {
                _repeatButton.setImageResource(R.drawable.btn_ipod_repeat_all);
            }
        }
    }
    
    @Override
    public void onResume()
    {
        // onPause removes the listener, so it is added back on each resume.
        if(_iPod != null)
            _iPod.addiPodListener(_iPodListener);
        
        // Notify the adapter that the list may have changed but no update method was called
        if(_listAdapter != null && _iPod != null)
        {
            // Either asks the device for fresh items when its results are dirty, or shows the
            // cached results at once.
            _listAdapter.setiPod(_iPod);
        }
        
        if(_iPod != null)
            updateAlphaDisplay();
        
        super.onResume();
    }
    
    @Override
    public void onPause()
    {
        // Stops device callbacks while the screen is paused; the callbacks also check _isActive.
        if(_iPod != null)
            _iPod.removeiPodListener(_iPodListener);
        
        super.onPause();
    }
    
    /**
     * Built once and reused for every progress toggle, rather than creating a new Runnable per
     * event.
     */
    private final Runnable _showProgress = new Runnable()
    {
        public void run()
        {
            iPodActivity.this.showProgress();
        }
    };
    
    private final Runnable _hideProgress = new Runnable()
    {
        public void run()
        {
            iPodActivity.this.hideProgress();
        }
    };
    
    private final iPod.OniPodUpdatedListener _iPodListener = new iPod.OniPodUpdatedListener()
    {
        public void onPlayInfoUpdated(final iPod ipod)
        {
            iPodActivity.this.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    // Checked inside the posted runnable because the screen may become inactive
                    // between the post and the run.
                    if (!iPodActivity.this._isActive)
                        return;
                    
                    updateiPodInfo();
                }
            });
        }
        public void onResultsUpdated(final iPod ipod)
        {
            // Both values are taken on the calling thread before posting, and the letter is
            // cleared at once, so a later results update for the same list does not scroll again.
            final int scrollTo = _iPod.getStartingIndexOfLastList();
            final boolean scrollToCurrent = _currentSectionLetter != null;
            _currentSectionLetter = null;
            iPodActivity.this.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    if (!iPodActivity.this._isActive)
                        return;
                    updateAlphaDisplay();
                    updateListResults(ipod);
                    updateiPodInfo();
                    // Scrolling to the top wins over scrolling to a lookup index. The flag is
                    // reset so later updates, such as paging in more items, keep the scroll
                    // position.
                    if(_scrollToTopOnNewList)
                    {
                        _scrollToTopOnNewList = false;
                        _listView.requestFocusFromTouch();
                        _listView.setSelection(0);
                    }
                    else if(scrollToCurrent)
                    {
                        _listView.requestFocusFromTouch();
                        _listView.setSelection(scrollTo);
                    }
                }
            }); 
        }
        
        public void onIsGettingResultsUpdated(iPod ipod)
        {
            // Unlike the other callbacks, this one checks _isActive on the calling thread before
            // posting.
            if (!iPodActivity.this._isActive)
                return;
            
            if (ipod.isGettingResults())
            {
                iPodActivity.this.runOnUiThread(_showProgress);
            }
            else
            {
                iPodActivity.this.runOnUiThread(_hideProgress);
            }
            
            iPodActivity.this.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    updateAlphaDisplay();
                }
            });
        }
    };
    
    private void updateListResults(iPod ipod)
    {
        _listAdapter.updateListItems(ipod);
    }
    
    //Commands
    public void onPlayPauseClicked(View view)
    {
        _iPod.playPause();
    }
    public void onCoverArtSupportClicked(View view)
    {
        _iPod.toggleCoverArtSupport();
    }
    public void onShuffleClicked(View view)
    {
        _iPod.toggleShuffle();
    }
    public void onRepeatClicked(View view)
    {
        _iPod.toggleRepeat();
    }
    public void onListenClicked(View view)
    {
        _iPod.selectDevice();
    }
    
    /**
     * Starts true so the first list shown opens at its top row.
     */
    private boolean _scrollToTopOnNewList = true;
    
    @Override
    public void onNavBackClicked(View view)
    {
        // At the top list, or when the device is offline, back leaves the screen. Otherwise it
        // asks the device for the previous level and marks the next results to open at the top.
        if(_iPod.isAtTopList() || !_iPod.isOnline())
        {
            super.onNavBackClicked(view);
        }
        else
        {
            _scrollToTopOnNewList = true;
            _currentSectionLetter = null;
            _iPod.retrievePreviousItems();
        }
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
    {
        _scrollToTopOnNewList = true;
        _currentSectionLetter = null;
        // The row position indexes the device's results directly, which needs getResults to be
        // non-null when a row is tapped.
        Result listItem = _iPod.getResults().resultAt(pos);
        
        // A row whose id is "32007" calls selectDevice instead of opening the item.
        if(listItem.getId().equals("32007"))
        {
            _iPod.selectDevice();
        }
        else
        {
            _iPod.selectListItem(listItem);
        }
    }
    
    
    public void onRewindClicked(View view)
    {
        // Transport commands go to the current room by name, not through _iPod.
        Room currentRoom = this._navigator.getCurrentRoom();
        currentRoom.sendCommand("SCAN_REV");
    }
    public void onFastForwardClicked(View view)
    {
        Room currentRoom = this._navigator.getCurrentRoom();
        currentRoom.sendCommand("SCAN_FWD");
    }
    public void onTrackBackClicked(View view)
    {
        Room currentRoom = this._navigator.getCurrentRoom();
        currentRoom.sendCommand("SKIP_REV");
    }
    public void onTrackForwardClicked(View view)
    {
        Room currentRoom = this._navigator.getCurrentRoom();
        currentRoom.sendCommand("SKIP_FWD");
    }
    
    /**
     * Looks the method up by reflection and returns null when this ListView has no such method.
     */
    private static Method findFastScrollAlwaysVisibleMethod()
    {
        try
        {
            Method method = ListView.class.getMethod("setFastScrollAlwaysVisible", new Class[] {boolean.class});
            return method;
        }
        catch(NoSuchMethodException e)
        {
            return null;
        }
    }
    
    /**
     * Resolved once, when the class is loaded.
     */
    private static Method sSetFastScrollAlwaysVisibleMethod = findFastScrollAlwaysVisibleMethod();
    private static void setFastScrollAlwaysVisibleIfAvailable(ListView listView)
    {
    }
}
