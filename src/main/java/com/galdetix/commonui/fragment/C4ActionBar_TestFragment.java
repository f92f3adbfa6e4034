/*
 * A throwaway fragment that logs each lifecycle callback it receives, tagging every entry with its
 * own identity so separate instances can be told apart in the log. It also inflates a layout whose
 * button label gets the fragment's tag appended.
 */
package com.galdetix.commonui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.galdetix.commonui.R;
import com.galdetix.util.Ln;

public class C4ActionBar_TestFragment extends Fragment
{		
	private static final String TAG = "XXXXXX";
	View mRootView;

	
	public C4ActionBar_TestFragment()
	{
		// The constructor logs too, so the log shows when a new instance is made rather than an
		// old one being reused.
		Ln.d(TAG, "Creating new fragment!");
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		Ln.d(TAG, "onActivityCreated(" + this + ")");
	}
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		Ln.d(TAG, "onAttach(" + this + ")");		
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// A retained instance is kept across activity recreation, so the constructor and onCreate
		// run once per instance while onAttach and onCreateView run again.
		this.setRetainInstance(true);
		Ln.d(TAG, "onCreate(" + this + ")");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		mRootView = inflater.inflate(R.layout.com_c4_actionbar_text_fragment, container, false);		
		
		Button b = (Button) mRootView.findViewById(R.id.button);
		// The label plus tag are joined as text, so "Button" with tag "tab1" becomes "Buttontab1";
		// a fragment added without a tag shows "null" appended.
		b.setText(b.getText() + this.getTag());
		
		return mRootView;
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		Ln.d(TAG, "onPause(" + this + ")");
	}

	
	@Override
	public void onResume()
	{
		super.onResume();
		Ln.d(TAG, "onResume(" + this + ")");
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		Ln.d(TAG, "onStart(" + this + ")");
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState)
	{
		super.onViewStateRestored(savedInstanceState);
		Ln.d(TAG, "onViewStateRestored(" + this + ")");
	}
	
	

}
