/*
 * Pairs a STUN error code, such as 401, with its reason text.
 */
package org.valnolia.message;

public class ErrorAttribute
{
	private int code = 0;
	private String reason = "";

	public ErrorAttribute(int c, String r)
	{
		code = c;
		reason = r;
	}

	public int getCode()
	{
		return code;
	}

	public String getReason()
	{
		return reason;
	}

}
