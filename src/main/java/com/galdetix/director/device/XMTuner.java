/*
 * Extends a tuner with XM category and channel browsing: categories and channels can be listed,
 * counted, or fetched by index or by number string, and a chosen channel can be applied. XMChannel
 * holds a categoryNumber string, the same kind of key that getCategoryFor and
 * getChannelsForCategory take.
 */
package com.galdetix.director.device;

import java.util.ArrayList;

public interface XMTuner extends Tuner {

	public static class XMCategory {
		public String name;
		public String number;
	}
	public static class XMChannel {
		public String name;
		public String number;
		public String categoryNumber;
	}
	public void applyXMChannel( XMChannel channel );
	public ArrayList<XMCategory> getCategories();
	public XMCategory getCategoryAt( int index );
	public XMCategory getCategoryFor( String categoryNumber );
	public XMChannel getChannelAt( int index );
	public XMChannel getChannelFor( String channelNumber );
	public ArrayList<XMChannel> getChannels();
	public ArrayList<XMChannel> getChannelsForCategory( String category );
	public String getCurrentCategoryName();
	public int getNumCategories();
	public int getNumChannels();
}
