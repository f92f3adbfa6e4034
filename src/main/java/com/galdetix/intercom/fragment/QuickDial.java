package com.galdetix.intercom.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.galdetix.director.device.IntercomAgent;
import com.galdetix.director.device.IntercomDevice;
import com.galdetix.director.device.IntercomGroup;
import com.galdetix.intercom.IntercomSession;
import com.galdetix.intercom.IntercomSessionProvider;
import com.galdetix.intercom.R;
import com.galdetix.intercom.activity.IntercomActivity;
import com.galdetix.intercom.activity.session.CallUnavailableActivity;
import com.galdetix.intercom.adapter.QuickDialAdapter;
import com.galdetix.intercom.dialog.IntercomGroupDialog;
import com.galdetix.intercom.view.GroupActionIcons;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class QuickDial extends Fragment implements AdapterView.OnItemClickListener, IntercomActivity.ActionListener, GroupActionIcons.GroupEditIconListener, IntercomAgent.IntercomAgentListener {
	private static final String TAG = QuickDial.class.getSimpleName();
	protected final Object mQuickDialLock = new Object();

	private IntercomActivity mActivity;
	private GridView mQuickDialGridView;
	private QuickDialAdapter mAdapter;
	private QuickDialItem mCustomBroadcastItem;
	private LinkedHashMap<String, QuickDialItem> mQuickDialMap;
	private List<IntercomDevice> mIntercomList;
	private IntercomAgent _agent;
	private List<IntercomGroup> _intercomGroupList = new ArrayList<IntercomGroup>();
	private IntercomDevice _intercomDevice;

	public enum QuickDialType {
		CUSTOM("Custom Broadcast"),
		GROUP("Intercom Group"),
		DEVICE("Intercom Device");

		private String string;

		QuickDialType(String string) {
			this.string = string;
		}

		@Override
		public String toString() {
			return string;
		}
	}

	public class QuickDialItem {
		private IntercomDevice intercom;
		private IntercomGroup intercomGroup;
		private QuickDialType type;
		private String id;

		// internal strings for debug logging
		private String typeSetError = "Incorrect QuickDialItem type. Cannot set %s when type is actually %s";
		private String typeGetError = "Incorrect QuickDialItem type. Cannot retrieve %s when type is actually %s";

		public QuickDialItem(QuickDialType itemType) {
			setType(itemType);
		}

		private void setId(String id) {
			this.id = id;
		}

		public String getId() {
			return this.id;
		}

		public QuickDialType getType() {
			return this.type;
		}

		public void setType(QuickDialType type) {
			this.type = type;
		}

		public void setIntercom(IntercomDevice i) {
			if (this.type == QuickDialType.DEVICE) {
				this.intercom = i;
				// The id is the device id as a string and becomes the map key, e.g. id 12 gives
				// "12".
				setId(String.valueOf(this.intercom.getId()));
			} else {
				// On a type mismatch the item is left unchanged and its id stays null. The
				// Throwable is only there so the log carries a stack trace.
				Log.e(TAG, "Exception: ", new Throwable(String.format(typeSetError, QuickDialType.DEVICE.toString(), this.type.toString())));
			}
		}

		public void setIntercomGroup(IntercomGroup ig) {
			if (this.type == QuickDialType.GROUP) {
				this.intercomGroup = ig;
				setId(String.valueOf(this.intercomGroup.getGroupId()));
			} else {
				Log.e(TAG, "Exception: ", new Throwable(String.format(typeSetError, QuickDialType.GROUP.toString(), this.type.toString())));
			}
		}

		public IntercomDevice getIntercom() {
			if (this.type == QuickDialType.DEVICE) {
				return this.intercom;
			} else {
				Log.e(TAG, "Exception: ", new Throwable(String.format(typeGetError, QuickDialType.DEVICE.toString(), this.type.toString())));
			}
			// Returns null whenever the type is not DEVICE, so callers must handle null.
			return null;
		}

		public IntercomGroup getIntercomGroup() {
			if (this.type == QuickDialType.GROUP) {
				return this.intercomGroup;
			} else {
				Log.e(TAG, "Exception: ", new Throwable(String.format(typeGetError, QuickDialType.GROUP.toString(), this.type.toString())));
			}
			return null;

		}

		public String getDisplayName() {
			String name;
			switch (this.type) {
				case DEVICE:
					name = getIntercom().getDisplayName();
					break;
				case GROUP:
					IntercomGroup group = getIntercomGroup();
					name = "";

					if (group != null) {
						// Only group 0 named "all", in any case, shows the localized intercom_all
						// label; other groups show their own name.
						if (group.getGroupId() == 0
								&& group.getGroupName().equalsIgnoreCase("all")) {
							name = getString(R.string.intercom_all);
						} else {
							name = group.getGroupName();
						}
					}
					break;
				case CUSTOM:
					name = getString(R.string.intercom_custom_call);
					break;
				default:
					name = "Name not found";
					Log.e(TAG, String.format("Could not find name for object: %s", this.type.toString()));
					break;
			}

			return name;
		}
	}

	@Override
	public void receivedIntercomListForGroup(IntercomGroup group) {
	}

	@Override
	public void receivedGroups(IntercomAgent agent) {
		// GUI updates are made on the main thread.
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// With no agent, the previous group list is kept.
				if (_agent != null) {
					synchronized (_intercomGroupList) {
						_intercomGroupList = _agent.getIntercomGroupList();
					}
				}
				//repopulate the GUI
				buildQuickDialMap();

				//handle empty case
				showAvailableItems();

				// Inject the new data into the adapter and redraw the data
				mAdapter.setQuickDialMap(mQuickDialMap);
				mAdapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void receivedDevices(IntercomAgent agent) {
		// GUI updates are made on the main thread.
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				//repopulate the GUI
				buildQuickDialMap();

				//handle empty case
				showAvailableItems();

				// Inject the new data into the adapter and redraw the data
				mAdapter.setQuickDialMap(mQuickDialMap);
				mAdapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Show a group dialog for the passed parameters
	 *
	 * @param group   - current group to edit
	 * @param purpose - dialog purpose (e.g. EDIT_GROUP, CUSTOM_CALL)
	 */
	private void showDialog(IntercomGroup group, IntercomGroupDialog.IntercomDialogPurpose purpose) {
		IntercomGroupDialog dialog = new IntercomGroupDialog(mActivity, group, mIntercomList, purpose, mActivity.getAgent());
		dialog.setIntercomGroupDialogListener(mActivity.getGroupCreatedListener());
		dialog.show();
	}

	/**
	 * Add reference to parent Activity in onAttach.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must be an IntercomActivity, otherwise this cast throws
		// ClassCastException.
		mActivity = (IntercomActivity) activity;

		mActivity.setEditActionListener(this);

		_agent = mActivity.getAgent();

		if (_agent != null) {
			_agent.addIntercomAgentListener(this);
			_intercomGroupList = _agent.getIntercomGroupList();
		}

		_intercomDevice = mActivity.getIntercomDevice();

		// With no agent this logs 0, from the initial empty list.
		Log.i(TAG, String.format("Intercom Group list size %d", _intercomGroupList.size()));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.quick_dial_layout, container, false);
	}

	/**
	 * Clear the edit action listener and stop listening to the agent in onDetach.
	 */
	@Override
	public void onDetach() {
		super.onDetach();
		// Clears the listener so the activity no longer calls a detached fragment.
		mActivity.setEditActionListener(null);

        if (_agent != null)
            _agent.removeIntercomAgentListener(this);
	}

	@Override
	public void onEditActionClicked() {
		toggleEditMode();
	}

	@Override
	public void onIntercomDeleteIconClicked(IntercomGroup intercomGroup) {
		// Deleting a group also toggles edit mode.
		intercomGroup.delete(_agent);
		toggleEditMode();
	}

	@Override
	public void onIntercomEditIconClicked(IntercomGroup intercomGroup) {
		if (intercomGroup != null) {
			// Edit mode is toggled before the edit dialog opens.
			toggleEditMode();
			showDialog(intercomGroup, IntercomGroupDialog.IntercomDialogPurpose.EDIT_GROUP);            //Show the Edit Group dialog
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		IntercomSession mSession;
		IntercomDevice mIntercomDevice;

		QuickDialItem currentItem = (QuickDialItem) mAdapter.getItem(position);

		//Handle all call.
		if (currentItem.getDisplayName().equalsIgnoreCase(mActivity.getString(R.string.int_all))) {
			List<IntercomDevice> deviceList = mActivity.getAgent().getIntercomList();

			if (!canInitiateNewCall()) {
				Intent intent = new Intent(mActivity, CallUnavailableActivity.class);
				intent.putExtra("com.galdetix.intercom.status", CallUnavailableActivity.Status.BUSY);
				mActivity.startActivity(intent);
			} else if (!mActivity.hasAvailableStations(deviceList)) {
				Intent intent = new Intent(mActivity, CallUnavailableActivity.class);
				intent.putExtra("com.galdetix.intercom.status", CallUnavailableActivity.Status.NO_STATIONS);
				mActivity.startActivity(intent);
			} else {
				//Send group call
				mIntercomDevice = mActivity.getIntercomDevice();
				mIntercomDevice.setSendVideoForSession(false);
				// Group calls transmit audio only, with no video and no local ring.
				mIntercomDevice.startGroupCall(currentItem.getId(), IntercomDevice.IntercomAudioVideoType.TRANSMIT_ONLY, IntercomDevice.IntercomAudioVideoType.NONE, IntercomDevice.IntercomRingType.NO_LOCAL_RING);
			}
		} else if (currentItem == mCustomBroadcastItem) {
			// Custom broadcast checks only station availability, not canInitiateNewCall.
			if (!mActivity.hasAvailableStations(mIntercomList)) {
				Intent intent = new Intent(mActivity, CallUnavailableActivity.class);
				intent.putExtra("com.galdetix.intercom.status", CallUnavailableActivity.Status.NO_STATIONS);
				mActivity.startActivity(intent);
			} else {
				showDialog(null, IntercomGroupDialog.IntercomDialogPurpose.CUSTOM_CALL);

			}
		} else if (currentItem.intercom != null) {
			/**
			 * Check an existing session: rejoin it if it is with the tapped device,
			 * otherwise block a new call when no more calls can be made.
			 */
			if (IntercomSessionProvider.hasSessions()) {
				mSession = IntercomSessionProvider.getSession();
				if(mSession != null) {
					//Handle tapping the active call to rejoin the session
					if (currentItem.intercom.getId() == mSession.getRemoteDeviceId()) {
						Bundle args = new Bundle();
						args.putString("com.galdetix.intercom.reopen.session", "Welcome to the grid");
						args.putInt("com.galdetix.ui.Session", mSession.getSessionId());
						Intent broadcast = new Intent("com.galdetix.intercom.call.broadcast");
						broadcast.putExtras(args);
						mActivity.sendBroadcast(broadcast);
						return;
					}
					/**
					 * Another action has started a new session that is not related to the tapped call
					 */
					else if (!canInitiateNewCall()) {
						Intent intent = new Intent(mActivity, CallUnavailableActivity.class);
						intent.putExtra("com.galdetix.intercom.status", CallUnavailableActivity.Status.BUSY);
						mActivity.startActivity(intent);
						return;
					}
				}
			}

			//Block out call attempt to any unavailable device
			if (currentItem.intercom.getInDnd()) {
				Intent intent = new Intent(mActivity, CallUnavailableActivity.class);
				intent.putExtra("com.galdetix.intercom.status", CallUnavailableActivity.Status.DND);
				mActivity.startActivity(intent);
			} else if (currentItem.intercom.getIntercomState() == IntercomDevice.IntercomState.OFFLINE) {
				Intent intent = new Intent(mActivity, CallUnavailableActivity.class);
				intent.putExtra("com.galdetix.intercom.status", CallUnavailableActivity.Status.OFFLINE);
				mActivity.startActivity(intent);
			} else if (currentItem.intercom.getIntercomState() == IntercomDevice.IntercomState.MAX_CALLS) {
				Intent intent = new Intent(mActivity, CallUnavailableActivity.class);
				intent.putExtra("com.galdetix.intercom.status", CallUnavailableActivity.Status.BUSY);
				mActivity.startActivity(intent);
			} else {
				// Get the default intercom device
				mIntercomDevice = mActivity.getIntercomDevice();

				if (currentItem.intercom.getMonitorMode()) {
					// Monitor calls only receive audio and video and do not ring locally.
					mIntercomDevice.startMonitorCall(currentItem.intercom.getId(), IntercomDevice.IntercomAudioVideoType.RECEIVE_ONLY, IntercomDevice.IntercomAudioVideoType.RECEIVE_ONLY, IntercomDevice.IntercomRingType.NO_LOCAL_RING);
				} else {
					//If sending video, set receive video by default. Otherwise only receive.
					IntercomDevice.IntercomAudioVideoType receiveVideoPreference = IntercomDevice.IntercomAudioVideoType.RECEIVE_ONLY;
					if (mIntercomDevice.getSendVideo() || mIntercomDevice.getUseAlternateCamera()) {
						receiveVideoPreference = IntercomDevice.IntercomAudioVideoType.TRANSMIT_RECEIVE;
					}

					//Set up session that we are making an outgoing video call
					mIntercomDevice.setSendVideoForSession(mIntercomDevice.getUseAlternateCamera() || (!mIntercomDevice.getUseAlternateCamera() && mIntercomDevice.getSendVideo()));

					//Mobile users with the alternate camera fall back to a one-way video setup.
					if (currentItem.intercom.getIsMobileUser() && mIntercomDevice.getUseAlternateCamera()) {
						receiveVideoPreference = IntercomDevice.IntercomAudioVideoType.RECEIVE_ONLY;
					}

					//External or intercom devices
					if (currentItem.intercom.getIsExternal()) {
						// External devices are dialed by SIP address of record, not by device id.
						mIntercomDevice.startExternalCall(currentItem.intercom.getSipAOR(), IntercomDevice.IntercomAudioVideoType.TRANSMIT_RECEIVE, receiveVideoPreference, IntercomDevice.IntercomRingType.USE_LOCAL_RING);
					} else {
						mIntercomDevice.startCall(currentItem.intercom.getId(), IntercomDevice.IntercomAudioVideoType.TRANSMIT_RECEIVE, receiveVideoPreference, IntercomDevice.IntercomRingType.USE_LOCAL_RING);
					}
				}
			}
		} else if (currentItem.intercomGroup != null) {
			List<IntercomDevice> deviceList = currentItem.intercomGroup.getIntercomDeviceList();

			if (!canInitiateNewCall()) {
				Intent intent = new Intent(mActivity, CallUnavailableActivity.class);
				intent.putExtra("com.galdetix.intercom.status", CallUnavailableActivity.Status.BUSY);
				mActivity.startActivity(intent);
			} else if (!mActivity.hasAvailableStations(deviceList)) {
				Intent intent = new Intent(mActivity, CallUnavailableActivity.class);
				intent.putExtra("com.galdetix.intercom.status", CallUnavailableActivity.Status.NO_STATIONS);
				mActivity.startActivity(intent);
			} else {
				//Send group call
				mIntercomDevice = mActivity.getIntercomDevice();
				mIntercomDevice.setSendVideoForSession(false);
				mIntercomDevice.startGroupCall(currentItem.getId(), IntercomDevice.IntercomAudioVideoType.TRANSMIT_ONLY, IntercomDevice.IntercomAudioVideoType.NONE, IntercomDevice.IntercomRingType.NO_LOCAL_RING);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Initialize the GUI once the view is created.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		init(view);
	}

	@Override
	public void intercomUpdated(IntercomDevice updatedIntercom) {
		// GUI updates are made on the main thread.
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				//repopulate the GUI
				buildQuickDialMap();

				//handle empty case
				showAvailableItems();

				// Inject the new data into the adapter and redraw the data
				mAdapter.setQuickDialMap(mQuickDialMap);
				mAdapter.notifyDataSetChanged();
			}
		});
	}

	//region PRIVATE

	/**
	 * Build the Adapter data. This data will be passed to the
	 * {@code QuickDialAdapter} to repopulate the GridView.
	 */
	private void buildQuickDialMap() {
		mIntercomList = mActivity.getIntercomList();

		synchronized (mQuickDialLock) {
			// A new map is built on each rebuild, so the adapter must be handed it again through
			// setQuickDialMap.
			mQuickDialMap = new LinkedHashMap<String, QuickDialItem>();
			QuickDialItem qdItem;
			mCustomBroadcastItem = new QuickDialItem(QuickDialType.CUSTOM);

			synchronized (_intercomGroupList) {
				for (IntercomGroup group : _intercomGroupList) {
					if (group != null) {
						qdItem = new QuickDialItem(QuickDialType.GROUP);
						qdItem.setIntercomGroup(group);
						// Groups and devices share one key space of id strings. A device whose id
						// equals a group id is put under a separate key, so both tiles show.
						mQuickDialMap.put(qdItem.getId(), qdItem);
						// When a group's id is "0", the custom broadcast tile is put under key
						// "-1" right after it, and the LinkedHashMap keeps that order in the grid.
						// With no group "0", the item built above is never put into the map and
						// the custom tile does not show.
						if (qdItem.getId().equals("0")) {
							mCustomBroadcastItem = new QuickDialItem(QuickDialType.CUSTOM);
							mQuickDialMap.put("-1", mCustomBroadcastItem);
						}
					}
				}
			}

			synchronized (mIntercomList) {
				for (IntercomDevice i : mIntercomList) {
					// Excludes the local device by reference, so it never appears as a tile.
					if(i != null && i != _intercomDevice) {
						qdItem = new QuickDialItem(QuickDialType.DEVICE);
						qdItem.setIntercom(i);
						String key = qdItem.getId();
						if (mQuickDialMap.containsKey(key)) {
							key = "device:" + key;
						}
						mQuickDialMap.put(key, qdItem);
					}
				}
			}
		}
	}

	/**
	 * Initialize the QuickDialMap and set up the GridView
	 */
	private void init(View view) {
		// The map must exist before the adapter is created from it.
		buildQuickDialMap();

		//handle empty case
		showAvailableItems();

		//Assign the adapter
		mQuickDialGridView = (GridView) view.findViewById(R.id.gvQuickDial);
		mQuickDialGridView.setOnItemClickListener(this);

		mAdapter = new QuickDialAdapter(mActivity, mQuickDialMap, mActivity.getAgent());
		mQuickDialGridView.setAdapter(mAdapter);
		mAdapter.notifyDataSetChanged();

		mAdapter.setGroupEditIconClickListener(this);
	}

	private void showAvailableItems() {
		// The empty-state view is looked up in the activity's layout, not this fragment's view.
		View tv = getActivity().findViewById(R.id.tvIntercomNoItemsToShow);

		// Group entries count too, so the empty text shows only when there are no groups and no
		// other devices.
		if (mQuickDialMap.size() == 0) {
			Log.e(TAG, "No intercom devices found!");
			tv.setVisibility(View.VISIBLE);
		} else {
			Log.i(TAG, String.format("QuickDial list size: %s", mQuickDialMap.size()));
			tv.setVisibility(View.GONE);
		}
	}

	private void toggleEditMode() {
		// Edit mode state lives on the activity, where other code can read it.
		mActivity.isInEditMode = mAdapter.toggleEditMode();

		//In edit mode, item clicks do not place calls.
		mQuickDialGridView.setOnItemClickListener(mActivity.isInEditMode ? null : this);
	}

	/**
	 * Determine whether a new call is possible based on the local intercom device state.
	 */
	private boolean canInitiateNewCall() {
		IntercomDevice device = mActivity.getIntercomDevice();

		// With no local device, no new call is allowed.
		if (device != null) {
			if (device.getIntercomState() != IntercomDevice.IntercomState.MAX_CALLS) {
				return true;
			}
		}

		return false;
	}

	//endregion
}
