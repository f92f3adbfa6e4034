/*
 * Device request that always expects a reply and parses it with the parser from
 * LightingScenesParserProvider. The command text comes from the inherited SendToDeviceCommand,
 * since it is not overridden here.
 */
package com.galdetix.director.command;

import com.galdetix.director.parser.ParserFactory;
import com.galdetix.director.parser.ResponseParser;

public class GetLightingSceneCommand
  extends SendToDeviceCommand
{
  public GetLightingSceneCommand() {}
  
  @Override
  public ResponseParser getParser()
  {
    return ParserFactory.LightingScenesParserProvider.get();
  }
  
  @Override
  public boolean requiresResponse()
  {
    return true;
  }
}
