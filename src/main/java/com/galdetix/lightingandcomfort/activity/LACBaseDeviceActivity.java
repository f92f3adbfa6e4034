/*
 * Device-screen counterpart of LACBaseActivity, with the same listener list and the same
 * back-on-release handling. On key down, DPAD_UP is first offered to a pool or thermostat-humidity
 * tab fragment so that it can move focus to its tab view.
 */
package com.galdetix.lightingandcomfort.activity;

import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;

import com.galdetix.commonui.activity.DeviceActivity;
import com.galdetix.commonui.component.C4Toolbar;
import com.galdetix.commonui.util.RoomCommandUtils;
import com.galdetix.lightingandcomfort.R;
import com.galdetix.lightingandcomfort.fragment.PoolFragmentBase;
import com.galdetix.lightingandcomfort.fragment.ThermostatHumidityFragment;

import java.util.ArrayList;
import java.util.List;

public class LACBaseDeviceActivity extends DeviceActivity {
    
    /**
     * Listeners are asked in the order they were added, through RoomCommandUtils.
     */
    private List<RoomCommandUtils.OnRoomKeyListener> keyListeners = new ArrayList<RoomCommandUtils.OnRoomKeyListener>();

    public void addKeyListener(RoomCommandUtils.OnRoomKeyListener listener) {
        keyListeners.add(listener);
    }

    public boolean isFragmentActive(Fragment fragment) {
        C4Toolbar toolbar = (C4Toolbar) findViewById(R.id.c4toolbar_id);
        if (toolbar != null) {
            Fragment selectedTabFragment = toolbar.getSelectedTabFragment();
            if (selectedTabFragment != null && selectedTabFragment.equals(fragment)){
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        C4Toolbar toolbar = (C4Toolbar) findViewById(R.id.c4toolbar_id);
        if (toolbar != null){
            Fragment selectedTabFragment = toolbar.getSelectedTabFragment();
            // If the fragment takes focus, the event is consumed. If not, it goes straight to the
            // superclass and the key listeners are skipped. Example: DPAD_UP on a pool tab whose
            // tab view cannot take focus goes to super.onKeyDown only.
            if (selectedTabFragment instanceof PoolFragmentBase && keyCode == KeyEvent.KEYCODE_DPAD_UP) {
               if (!((PoolFragmentBase) selectedTabFragment).requestFocusForTabView()) {
                   return super.onKeyDown(keyCode, event);      
               } else {
                   return true;
               }
            } else if (selectedTabFragment instanceof ThermostatHumidityFragment && keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                if (!((ThermostatHumidityFragment) selectedTabFragment).requestFocusForTabView()) {
                    return super.onKeyDown(keyCode, event);      
                } else {
                    return true;
                }
             }
         }        
        // Other keys, other tabs or no toolbar: listeners are asked first with 0 for key down,
        // then the superclass if none handled it.
        boolean handled = RoomCommandUtils.sendCommandToListeners(keyListeners, keyCode, 0);
        if (!handled) {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
    	// Back is consumed on release and handled here rather than by listeners or the superclass.
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		onBackPressed(); // back is handled here directly
    		return true;
    	}
        // 1 marks key up to the listeners.
        boolean handled = RoomCommandUtils.sendCommandToListeners(keyListeners, keyCode, 1);
        if (!handled) {
            handled = super.onKeyUp(keyCode, event);
        }

        return handled;
    }

    public void removeKeyListener(RoomCommandUtils.OnRoomKeyListener listener) {
        // Removes the first matching listener and does nothing if it is absent.
        keyListeners.remove(listener);
    }

	@Override
	protected View getInnerContentView() {
		// No inner content by default.
		return null;
	}
}
