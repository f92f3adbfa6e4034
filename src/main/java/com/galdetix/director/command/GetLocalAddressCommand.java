/*
 * Sends a parameterless GetLocalAddress call, marked synchronous and stamped with the caller's
 * sequence number. The reply is decoded by the GetLocalAddressProvider parser under response type
 * code 60.
 */
package com.galdetix.director.command;

import com.galdetix.director.parser.ParserFactory;
import com.galdetix.director.parser.ResponseParser;

public class GetLocalAddressCommand
  extends Command
{
  public GetLocalAddressCommand()
  {
    this._responseType = 60;
  }
  
  @Override
  public String getCommandString(long seq)
  {
    return "<c4soap name=\"GetLocalAddress\" async=\"False\" seq=\"" + seq + "\"/>";
  }
  
  @Override
  public ResponseParser getParser()
  {
    return ParserFactory.GetLocalAddressProvider.get();
  }
  
  @Override
  public boolean requiresResponse()
  {
    return true;
  }
}
