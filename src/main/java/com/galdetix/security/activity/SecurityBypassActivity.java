/*
 * Shows the security partition's open zones, grouped by room, and lets the user continue or
 * cancel. The choice goes back to the caller as RESULT_OK or RESULT_CANCELED. The partition comes
 * from the static SecurityPanelActivity.mPartition. Its zone and update listeners are registered
 * in onResume and removed in onPause. The list is rebuilt on every zone update. Device updates
 * refresh the list and header, but if the panel state differs from the one captured in onResume,
 * the screen closes as cancelled.
 */
package com.galdetix.security.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdetix.android.ui.recycler.holder.FocusableViewHolder;
import com.galdetix.android.ui.recycler.object.RvSection;
import com.galdetix.android.ui.recycler.view.RvWidget;
import com.galdetix.android.ui.recycler.view.RvWidgetView;
import com.galdetix.commonui.activity.NavigationActivity;
import com.galdetix.commonui.util.UiUtils;
import com.galdetix.director.device.Device;
import com.galdetix.director.device.SecuritySystem;
import com.galdetix.security.R;
import com.galdetix.security.recycler.SecurityBypassFocusObject;
import com.galdetix.security.recycler.SecurityBypassViewBinding;
import com.galdetix.util.Ln;

import java.util.List;

public class SecurityBypassActivity extends NavigationActivity implements SecuritySystem.ZoneListener
{
    private static final String TAG = "SecurityBypassActivity";

    private TextView _titleView;
    private TextView _extraView;
    private RvWidgetView _listView;
    private Button _continueButton;
    private Button _cancelButton;
    private ImageView _alertIcon;
    /**
     * True only between onResume and onPause; device updates outside that window are ignored.
     */
    private boolean _ready;
    /**
     * True on phones in portrait, meaning neither tablet nor landscape; hides the alert icon and
     * extra text, and drops the title separator.
     */
    private boolean _narrowMode = false;
    private SecuritySystem mSecuritySystem;

    private RvWidget<SecurityBypassFocusObject, FocusableViewHolder> mRvWidget;
    /**
     * Accumulated open zones. This code only ever adds entries, so a zone stays listed after it
     * leaves getOpenZones.
     */
    private List<SecuritySystem.ZoneInfo> mMasterList;
    /**
     * Panel state captured in onResume; while it is empty the state-change check in the update
     * listener is skipped.
     */
    private String mCurrentState = "";

    public SecurityBypassActivity()
    {
        super();
    }

    @Override
    protected View getInnerContentView()
    {
        return _layoutInflater.inflate(R.layout.bypass_activity, null);
    }

    /**
     * Shared by both buttons: only the continue button yields RESULT_OK, and any other view
     * cancels; the launching intent is returned either way.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (v == _continueButton)
                setResult(Activity.RESULT_OK, getIntent());
            else
                setResult(Activity.RESULT_CANCELED, getIntent());
            finish();
        }
    };

    private final Device.OnDeviceUpdateListener mSecuritySystemUpdateListener = new Device.OnDeviceUpdateListener()
    {
        @Override
        public void onDeviceUpdated(Device device)
        {
            if (!_ready)
                return;

            SecuritySystem securitySystem = (SecuritySystem)device;

            // A state change since onResume, compared case-insensitively, closes the screen as
            // cancelled; any other update just redraws the rows and header.
            if(!TextUtils.isEmpty(mCurrentState) && !securitySystem.getCurrentState().equalsIgnoreCase(mCurrentState))
            {
                setResult(Activity.RESULT_CANCELED, getIntent());
                finish();
            }
            else
            {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        try
                        {
                            mRvWidget.notifyDataSetChanged();
                            updateHeader();
                        }
                        catch (Exception e)
                        {
                            Ln.e(e);
                        }
                    }
                });
            }
        }
    };

    @Override
    protected boolean shouldRemoveContentInset()
    {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // SecurityPanelActivity.mPartition must already be set before this activity starts. This
        // listener stays inert until onResume, because _ready is false until then.
        mSecuritySystem = SecurityPanelActivity.mPartition;
        mSecuritySystem.setOnUpdateListener(mSecuritySystemUpdateListener);
        _ready = false;
        _listView = (RvWidgetView)findViewById(R.id.list_view);

        // Seeds the master list so addDataToWidget merges later results into it instead of
        // replacing it.
        mMasterList = mSecuritySystem.getOpenZones();
        SecurityBypassViewBinding viewBinding = new SecurityBypassViewBinding(this, mSecuritySystem);
        mRvWidget = new RvWidget<>(_listView, viewBinding);

        mRvWidget.setColumnCount(1);

        _alertIcon = (ImageView)findViewById(R.id.sec_bypass_alert);

        _titleView = (TextView)findViewById(R.id.sec_bypass_title);
        _extraView = (TextView)findViewById(R.id.sec_bypass_extra);

        _continueButton = (Button)findViewById(R.id.sec_bypass_continue_button);
        _continueButton.setOnClickListener(mOnClickListener);

        _cancelButton = (Button)findViewById(R.id.sec_bypass_cancel_button);
        _cancelButton.setOnClickListener(mOnClickListener);

        _narrowMode = !(UiUtils.isTablet(getApplicationContext()) || UiUtils.isInLandScapeMode(getApplicationContext()));

        if (_narrowMode)
        {
            _alertIcon.setVisibility(View.GONE);
            _extraView.setVisibility(View.GONE);
        }

        // If OnScreen, set up focus
        if (UiUtils.isOnScreen())
        {
            // Set up toolbar
            View toolbar = findViewById(R.id.sec_bypass_toolbar);
            // With on-screen focus navigation, focus landing on the toolbar is passed on to the
            // cancel button.
            if (toolbar != null)
            {
                toolbar.setFocusable(true);
                toolbar.setOnFocusChangeListener(new View.OnFocusChangeListener()
                {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus)
                    {
                        if (hasFocus)
                            _cancelButton.requestFocus();
                    }
                });
            }
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Unregistering both listeners stops the partition from calling into a paused activity;
        // onResume registers them again.
        SecurityPanelActivity.mPartition.removeZoneListener(this);
        _ready = false;
        SecurityPanelActivity.mPartition.setOnUpdateListener(null);
    }


    @Override
    public void onResume()
    {
        super.onResume();
        SecurityPanelActivity.mPartition.addZoneListener(this);

        try
        {
            _ready = true;
            // The state snapshot and _ready are set before the listener is attached and
            // sendGetState is sent, so the reply is compared against this snapshot.
            mCurrentState = mSecuritySystem.getCurrentState();
            SecurityPanelActivity.mPartition.setOnUpdateListener(mSecuritySystemUpdateListener);
            SecurityPanelActivity.mPartition.sendGetState();

            setupRvWidget();
            _listView.requestFocus();
        }
        catch (Exception e)
        {
            Ln.e(TAG, e);
        }
    }

    private void setupRvWidget()
    {
        mRvWidget.showLoadingView(true);
        mRvWidget.setColumnCount(1);
        addDataToWidget();
    }

    private void addDataToWidget()
    {
        mRvWidget.startBatchUpdate();
        // The first visible position is read before clear() and restored after the rebuild, so a
        // refresh keeps the scroll position.
        int visiblePos = mRvWidget.findFirstVisibleItemPosition();
        mRvWidget.clear();

        int lastRoomId = -1;
        RvSection<SecurityBypassFocusObject> section = null;
        List<SecuritySystem.ZoneInfo> newZones = mSecuritySystem.getOpenZones();

        // Merge rule: a zone with the same room and zone ID is skipped as a duplicate. Otherwise
        // it is inserted before the first entry of its room with a larger zone ID, or else
        // appended. Example: room 3 holds zones 2 and 5; zone 4 goes to index 1, but zone 7 is
        // appended at the very end of the list.
        if(mMasterList == null)
        {
            mMasterList = newZones;
        }
        else
        {
            // Merge new open zones into the master list, keeping zones sorted within a room
            boolean isAdded;
            for (SecuritySystem.ZoneInfo a: newZones)
            {
                isAdded = false;
                for(int i=0;i<mMasterList.size();i++)
                {
                    SecuritySystem.ZoneInfo b = mMasterList.get(i);
                    if (a.RoomID == b.RoomID)
                    {
                        if (a.getZoneID() == b.getZoneID())
                        {
                            isAdded = true;
                            break;
                        }
                        else if (a.getZoneID() < b.getZoneID())
                        {
                            isAdded = true;
                            mMasterList.add(i,a);
                            break;
                        }
                    }
                }
                if(!isAdded)
                {
                    mMasterList.add(a);
                }
            }
        }

        // A new section starts whenever RoomID differs from the previous entry, so rooms that are
        // not contiguous split into several sections. Rooms 3, 3, 7, 3 give three sections.
        for (SecuritySystem.ZoneInfo zoneInfo : mMasterList)
        {
            if (zoneInfo.RoomID != lastRoomId || section == null)
            {
                if (section != null)
                {
                    mRvWidget.add(section);
                }
                // A RoomID of zero or less gets the generic unknown-source label instead of the
                // room name.
                String headerText = zoneInfo.RoomID > 0 ? zoneInfo.RoomName :
                        getResources().getString(R.string.sec_doorlock_history_unknown_source);
                section = new RvSection<>(headerText);
                lastRoomId = zoneInfo.RoomID;
            }

            SecurityBypassFocusObject item = new SecurityBypassFocusObject(zoneInfo);
            section.add(item);
        }

        // The last section is still open when the loop ends and is added here; an empty master
        // list adds no sections.
        if (section != null)
        {
            mRvWidget.add(section);
        }

        mRvWidget.scrollTo(visiblePos);
        mRvWidget.endBatchUpdate();

        mRvWidget.showHeaders(false);
        mRvWidget.showLoadingView(false);

        updateHeader();
        mRvWidget.notifyLayoutChanged();
    }

    @Override
    public void onZoneUpdate(SecuritySystem.ZoneInfo zoneInfo)
    {
        // Any zone change discards the rows and rebuilds the whole list on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                try
                {
                    mRvWidget.startBatchUpdate();
                    mRvWidget.clear();
                    setupRvWidget();
                    mRvWidget.endBatchUpdate();
                }
                catch (Exception e)
                {
                    Ln.e(e);
                }
            }
        });
    }

    /**
     * Uses the partition's current open-zone count, not the master list's size. Zero gives the
     * ready title with the alert icon hidden. One gives the single-zone message, and three gives
     * the formatted message with 3. When not narrow, " | " is appended to the not-ready title.
     */
    protected void updateHeader()
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                int openZones = mSecuritySystem.getOpenZoneCount();

                int visibleIfNotNarrow = _narrowMode ? View.GONE : View.VISIBLE;

                String title;
                String extra = "";
                String continueButtonString;
                String separator = _narrowMode ? "" : " | ";

                if (openZones == 0)
                {
                    title = getString(R.string.sec_bypass_ready);
                    continueButtonString = getString(R.string.sec_bypass_continue_button);
                    // With no open zones the alert icon is hidden even in wide layouts.
                    visibleIfNotNarrow = View.GONE;
                }
                else if (openZones > 1)
                {
                    extra = String.format(getString(R.string.sec_bypass_num_zones_open_message), openZones);
                    title = getString(R.string.sec_bypass_not_ready) + separator;
                    continueButtonString = getString(R.string.sec_bypass_continue_button);
                }
                else
                {
                    extra = getString(R.string.sec_bypass_one_zone_open_message);
                    title = getString(R.string.sec_bypass_not_ready) + separator;
                    continueButtonString = getString(R.string.sec_bypass_continue_button);
                }

                _titleView.setText(title);
                _extraView.setText(extra);
                _continueButton.setText(continueButtonString);
                _alertIcon.setVisibility(visibleIfNotNarrow);
            }
        });
    }
}
