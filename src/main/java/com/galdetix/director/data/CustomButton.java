/*
 * Lists the calls a custom button offers: its ids, room, title identifier, screen assignment, and
 * press and release actions.
 */
package com.galdetix.director.data;

public interface CustomButton extends Flushable
{
	public int		getButtonID();
	public int		getButtonScreenID();
	public String	getButtonTitleIdentifier();
	public String	getName();
	public int		getRoomID();
	public void		pressButton();
	public void		releaseButton();
	public void		setButtonScreenID( int screenID );
}
