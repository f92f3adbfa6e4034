/*
 * Sends a parameterless GetProjectVersion call, marked synchronous and stamped with the sequence
 * number. It always expects a reply and parses it with the GetProjectVersionProvider parser.
 */
package com.galdetix.director.command;

import com.galdetix.director.parser.ParserFactory;
import com.galdetix.director.parser.ResponseParser;

public class GetProjectVersionCommand
  extends Command
{
  public GetProjectVersionCommand() {}
  
  @Override
  public String getCommandString(long seq)
  {
    return "<c4soap name=\"GetProjectVersion\" async=\"False\" seq=\"" + seq + "\"/>";
  }
  
  @Override
  public ResponseParser getParser()
  {
    return ParserFactory.GetProjectVersionProvider.get();
  }
  
  @Override
  public boolean requiresResponse()
  {
    return true;
  }
}
