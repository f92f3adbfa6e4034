/*
 * Fills one list row for a contact device that may be paired with a door lock: name, room,
 * thumbnail, coloured state text, the last-event time and an edit or refresh button. Every bind
 * overload ends in the four-argument bind. That method stores device and doorLock in fields, hides
 * the edit button, then runs setActionIcon, setState and setLastActionDesc in that order. The
 * click listeners read those fields when a click happens, so they act on whatever the holder was
 * last bound to. Edit and refresh clicks go out through OnActionIconClicked. When the row itself
 * gains focus, it hands focus to the toggle button.
 */
package com.galdetix.commonui.holder;

import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdetix.android.ui.recycler.holder.FocusableViewHolder;
import com.galdetix.commonui.R;
import com.galdetix.commonui.helper.DrawableHelper;
import com.galdetix.director.data.MotorsSensorsHelper;
import com.galdetix.director.device.ContactDevice;
import com.galdetix.director.device.DoorLock;

import java.text.DateFormat;
import java.util.Calendar;

public class ContactDeviceViewHolder extends FocusableViewHolder
{

    /**
     * Assigned only in bind. The toggle and edit listeners read this field when clicked, not when
     * they are created.
     */
    private ContactDevice device;
    /**
     * Null for a plain contact. It then decides the thumbnail, the edit button, the state logic
     * and the prefix of the last-action text.
     */
    private DoorLock doorLock;
    
    private TextView name;
    private TextView time;
    private TextView state;
    private TextView room;
    private TextView dash;
    private ImageView thumbnail;
    
    /**
     * Its visibility, not edit's, decides whether edit joins the focus list at the end of
     * setActionIcon.
     */
    private View editContainer;
    private ImageButton edit;
    private View toggleBtn;
    /**
     * May be null; edit and refresh clicks then do nothing.
     */
    private OnActionIconClicked actionListener;

    public ContactDeviceViewHolder(final View itemView)
    {
        super(itemView);

        thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
        name       = (TextView) find(R.id.name);
        time       = (TextView) find(R.id.time);
        state      = (TextView) find(R.id.state);
        room      = (TextView) find(R.id.room);
        dash      = (TextView) find(R.id.dash);

        editContainer = find(R.id.editLockImageContainer);
        edit = (ImageButton) find(R.id.editLockImageButton);
        toggleBtn = find(R.id.toggleButton);
        
        // Any focus that lands on the row is passed straight to the toggle button, so focus always
        // ends on a control.
        itemView.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
            	if (hasFocus && v == itemView)
            	    toggleBtn.requestFocus();
            }
        });
    }
    
    private View find(int id)
    {
        return itemView.findViewById(id);
    }
    
    /**
     * Resolves the string through the item view's context, so no separate Context is held.
     */
    private String getString(int resid)
    {
        return itemView.getContext().getResources().getString(resid);
    }
    
    /**
     * Wires the toggle unless the device is read-only, shows the edit button in one of two roles
     * for a lock, then rebuilds the focus list from what ended up visible. It relies on bind
     * having hidden editContainer first. With no lock, or with a lock that is still updating, the
     * button stays GONE and only the toggle is focusable.
     */
    private void setActionIcon(DrawableHelper d)
    {
        if(!device.isReadOnly()) {
            toggleBtn.setClickable(true);
            if(toggleBtn != null) {
                toggleBtn.setOnClickListener(new View.OnClickListener()
                {

                    @Override
                    public void onClick(View view) {
                        // Reads the device field at click time, so a recycled holder toggles the
                        // device it currently shows.
                        if (device != null)
                            device.toggle();
                    }

                });
            }
        }
        // There are three lock cases: ready shows the edit icon, idle without information shows
        // refresh, and updating leaves the button hidden as bind set it.
        if (doorLock != null) {
            // if the lock has update information
            if(doorLock.isReady()) {
                edit.setImageDrawable(d.get(R.drawable.sec_lck_more));

                editContainer.setVisibility(View.VISIBLE);
                edit.setVisibility(View.VISIBLE);

                // A ready lock opens editing through onEditClicked.
                edit.setOnClickListener(new OnEditClickedListener());
            }
            // if we don't have update information and we are not waiting for any - i.e. if we are not updating
            else if(!doorLock.isUpdating()) {
                    edit.setImageDrawable(d.get(R.drawable.cmn_ico_refresh));

                    editContainer.setVisibility(View.VISIBLE);
                    edit.setVisibility(View.VISIBLE);

                    // With no information and no update pending, the button asks for an update
                    // through onUpdateClicked.
                    edit.setOnClickListener(new OnMoreClickedListener());
            }
        }

        // The focus list is cleared and rebuilt on every bind because the holder is reused across
        // rows. Reading editContainer afterwards adds edit only when one of the lock branches made
        // it visible.
        clearFocusableViews();
        setParentFocusable(false);
        if (editContainer.getVisibility() == View.VISIBLE)
            addFocusableViews(new View[]{toggleBtn, edit});
        else
            addFocusableViews(new View[]{toggleBtn});
    }

    /**
     * Builds the time text as separator, then the lock's last action plus a space, then a day
     * label and a time. Example: room "Kitchen", lock description "Locked", event today gives " -
     * Locked " followed by the com_today string, a space and the medium-format time. With no event
     * time the text is cleared, so the lock description is not shown either.
     */
    private void setLastActionDesc(boolean hasRoom) 
    {
        String separator = "";
        String actionDesc = "";
        if (doorLock != null && doorLock.getLastActionDescription() != null)
        	actionDesc = doorLock.getLastActionDescription() + " ";
        if (device.getLastEventTime() != null) {
        	Calendar today = Calendar.getInstance();
        	Calendar event = Calendar.getInstance();
        	event.setTime(device.getLastEventTime());
        	Calendar yesterday = Calendar.getInstance();
        	yesterday.add(Calendar.DATE, -1);
        	// The leading " - " appears only when bind got a non-empty room string.
        	if (hasRoom) separator = " - ";
        	// Day, month and year are compared separately against now. Yesterday comes from
        	// Calendar.add(DATE, -1), which rolls over month and year. For example, on 1 January
        	// it matches 31 December of the year before.
        	if (today.get(Calendar.DATE) == event.get(Calendar.DATE) && 
        	        today.get(Calendar.MONTH) == event.get(Calendar.MONTH) && 
        	        today.get(Calendar.YEAR) == event.get(Calendar.YEAR)) {
        		DateFormat dateFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM);	
        		time.setText(new StringBuilder(separator).append(actionDesc).append(getString(R.string.com_today)).append(" ").append(dateFormat.format(device.getLastEventTime())).toString());
        	}
        	else if (yesterday.get(Calendar.DATE) == event.get(Calendar.DATE) && 
        	        yesterday.get(Calendar.MONTH) == event.get(Calendar.MONTH) && 
        	        yesterday.get(Calendar.YEAR) == event.get(Calendar.YEAR)) {
        		DateFormat dateFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM);
        		time.setText(new StringBuilder(separator).append(actionDesc).append(getString(R.string.com_yesterday)).append(" ").append(dateFormat.format(device.getLastEventTime())).toString());
        	}
        	else {
        		// Anything older than yesterday shows a short date with the medium time and no day
        		// label.
        		DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
        		time.setText(new StringBuilder(separator).append(actionDesc).append(dateFormat.format(device.getLastEventTime())).toString());
        	}
        } 
		else {
			time.setText("");
		}
    }

    /**
     * Sends the currently bound lock to onEditClicked. It is only attached when the lock is ready.
     */
    private class OnEditClickedListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            if(device != null && actionListener != null) {
                actionListener.onEditClicked(doorLock);
            }
        }
    }

    /**
     * Sends the currently bound lock to onUpdateClicked. It is only attached in the refresh case.
     */
    private class OnMoreClickedListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            if(device != null && actionListener != null) {
                actionListener.onUpdateClicked(doorLock);
            }
        }
    }
    
    /**
     * Picks the state text and its colour. A lock whose battery is not NORMAL, or whose status is
     * FAULT or UNKNOWN, counts as an alert. It always gets the open colour, and a bad status
     * outranks a bad battery. Otherwise the closed state comes from the lock (LOCKED) or, with no
     * lock, from the device, and the colour follows the contact type.
     */
    private void setState()
    {
    	String stateText = "";
    	boolean isClosed;
    	if (doorLock != null && (doorLock.getBatteryStatus() != DoorLock.BatteryStatus.NORMAL || doorLock.getLockStatus() == DoorLock.LockStatus.FAULT || doorLock.getLockStatus() == DoorLock.LockStatus.UNKNOWN)) {
    		setTextColor( state, R.color.common_contact_open );
            // FAULT leaves the text empty and UNKNOWN shows the Unknown string. Example: a FAULT
            // lock with a WARNING battery takes this branch, so the text stays "" and the dash is
            // hidden.
            if (doorLock.getLockStatus() == DoorLock.LockStatus.FAULT || doorLock.getLockStatus() == DoorLock.LockStatus.UNKNOWN) {
                if (doorLock.getLockStatus() == DoorLock.LockStatus.UNKNOWN)
                    stateText = getString(R.string.Unknown);
            }
    		else if (doorLock.getBatteryStatus() == DoorLock.BatteryStatus.WARNING)
                stateText = getString(R.string.com_mas_low_battery);
    		else if (doorLock.getBatteryStatus() == DoorLock.BatteryStatus.CRITICAL)
				stateText = getString(R.string.com_mas_replace_battery);
    	}
    	else {
    		if (doorLock == null)
    			isClosed = device.isClosed();
    		else
    			isClosed = (doorLock.getLockStatus() == DoorLock.LockStatus.LOCKED);
    		
    		// For contact types where the helper returns true the colours swap: closed gets
    		// common_contact_open and open gets common_contact_closed.
    		if (MotorsSensorsHelper.closedStateIsActiveTextColor(device.getContactType())) {
    			if (isClosed)
    				setTextColor( state, R.color.common_contact_open );
    			else
    				setTextColor( state, R.color.common_contact_closed );
    		}
    		else {
    			if (isClosed)
    				setTextColor( state, R.color.common_contact_closed );
    			else
    				setTextColor( state, R.color.common_contact_open );
    		}
            // Without state info the text stays empty, which also hides the dash below.
            if (device.hasStateInfo()) {
                stateText = MotorsSensorsHelper.getStateStringFor(itemView.getContext(), device.getContactType(), isClosed);
            }
    	}
    	state.setText(stateText);
        // INVISIBLE keeps the dash's space in the layout, unlike GONE.
        dash.setVisibility(TextUtils.isEmpty(stateText) ? View.INVISIBLE : View.VISIBLE);

        name.requestLayout();
    }
    
    private void setTextColor( TextView textView, int resId)
    {
        Resources r = itemView.getContext().getResources();
        textView.setTextColor( r.getColor(resId) );
    }

    /**
     * Binds with no lock and no room.
     */
    public void bind(ContactDevice contactDevice, DrawableHelper d)
    {
        bind(contactDevice, null, d);
    }

    /**
     * Can be called before or after bind, because the listeners read this field only when clicked.
     */
    public void setOnActionClickListener(OnActionIconClicked actionListener)
    {
        this.actionListener = actionListener;
    }

    /**
     * Binds with an empty room, so no separator is added before the time text.
     */
    public void bind(ContactDevice device, DoorLock doorLock, DrawableHelper d)
    {
        bind(device, doorLock, d, "");
    }

    public void bind(ContactDevice device, DrawableHelper d, String room)
    {
    	bind(device, null, d, room);
    }

    /**
     * All other bind overloads end here. Fields are set first because setActionIcon, setState,
     * setLastActionDesc and the listeners read them. Edit is hidden before setActionIcon so a
     * recycled row does not keep an earlier lock's button.
     */
    public void bind(ContactDevice device, DoorLock doorLock, DrawableHelper d, String room)
    {
        this.doorLock = doorLock;
        this.device = device;
        
        name.setText(device.getName());
        this.room.setText(room);
        thumbnail.setImageDrawable(d.getDrawableFor(device, doorLock));
        
        editContainer.setVisibility(View.GONE);
        edit.setVisibility(View.GONE);

        setActionIcon(d);
        setState();
        // TextUtils.isEmpty treats null as empty, so a null room also means no separator.
        setLastActionDesc(!TextUtils.isEmpty(room));
    }

    /**
     * Both callbacks receive the lock that is bound when the click happens.
     */
    public interface OnActionIconClicked
    {
        void onUpdateClicked(DoorLock doorLock);

        void onEditClicked(DoorLock doorLock);
    }
}
