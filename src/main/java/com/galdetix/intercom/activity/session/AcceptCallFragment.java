/*
 * Shows the incoming-call screen and chooses which answer buttons the activity's button bar
 * offers. The host must be an IntercomSessionActivity, since onAttach casts to it and later steps
 * read its session, remote intercom and controls. Lifecycle order matters: onAttach stores the
 * activity, onCreateView inflates the layout (the same one OutgoingGroupFragment uses), and
 * onViewCreated runs init, which reads the session, sets the title and icon, then builds the
 * buttons.
 */
package com.galdetix.intercom.activity.session;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdetix.intercom.IntercomSession;
import com.galdetix.intercom.R;
import com.galdetix.intercom.objects.CallButton;

import java.util.ArrayList;
import java.util.List;

public class AcceptCallFragment extends Fragment
{
    private IntercomSessionActivity mActivity;
    private IntercomSession mSession;
    private boolean mIsGroupCall = false;

    /**
     * Builds the button row from the group and door-station flags. A one-to-one call from a
     * non-door station gets accept-audio, reject and accept-video. The same call from a door
     * station drops video. A group call gets only reject.
     */
    private void generateButtonList()
    {
        List<CallButton> callButtons = new ArrayList<>();
        // A missing remote intercom counts as not being a door station, so video stays offered.
        boolean isDoorStation = mActivity.getRemoteIntercom() != null ?
                mActivity.getRemoteIntercom().getIsDoorStation() : false;

        if (!mIsGroupCall){
            callButtons.add(new CallButton.Builder().variant(getActivity(), CallButton.CallButtonVariant.ACCEPT_AUDIO).build());
        }

        callButtons.add(new CallButton.Builder().variant(getActivity(), CallButton.CallButtonVariant.REJECT).build());

        // video can only be accepted on one-to-one calls from stations that are not door stations
        if (!isDoorStation && !mIsGroupCall)
        {
            callButtons.add(new CallButton.Builder().variant(getActivity(), CallButton.CallButtonVariant.ACCEPT_VIDEO).build());

            if (mIsGroupCall && mSession != null)
            {
                mSession.killAcceptWaitTimer();
            }
        }

        // The buttons are passed as a single list so that their order stays as built above.
        mActivity.mAvButtonControl.showCallButtons(callButtons, false);
    }

    private void init(View v)
    {
        // The group flag must be set here before generateButtonList runs, because both the icon
        // and the buttons depend on it. With no session, the call is treated as one-to-one.
        mSession = mActivity.getActiveSession();
        mIsGroupCall = mSession != null ? mSession.isGroupCall() : false;
        mActivity.mAvButtonControl.showAllControls(false);
        mActivity.mHeaderControl.showInCallButtons(false, false);

        // indicate the caller
        String room = this.getString(R.string.intercom_unknown);
        // The title falls back to the "unknown" string when no remote intercom is known.
        if (mActivity.getRemoteIntercom() != null)
        {
            room = mActivity.getRemoteIntercom().getRoomName();
        }
        mActivity.setTitle(String.format(this.getString(R.string.int_accept_call_from), room));

        ((ImageView) v.findViewById(R.id.int_image_broadcast)).setImageDrawable(getResources().getDrawable(
            mIsGroupCall ? R.drawable.int_broadcast : R.drawable.int_station_ico_microphone));


        // The session title only fills the status text on one-to-one calls. Group calls keep the
        // layout's own text.
        if (!mIsGroupCall && mSession != null){
            ((TextView) v.findViewById(R.id.int_status_text)).setText(mSession.getSessionTitle());
        }

        generateButtonList();
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState)
    {
        super.onViewCreated(v, savedInstanceState);
        init(v);
    }

    @Override
    public View onCreateView(LayoutInflater inflate, ViewGroup container, Bundle savedInstanceState)
    {

        View v = inflate.inflate(R.layout.fragment_session_broadcast, container, false);
        return v;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // This cast throws ClassCastException if the fragment is attached to any other activity
        // type.
        mActivity = (IntercomSessionActivity) activity;
    }
}
