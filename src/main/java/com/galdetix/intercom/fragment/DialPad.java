/*
 * Fragment for dialing a number. Key presses from DialPadView are added to the end of an EditText,
 * and the delete button removes the last character. The call button takes the host from the local
 * IntercomDevice's SIP AOR and starts an external call to the typed number there. The host
 * activity must be an IntercomActivity.
 */
package com.galdetix.intercom.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import intercom.logging.IntercomLogFormat;

import com.galdetix.director.device.IntercomDevice;
import com.galdetix.intercom.R;
import com.galdetix.intercom.activity.IntercomActivity;
import com.galdetix.intercom.view.DialPadView;

public class DialPad extends Fragment implements DialPadView.KeyPadListener, android.view.View.OnClickListener {

	private EditText 		displayNumber;
	private final String 	TAG = "DialPad";

	private void init(View view)
	{
		displayNumber = ((EditText) view.findViewById(R.id.etDialPad));
		// Input type 0 (TYPE_NULL) keeps the soft keyboard from editing the field, so digits come
		// only from the pad.
		displayNumber.setInputType( 0 );
		DialPadView dialPad = (DialPadView) view.findViewById(R.id.DialPadView);
		dialPad.setOnKeyPressedListener(this);
		View v = view.findViewById(R.id.bDialPad_call);
		v.setOnClickListener(this);

		v = view.findViewById(R.id.bDialPad_delete);
		v.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View view) 
	{
		if ( view.getId() == R.id.bDialPad_call )
		{
			String number = displayNumber.getText().toString();
			
			IntercomDevice id = ((IntercomActivity)getActivity()).getIntercomDevice();
			if ( id != null)
			{
				// Takes everything after the first '@', so "user@host" gives "host". With no '@',
				// indexOf gives -1 and the whole AOR is used.
				String host = id.getSipAOR().substring( id.getSipAOR().indexOf( '@' )+1 );
				String address = IntercomLogFormat.newBuilderPair(number, "@").append(host).toString();

				Log.d(TAG, "*** onClick: Starting call from dial pad to '" + address + "' ***");
				IntercomDevice.IntercomAudioVideoType captureType;
				// Outgoing video follows the device's send-video setting. The second argument to
				// startExternalCall is always TRANSMIT_RECEIVE, and the call rings locally.
				if (id.getSendVideo() == true)
                    captureType = IntercomDevice.IntercomAudioVideoType.TRANSMIT_RECEIVE;
                else
                    captureType = IntercomDevice.IntercomAudioVideoType.RECEIVE_ONLY;
				id.startExternalCall(address, IntercomDevice.IntercomAudioVideoType.TRANSMIT_RECEIVE, captureType, 
							 IntercomDevice.IntercomRingType.USE_LOCAL_RING);
			}
			else
			{
				Log.e(TAG, "*** onClick: Local Intercom device not found ***");
			}
		}
		else if ( view.getId() == R.id.bDialPad_delete )
		{
			String str = displayNumber.getText().toString();
			// An empty field is left as it is.
			if ( str.length() != 0 )
			{
				str = str.substring( 0, str.length() - 1 );
				displayNumber.setText( str );
			}
		}
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) 
	{
		Log.d(TAG, "New class created");
			
		return inflater.inflate(R.layout.dial_pad_layout, container, false);
	}

	@Override
	public void onKeyPressed(String keyPressed) 
	{
		String str = displayNumber.getText().toString();
		if ( str != null )
		{	
			// The pressed key's string is added after the current text.
			String tempStr = IntercomLogFormat.concatStrings(str, keyPressed);
			str = tempStr;
		}
		displayNumber.setText( str );

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) 
	{
		super.onViewCreated(view, savedInstanceState);
		init( view );
	}
	
}
