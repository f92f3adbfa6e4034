/*
 * Builds the AuthenticatePassword SOAP request that carries the user's password. It marks itself
 * as an authentication command that needs a reply, and hands replies to the authenticate-password
 * parser.
 */
package com.galdetix.director.command;

import outline.string.concat.helpers.StringConcat;

import com.galdetix.director.parser.ParserFactory;
import com.galdetix.director.parser.ResponseParser;
import com.galdetix.util.StringUtil;

public class AuthenticatedPasswordCommand extends Command {
	
	private String mPassword;
	
	public AuthenticatedPasswordCommand(){
		super();

	}

	@Override
	public String getCommandString(long seq) {
		// A null password is sent as an empty param; any other password has its XML special
		// characters encoded so they are not read as markup.
		return StringConcat.appendTwo(StringConcat.newBuilder("<c4soap name=\"AuthenticatePassword\" async=\"False\" seq=\"1\"><param name=\"password\" type=\"string\">"), mPassword == null ? "" : StringUtil.addEncodedXMLCharacters(mPassword), "</param></c4soap>");
	}

	@Override
	public ResponseParser getParser() {
		return ParserFactory.AuthenticatePasswordProvider.get();
	}
	public void setPassword(String password){
		mPassword = password;
	}
	@Override
	public boolean isForAuthentication(){
		return true;
	}

	@Override
	public boolean requiresResponse(){
		return true;
	}
}
