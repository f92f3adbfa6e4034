/*
 * Shows the zones of the current security partition in a recycler widget, either all zones or only
 * open ones, and groups them under room headers when the settings ask for headers. The view setup
 * calls init, which registers with the hosting SecurityPanelActivity for partition updates and
 * zone callbacks. Those callbacks, together with onResume, rebuild the list through setupRvWidget,
 * which reads the shared static SecurityPanelActivity.mPartition. setupRvWidget shows an offline
 * message or reloads the rows through addDataToWidget and then restores focus. The open-zones-only
 * flag is kept across recreation in the saved instance state.
 */
package com.galdetix.security.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galdetix.android.ui.recycler.binding.DefaultBinding;
import com.galdetix.android.ui.recycler.holder.FocusableViewHolder;
import com.galdetix.android.ui.recycler.object.RvSection;
import com.galdetix.android.ui.recycler.view.RvWidget;
import com.galdetix.android.ui.recycler.view.RvWidgetView;
import com.galdetix.commonui.activity.DeviceActivity;
import com.galdetix.commonui.util.UiUtils;
import com.galdetix.director.device.SecuritySystem;
import com.galdetix.security.R;
import com.galdetix.security.activity.SecurityPanelActivity;
import com.galdetix.security.data.RvZonesDataProvider;
import com.galdetix.security.recycler.RvWidgetZonesSettings;
import com.galdetix.security.recycler.RvZonesFocusObject;
import com.galdetix.security.recycler.RvZonesFocusType;
import com.galdetix.security.recycler.RvZonesViewHolder;
import com.galdetix.util.Ln;

import java.util.List;

import roboguice.fragment.RoboFragment;

public class SecurityZonesRvFragment extends RoboFragment implements SecurityPanelActivity.PartitionChangeListener {
	private static final String TAG = "SecurityZonesFragment";

	/**
	 * Key under which mOpenZonesOnly is written in onSaveInstanceState and read back in
	 * onViewStateRestored.
	 */
	private static final String ZONE_QUERY_MODE = "zone_query_mode";

	private SecurityPanelActivity mActivity;
	private boolean mOpenZonesOnly = false;
	private boolean mIsTablet = false;
	private boolean mIsLandscape = false;
	private boolean mIsOnScreen = false;

    /**
     * Open zone count seen at the last rebuild; onZonesChanged compares against it so that, during
     * an entry or exit delay, the list is rebuilt only when this count moves.
     */
    private int mCountOpenZones = 0;

	private RvWidget<RvZonesFocusObject, FocusableViewHolder> mRvWidget;
	private RvWidgetView mRvView;
	private View mView;

    /**
     * Item id read from the view's focus state just before a reload; -1 means nothing had focus,
     * which leads to setDefaultFocus.
     */
    private long mFocusedId = -1L;

	private RvWidgetZonesSettings mSettings;

	/**
	 * Installed on the activity in init; filterZones rebuilds at once, without the resumed and
	 * active checks that onZonesChanged applies.
	 */
	private SecurityPanelActivity.OnZonesChangedListener mOnZonesChangedListener = new SecurityPanelActivity.OnZonesChangedListener() {
		@Override
		public void filterZones(boolean openZonesOnly) {
			mOpenZonesOnly = openZonesOnly;
			setupRvWidget();
		}

		@Override
		public void onZonesChanged() {
			// Runs only while this fragment is resumed, visible, active and in open-zones-only
			// mode, so zone changes in all-zones mode do not rebuild here.
			if(isResumed() && !isHidden() && mOpenZonesOnly && mActivity != null && SecurityPanelActivity.mPartition != null && mActivity.isFragmentActive(SecurityZonesRvFragment.this)) {
                String state = SecurityPanelActivity.mPartition.getCurrentState();
                int openZones = SecurityPanelActivity.mPartition.countOpenZones();

                // Example: in EXIT_DELAY with 2 open zones both before and now, nothing happens;
                // if the count becomes 3, it is stored and the list is rebuilt. Any other non-null
                // state always rebuilds.
                if (state != null && (!(state.equalsIgnoreCase("ENTRY_DELAY") || state.equalsIgnoreCase("EXIT_DELAY")) || mCountOpenZones != openZones)) {

                    mCountOpenZones = openZones;
                    setupRvWidget();
                }
			}
		}
	};

    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
		// Layout flags are read once here and later feed isTwoColumn; the cast expects the host to
		// be a DeviceActivity.
		DeviceActivity activity = (DeviceActivity) getActivity();
		mIsTablet = UiUtils.isTablet(activity);
		mIsLandscape = UiUtils.isInLandScapeMode(activity);
        mIsOnScreen = UiUtils.isOnScreen();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Settings come from the host at attach time; onResume and setupRvWidget ask again if this
		// returned null.
		mSettings = ((SecurityPanelActivity) activity).getSettings();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is not attached here (attachToRoot is false); the returned view is what the
		// fragment shows.
		mView = inflater.inflate(R.layout.fragment_layout_rv_widget, container, false);
		return mView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		init(view);
	}

	private void init(View view){
		mActivity = (SecurityPanelActivity)getActivity();
		// Registration happens once the view exists, so partition and zone callbacks arrive only
		// after the widget below is built.
		mActivity.addPartitionChangeListener(this);
		mActivity.firePartitionChange();
		mActivity.setOnZonesChangedListener(mOnZonesChangedListener);

		mRvView = (RvWidgetView)view.findViewById(R.id.c4_rv);
		// Sets the baseline count for onZonesChanged; 0 when no partition is selected.
		SecuritySystem partition = SecurityPanelActivity.mPartition;
		if(partition != null)
			mCountOpenZones = partition.countOpenZones();
		else
			mCountOpenZones = 0;
		RvZonesBinding binding = new RvZonesBinding(mActivity);

		// setupRvWidget and addDataToWidget use mRvWidget without a null check, so this must run
		// before them.
		mRvWidget = new RvWidget<RvZonesFocusObject, FocusableViewHolder>(mRvView, binding);
	}


	@Override
	public void onResume() {
		super.onResume();
        // Without settings the list is not built, because addDataToWidget calls
        // mSettings.showHeaders.
        if (mSettings == null)
            mSettings = mActivity.getSettings();

        if(mSettings != null)
            setupRvWidget();
	}

	private void setOnline(boolean isOnline){
		if(mActivity != null)
			mActivity.setOnline(isOnline);
	}

	/**
	 * Must check for nulls of mActivity and mPartition
	 */
	private void setupRvWidget() {
        // The activity may not be stored yet when filterZones arrives before init.
        if (mActivity == null)
            mActivity = (SecurityPanelActivity)getActivity();

        if (mActivity != null) {
            SecuritySystem partition = SecurityPanelActivity.mPartition;

            // With no partition selected the widget is left unchanged.
            if (partition != null) {
                String state = partition.getCurrentState();
                // A null state takes the same branch as OFFLINE: the list is cleared and shown as
                // offline.
                if (state != null && !state.equalsIgnoreCase("OFFLINE")) {
                    setOnline(true);
                    if (mSettings == null)
                        mSettings = mActivity.getSettings();

                    mRvWidget.showLoadingView(true);
                    mRvWidget.setColumnCount(isTwoColumn() ? 2 : 1);

                    // Focus is read before addDataToWidget clears the widget.
                    mFocusedId = mRvView.getFocusState().getItemId();
                    addDataToWidget();

                    if (mFocusedId == -1L)
                        setDefaultFocus();

                } else {
                    mRvWidget.clear();
                    mRvWidget.setNoResultsText(R.string.sec_offline_no_zones);
                    setOnline(false);
                }
            }
        }
	}

	public boolean isTwoColumn() {
		// Example: a tablet in landscape gets 2 columns, the same tablet in portrait gets 1, and
		// on-screen mode gets 2 in either orientation.
		return (mIsLandscape && mIsTablet) || mIsOnScreen;
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		Ln.d(TAG,"onViewStateRestored: " + savedInstanceState);
		// On first creation there is no bundle and the flag keeps its default of false.
		if(savedInstanceState != null) {
			mOpenZonesOnly = savedInstanceState.getBoolean(ZONE_QUERY_MODE, false);
		}
		super.onViewStateRestored(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putBoolean(ZONE_QUERY_MODE, mOpenZonesOnly);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Will not check for nulls of mActivity and mPartition
	 */
	private void addDataToWidget() {
		// The clear and all appends happen inside one batch update.
		mRvWidget.startBatchUpdate();
		mRvWidget.clear();
		RvZonesDataProvider dataProvider = new RvZonesDataProvider(getActivity());
		// The argument passed is the inverse of the open-zones-only flag.
		List<RvZonesFocusObject> zones = dataProvider.getZones(!mOpenZonesOnly);

		if (mSettings.showHeaders()){
			mRvWidget.showHeaders(true);
			String noRoomSection = "";
			String lastRoom = "";
			for(RvZonesFocusObject zone : zones){
				// In header mode, entries whose getZone is null are skipped; without headers the
				// whole list is appended as is.
				if(zone.getZone() != null){
					// Roomless zones share one "no room" header, added at the first such zone
					// only. Named rooms get a header whenever the name differs, ignoring case,
					// from the last named room. Example: Kitchen, Kitchen, Hall gives the headers
					// Kitchen and Hall.
					if(TextUtils.isEmpty(zone.getZone().RoomName) && noRoomSection.isEmpty()){
						noRoomSection = getString(R.string.sec_zones_page_no_room);
						mRvWidget.append(new RvSection(noRoomSection));
					}else if (!TextUtils.isEmpty(zone.getZone().RoomName) && !lastRoom.equalsIgnoreCase(zone.getZone().RoomName)){
						lastRoom = zone.getZone().RoomName;
						mRvWidget.append(new RvSection(lastRoom));
					}
					mRvWidget.append(zone);
				}
			}
		}else{
			mRvWidget.showHeaders(false);
			mRvWidget.append(zones);
		}
		mRvWidget.endBatchUpdate();
		mRvWidget.showLoadingView(false);
	}

	public void setDefaultFocus(){
		// Focus is requested only in on-screen mode, only while this fragment is active, and only
		// if the widget holds data.
		if(mIsOnScreen && mActivity.isFragmentActive(this)){
			if(mRvWidget.getDataSizeCount() > 0){
				mRvView.requestFocus();
			}
		}
	}

	@Override
	public void onPartitionUpdate() {
		/**
		 * only update when this fragment is active
		 */
		if (isResumed() && !isHidden() && mActivity != null && SecurityPanelActivity.mPartition != null && mActivity.isFragmentActive(this)) {
			// In ENTRY_DELAY, EXIT_DELAY or ALARM the list is rebuilt only when checkShowStatus
			// returns false. In any other state, status audio is stopped first and the list is
			// always rebuilt.
			String state = SecurityPanelActivity.mPartition.getCurrentState();
            if (state != null) {
                if (state.equalsIgnoreCase("ENTRY_DELAY") || state.equalsIgnoreCase("EXIT_DELAY") || state.equalsIgnoreCase("ALARM")) {
                    if ((state.equalsIgnoreCase("ENTRY_DELAY") || state.equalsIgnoreCase("EXIT_DELAY") || state.equalsIgnoreCase("ALARM")) && !mActivity.checkShowStatus())
                        setupRvWidget();
                } else {
                    SecurityPanelActivity.mPartition.stopStatusAudio();
                    setupRvWidget();
                }
            }
		}
	}

    /**
     * This fragment reacts only to onPartitionUpdate; selection and change calls do nothing here.
     */
    @Override
    public void onPartitionSelected(SecuritySystem partition) {

    }

    @Override
    public void onPartitionChange(SecuritySystem partition) {

    }

	/**
	 * Uses each zone object's type as the recycler view type, but every type inflates the same
	 * zone row layout.
	 */
	private class RvZonesBinding extends DefaultBinding<RvZonesFocusObject, FocusableViewHolder>{
		private Context mContext;

		public RvZonesBinding(Context context) {
			super(context);
			mContext = context;
		}
		
		@Override
		public int getItemViewTypeFor(RvZonesFocusObject obj) {
			return obj.getType().getType();
		}

		@Override
		public FocusableViewHolder createContentViewHolder(ViewGroup parent, int viewType) {
			RvZonesFocusType type = RvZonesFocusType.fromType(viewType);
			// An unknown view type falls back to TYPE_DISPLAY.
			if (type == null) {
				type = RvZonesFocusType.TYPE_DISPLAY;
			}
			FocusableViewHolder fvh;
			switch (type) {
			case TYPE_DISPLAY:
			case TYPE_DISPLAY_WITH_TOGGLE:
			default:
				View view = inflate(R.layout.security_zone_holder_focus_item, parent);
				fvh = new RvZonesViewHolder(mContext, view);
				// The view's tag points back to its holder.
				view.setTag(fvh);
				break;
			}
			return fvh;
		}

		@Override
		public FocusableViewHolder bindContentViewHolder(FocusableViewHolder holder, RvZonesFocusObject obj) {
			// Holders of any other class are returned without binding.
			if (holder instanceof RvZonesViewHolder) {
					((RvZonesViewHolder)holder).bind(obj);
			}
			return holder;
		}
	}
}
