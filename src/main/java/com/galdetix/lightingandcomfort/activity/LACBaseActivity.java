/*
 * Base for the lighting-and-comfort activities. It keeps a list of room key listeners and offers
 * each key press and release to them before normal handling, and it gives subclasses toolbar
 * helpers that ask the selected tab fragment about focus. Back is handled on key release by
 * calling onBackPressed and never reaches the listeners.
 */
package com.galdetix.lightingandcomfort.activity;

import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;

import com.galdetix.commonui.activity.NavigationActivity;
import com.galdetix.commonui.component.C4Toolbar;
import com.galdetix.commonui.util.RoomCommandUtils;
import com.galdetix.lightingandcomfort.R;
import com.galdetix.lightingandcomfort.fragment.LACBaseFragment;

import java.util.ArrayList;
import java.util.List;

public abstract class LACBaseActivity extends NavigationActivity {
    
    /**
     * Subclasses assign this field. It stays null until they do.
     */
    protected C4Toolbar mToolbar = null;

    private List<RoomCommandUtils.OnRoomKeyListener> keyListeners = new ArrayList<RoomCommandUtils.OnRoomKeyListener>();

    public void addKeyListener(RoomCommandUtils.OnRoomKeyListener listener) {
        keyListeners.add(listener);
    }

    protected boolean doGetFocusFromToolbar() {
        C4Toolbar toolbar = (C4Toolbar) findViewById(R.id.c4toolbar_id);
        if (toolbar != null) {
            Fragment selectedTabFragment = toolbar.getSelectedTabFragment();
            // Only LACBaseFragment tabs can take focus from the toolbar. Any other tab, a missing
            // tab or a missing toolbar gives false.
            if (selectedTabFragment != null && selectedTabFragment instanceof LACBaseFragment){
                return ((LACBaseFragment)selectedTabFragment).onGetFocusFromToolbar();
            }
        }
        return false;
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
        // The third argument is 0 on key down and 1 on key up. The superclass sees the key only
        // when no listener handled it.
        boolean handled = RoomCommandUtils.sendCommandToListeners(keyListeners, keyCode, 0);
        if (!handled) {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
    	// Back is consumed on release, so neither the listeners nor the superclass see it.
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		onBackPressed(); // back is handled here directly
    		return true;
    	}
        boolean handled = RoomCommandUtils.sendCommandToListeners(keyListeners, keyCode, 1);
        if (!handled) {
            handled = super.onKeyUp(keyCode, event);
        }

        return handled;
    }

    public void removeKeyListener(RoomCommandUtils.OnRoomKeyListener listener) {
        keyListeners.remove(listener);
    }

    @Override
    protected View getInnerContentView() {
        // No inner content by default. Subclasses such as BlindsActivity return their own layout.
        return null;
    }
}
