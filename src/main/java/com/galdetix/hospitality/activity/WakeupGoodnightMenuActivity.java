/*
 * Shows the room's wake-up and goodnight entries in a list and opens the matching settings screen
 * when one is chosen. Each resume checks that a room and project exist, rebuilds the adapter,
 * starts the settings manager for the room and registers for bus events; each pause stops the
 * manager and unregisters. Wake-up, goodnight and timer events all refresh the list icons from the
 * manager on the UI thread.
 */
package com.galdetix.hospitality.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.squareup.otto.Subscribe;

import com.galdetix.bus.BusProvider;
import com.galdetix.commonui.activity.NavigationActivity;
import com.galdetix.director.data.Room;
import com.galdetix.hospitality.R;
import com.galdetix.hospitality.adapter.WakeupGoodnightListAdapter;
import com.galdetix.hospitality.event.GoodnightChangedEvent;
import com.galdetix.hospitality.event.GoodnightTimerUpdateEvent;
import com.galdetix.hospitality.event.WakeupChangedEvent;
import com.galdetix.hospitality.manager.WakeupGoodnightSettingsManager;

import com.squareup.otto.Bus;

public class WakeupGoodnightMenuActivity extends NavigationActivity implements AdapterView.OnItemClickListener {

    private static final String TAG = WakeupGoodnightMenuActivity.class.getSimpleName();

    private AbsListView listView;

    private Bus bus;
    private WakeupGoodnightSettingsManager settingsManager;
    private WakeupGoodnightListAdapter adapter;
    /**
     * Guards stopManagerAndUnregisterWithBus so that a pause following an early-returning resume
     * neither stops a manager that was never started nor unregisters from the bus twice.
     */
    private boolean registeredWithBus;

    private void setupList() {
        // The adapter is recreated on each resume, using the project's 24-hour clock setting.
        adapter = new WakeupGoodnightListAdapter(this, _navigator.getCurrentProject().is24HourFormat());
        listView.setAdapter(adapter);
        listView.requestFocus();
    }

    /**
     * The manager is started before registering, so any event handlers that run after registration
     * can read the manager.
     */
    private void startManagerAndRegisterWithBus() {
        Room currentRoom = _navigator.getCurrentRoom();
        settingsManager = WakeupGoodnightSettingsManager.getInstance(_director.getProject(),
                currentRoom);
        settingsManager.start();
        bus.register(this);
        registeredWithBus = true;
    }

    private void stopManagerAndUnregisterWithBus(boolean isFinishing) {
        if (!registeredWithBus) {
            return;
        }
        registeredWithBus = false;
        // isFinishing is passed through so the manager can tell a final pause from a temporary
        // one.
        settingsManager.stop(isFinishing);
        bus.unregister(this);
    }

    /**
     * Bus events may arrive on another thread, so the adapter refresh is posted to the UI thread.
     */
    private void updateIcons() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.updateDevices(settingsManager);
            }
        });
    }

    @Override
    @SuppressLint("InflateParams")
    protected View getInnerContentView() {
        return _layoutInflater.inflate(R.layout.com_device_list_activity, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        listView = (AbsListView) findViewById(R.id.list_view);
        listView.setOnItemClickListener(this);
        bus = BusProvider.getBus();
    }

    @Subscribe
    public void onGoodnightChanged(GoodnightChangedEvent goodnightChangedEvent) {
        updateIcons();
    }

    @Subscribe
    public void onGoodnightTimerUpdated(GoodnightTimerUpdateEvent goodnightTimerUpdateEvent) {
        updateIcons();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent nextActivity = null;
        // Item 0 opens wake-up settings and item 1 opens goodnight settings; any other value does
        // nothing.
        Integer menuItem = adapter.getItem(position);
        if (menuItem == 0) {
            nextActivity = new Intent(this, WakeupSettingsActivity.class);
        } else if (menuItem == 1) {
            nextActivity = new Intent(this, GoodnightSettingsActivity.class);
        }

        if (nextActivity != null) {
            startActivity(nextActivity);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        stopManagerAndUnregisterWithBus(isFinishing());
    }

    @Override
    public void onResume() {
        super.onResume();

        // Leaves for home before anything is started when navigation state is missing, so
        // registeredWithBus stays false for the next pause.
        if (_navigator == null || _navigator.getCurrentRoom() == null || _director == null
                || _director.getProject() == null) {
            onGoHome();
            return;
        }

        setupList();
        startManagerAndRegisterWithBus();
    }

    @Subscribe
    public void onWakeupChanged(WakeupChangedEvent wakeupChangedEvent) {
        updateIcons();
    }
}
