/*
 * Sends a parameterless GetNetworkBindings call stamped with the sequence number. The constructor
 * sets response type code 11 and flags the command for authentication, and replies go to the
 * GetNetworkBindingsProvider parser.
 */
package com.galdetix.director.command;

import com.galdetix.director.parser.ParserFactory;
import com.galdetix.director.parser.ResponseParser;

public class GetNetworkBindingsCommand
  extends Command
{
  public GetNetworkBindingsCommand()
  {
    this._responseType = 11;
    setIsForAuthentication(true);
  }
  
  @Override
  public String getCommandString(long seq)
  {
    return "<c4soap name=\"GetNetworkBindings\" async=\"False\" seq=\"" + seq + "\"/>";
  }
  
  @Override
  public ResponseParser getParser()
  {
    return ParserFactory.GetNetworkBindingsProvider.get();
  }
  
  @Override
  public boolean requiresResponse()
  {
    return true;
  }
}
