/*
 * Shows the common-control sandbox layout and wires its three circular buttons to one click
 * handler that logs the clicked view's id. The casts assume the three ids are C4CircularButton
 * views in that layout.
 */
package com.galdetix.commonui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.galdetix.commonui.R;
import com.galdetix.commonui.component.C4CircularButton;
import com.galdetix.util.Ln;

public class C4ControlSandbox extends Activity implements View.OnClickListener { 

	C4CircularButton button1;
	C4CircularButton button2;
	C4CircularButton button3;
	
	@Override
	public void onClick(View v)
	{
		// Logged with an empty tag; the message is the numeric view id, not the button's name.
		Ln.d("", v.getId() + " button click detected");
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.com_c4_common_control_sandbox);
        
        button1 = (C4CircularButton)this.findViewById(R.id.circButton1);
        button1.setOnClickListener(this);
        
        button2 = (C4CircularButton)this.findViewById(R.id.circButton2);
        button2.setOnClickListener(this);
        
        button3 = (C4CircularButton)this.findViewById(R.id.circButton3);
        button3.setOnClickListener(this);
    }
}
