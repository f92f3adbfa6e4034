/*
 * Exercises the C4ActionBar component: the activity supplies its own bar builder with four icon
 * tabs, a room filter and four actions, and answers the tab, title, action and location callbacks
 * with short toasts. onCreate calls C4ActionBar.initialize(this) only after the superclass is set
 * up. onResumeFragments then forwards to the bar fetched with C4ActionBar.getBar(this) by calling
 * its onBarResumeFragments.
 */
package com.galdetix.commonui.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.galdetix.commonui.R;
import com.galdetix.commonui.adapter.C4TabPagerAdapter;
import com.galdetix.commonui.component.C4ActionBar;
import com.galdetix.commonui.component.LocationsSelectorBuilder;
import com.galdetix.commonui.objects.C4ActionItem;
import com.galdetix.commonui.objects.C4TabItem;
import com.galdetix.commonui.util.UiUtils;
import com.galdetix.director.data.Location;

public class ActionBarTestActivity extends NavigationActivity 
			implements C4ActionBar.C4ActionBarBuilder, 
				C4TabPagerAdapter.OnTabClicked, 
				C4ActionBar.C4TitleClick, 
				C4ActionBar.C4ActionItemClick, 
				C4ActionBar.C4LocationSelection {

	/**
	 * Accepts every location, so the room filter built in addRoomFilter excludes nothing.
	 */
	private LocationsSelectorBuilder.LocationsFilter mLocationsFilter = new LocationsSelectorBuilder.LocationsFilter() {
		
		@Override
		public boolean includeLocation(Location l) {
			return true;
		}
	};
	
	/**
	 * Puts a button labelled "A" on the builder's left side; tapping it shows a short toast
	 * through the application context.
	 */
	public void addCustomLeftView(C4ActionBar.Builder builder) {
		Button b = new Button(this);
		b.setText("A");
		b.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Toast.makeText(getApplicationContext(), "HELLO BUTTON", Toast.LENGTH_SHORT).show();
			}
		});
		builder.addLeftView(b);
	}
	
	/**
	 * Same as addCustomLeftView, but labelled "B" and passed to addRightView.
	 */
	public void addCustomRightView(C4ActionBar.Builder builder) {
		Button b = new Button(this);
		b.setText("B");
		b.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Toast.makeText(getApplicationContext(), "HELLO BUTTON", Toast.LENGTH_SHORT).show();
			}
		});
		builder.addRightView(b);
	}
	
	public void addIcon(C4ActionBar.Builder builder) {
		builder.addIcon(R.mipmap.ic_launcher);
	}
	
	public void addRoomFilter(C4ActionBar.Builder builder) {
		// getProject() is called twice, once for the project and once for its current room; if it
		// returns null this line throws NullPointerException.
		builder.addRoomFilter_LoadFromCurrentBuilding(_director.getProject(), _director.getProject().getCurrentRoom(), mLocationsFilter);
	}
	
	public void addTitle(C4ActionBar.Builder builder) {
		builder.addTitle("Hello World We have Something Nice for You");
	}
	
	@Override
	public C4ActionBar.Builder buildC4ActionBar(FragmentActivity activity) {
		
		// Created with the support Fragment type argument but stored as a raw Builder, so the
		// later builder calls are unchecked.
		C4ActionBar.Builder builder = new C4ActionBar.Builder<android.support.v4.app.Fragment>(activity);
		
		builder.addIconTab("GOOGLE", "Google", R.mipmap.ic_launcher);
		builder.addIconTab("BING", "Bing", R.drawable.ico_attention);
		builder.addIconTab("YAHOO", "Yahoo!", R.mipmap.ic_launcher);
		builder.addIconTab("DOGPILE", "Dogpile", R.drawable.ico_attention);
		
		// "DOGPILE" refers to the key given to the last addIconTab call above.
		builder.setDefaultTab("DOGPILE");
		
		addRoomFilter(builder);
		
		builder.addAction("ACT 1", R.mipmap.ic_launcher, "Action 1");
		builder.addAction("ACT 2", R.mipmap.ic_launcher, "Action 2");
		
		builder.addAction("ACT 3", R.mipmap.ic_launcher, "Action 3");
		builder.addAction("ACT 4", R.mipmap.ic_launcher, "Action 4");
		
		return builder;
	}

	@Override
	protected View getInnerContentView() {
		// Inflated with a null parent, so the root's layout_ attributes are not turned into layout
		// parameters here.
		View rootView = getLayoutInflater().inflate(R.layout.com_c4action_bar_layout, null);
		
		return rootView;
	}

	@Override
	public void onActionItemClick(View parent, C4ActionItem item) {
		Toast.makeText(getApplicationContext(), "Action Clicked: " + item.getText(), Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		C4ActionBar.initialize(this);
	}

	@Override
	public void onLocationSelected(Location l) {
		// A null location is ignored and shows no toast.
		if(l!=null)
			Toast.makeText(getApplicationContext(), "Location Selected: " + l.getName(), Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Both results are discarded.
		UiUtils.isTablet(getApplicationContext());
		UiUtils.isInLandScapeMode(getApplicationContext());
		C4ActionBar.getBar(this);
	}

	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();
		
		C4ActionBar bar = C4ActionBar.getBar(this);
		
		// Forwarding is skipped when getBar returns null.
		if(bar!=null) bar.onBarResumeFragments();
	}
	
	@Override
	public void onTabReselected(C4TabItem tab, FragmentTransaction ft) {
		
		// Each tab callback shows a toast with the tab's title; the FragmentTransaction is not
		// used.
		Toast.makeText(getApplicationContext(), "onTabReselected: " + tab.getTitle(), Toast.LENGTH_SHORT).show();
		
	}

	@Override
	public void onTabSelected(C4TabItem tab, FragmentTransaction ft) {
		
		Toast.makeText(getApplicationContext(), "onTabSelected: " + tab.getTitle(), Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onTabUnselected(C4TabItem tab, FragmentTransaction ft) {
		
		Toast.makeText(getApplicationContext(), "onTabUnselected: " + tab.getTitle(), Toast.LENGTH_SHORT).show();
		
	}

	@Override
	public void onTitleContainerClick(View v) {
		Toast.makeText(getApplicationContext(), "Title Container Clicked", Toast.LENGTH_SHORT).show();
	}

}
