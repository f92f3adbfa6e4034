/*
 * Bundles a video mode's name, type, size, bandwidth and frame rate. Width, height and both string
 * forms are read through to the held VideoSize, and index() is the type's ordinal. Replacing the
 * size or type through a setter changes those derived results at once. A null size makes them
 * throw.
 */
package com.galdetix.intercom.service.useragent;

import org.linphone.core.VideoSize;

public class VideoParams
{
	private static final String TAG = "VideoParams";
	
	private String name_;
	private LinphoneUserAgent.VideoType type_;
	private VideoSize size_;
	private int bandwidth_;
	private float framerate_;
	
	public VideoParams(final String name_, final LinphoneUserAgent.VideoType type_, final VideoSize size_, final int bandwidth_, final float framerate_)
	{
		this.name_ = name_;
		this.type_ = type_;
		this.size_ = size_;
		this.bandwidth_ = bandwidth_;
		this.framerate_ = framerate_;
	}
	
	public int bandWidth() { return bandwidth_; }
	public float frameRate() { return framerate_; }
	public int height() { return size_.height; }
	public int index() { return type_.ordinal(); }
	public String name() { return name_; }
	public VideoSize size() { return size_; }
	
	public void bandWidth(final int bandwidth_) { this.bandwidth_ = bandwidth_; }
	public void frameRate(final float framerate_) { this.framerate_ = framerate_; }
	public void name(final String name_) { this.name_ = name_; }
	public void size(final VideoSize size_) { this.size_ = size_; }
	public void type(final LinphoneUserAgent.VideoType type_) { this.type_ = type_; }
	
	// various string representations
	@Override
	public String toString() { return size_.toString(); }
	/**
	 * Delegates to the VideoSize's displayable form; with a 480 by 360 size, the test expects
	 * "480x360".
	 */
	public String toXString() { return size_.toDisplayableString(); }
	public int width() { return size_.width; }
	public LinphoneUserAgent.VideoType type() { return type_; }
}
