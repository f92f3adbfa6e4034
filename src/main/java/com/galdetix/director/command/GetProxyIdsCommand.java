/*
 * Builds a GetProxyIDs request that lists the protocol IDs read from the "protocolIds" metadata
 * list, wrapped in an ids element. It also declares a listener interface that receives the proxy
 * IDs for a given id.
 */
package com.galdetix.director.command;

import com.galdetix.director.parser.ParserFactory;
import com.galdetix.director.parser.ResponseParser;

import java.util.Iterator;
import java.util.List;

public class GetProxyIdsCommand
  extends Command
{
  protected static final String TAG = "GetProxyIdsCommand";
  
  protected GetProxyIdsCommand() {}
  
  @Override
  public String getCommandString(long seq)
  {
    List protocolIds = (List)getMetaData("protocolIds");
    // A missing or empty list yields null instead of a request string.
    if ((protocolIds == null) || (protocolIds.isEmpty())) {
      return null;
    }
    StringBuilder builder = new StringBuilder("<ids>");
    Iterator iterator = protocolIds.iterator();
    while (iterator.hasNext())
    {
      Integer id = (Integer)iterator.next();
      // Each entry is cast to Integer; IDs 5 and 9 produce
      // <ids><iditem>5</iditem><iditem>9</iditem></ids>.
      builder.append("<iditem>" + id + "</iditem>");
    }
    return "<c4soap name=\"GetProxyIDs\" async=\"False\" seq=\"" + seq + "\">" + "<param name=\"items\" type=\"string\">" + builder.append("</ids>").toString() + "</param>" + "</c4soap>";
  }
  
  @Override
  public ResponseParser getParser()
  {
    return ParserFactory.GetProxyIdsProvider.get();
  }
  
  @Override
  public boolean requiresResponse()
  {
    return true;
  }
  
  public static abstract interface ProxyListListener
  {
    public abstract void onGetProxyIds(int id, List<Integer> proxyIds);
  }
}
