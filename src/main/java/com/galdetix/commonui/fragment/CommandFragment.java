/*
 * A headless, retained fragment that runs agent commands for an activity. It can be found again
 * under one fixed tag. A command runs at once when the UI is on screen or a network connection
 * exists; otherwise it is held and retried the next time the fragment attaches to an activity.
 */
package com.galdetix.commonui.fragment;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.galdetix.agent.accessagent.AccessAgentCommand;
import com.galdetix.agent.accessagent.AccessAgentInvoker;
import com.galdetix.commonui.util.UiUtils;
import com.galdetix.corelib.net.NetUtils;

public class CommandFragment extends Fragment implements AccessAgentInvoker
{
    public static final String TAG = "commandInvokerFragmentTAG";

    // ////////////////////////////////////////////////////////////////////
    // Queuing code
    private AccessAgentCommand mQueuedCommand = null;

    // ////////////////////////////////////////////////////////////////////
    // Public fragment functions

    private static Fragment addFragment(FragmentActivity activity) {
        FragmentManager fm = activity.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment fragment = fm.findFragmentByTag(TAG);
        if (fragment != null) {
            ft.remove(fragment);
            ft.commit();
        }

        // Commits are asynchronous, so the new fragment is not added until the transaction
        // executes; until then execute() ignores commands.
        fragment = new CommandFragment();
        fragment.setRetainInstance(true);
        ft.add(fragment, TAG);
        ft.commit();
        return fragment;
    }

    /**
     * Returns the existing tagged instance when there is one and creates one only when none is
     * found.
     */
    public static Fragment getFragment(FragmentActivity activity)
    {
        FragmentManager fm = activity.getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag(TAG);
        if (fragment == null)
        {
            fragment = addFragment(activity);
        }

        return fragment;
    }

    public static void removeFragment(FragmentActivity activity) {
        FragmentManager fm = activity.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment fragment = fm.findFragmentByTag(TAG);
        if (fragment != null) {
            ft.remove(fragment);
            ft.commit();
        }
    }

    // ////////////////////////////////////////////////////////////////////
    // AccessAgentInvoker implementation

    /**
     * Convenience to the client so they don't have to check this if they are just trying to execute
     */
    @Override
    public void execute(AccessAgentCommand command)
    {
        // Null commands and calls while the fragment is not added are silently dropped. Only one
        // command is held, so if two arrive offline, the second replaces the first.
        if (isAdded())
        {
            if (command != null)
            {
                if (UiUtils.isOnScreen() || NetUtils.hasInternetConnection(getActivity(), false))
                {
                    command.execute();
                }
                else
                {
                    mQueuedCommand = command;
                }
            }
        }
    }

    // ////////////////////////////////////////////////////////////////////
    // Fragment override functions

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // Retained fragments re-attach when the activity is recreated, so this is where a held
        // command gets its retry. If conditions still fail, it stays held until a later attach.
        if (mQueuedCommand != null)
        {
            if (UiUtils.isOnScreen() || NetUtils.hasInternetConnection(getActivity(), false))
            {
                mQueuedCommand.execute();
                mQueuedCommand = null;
            }
        }
    }
}
