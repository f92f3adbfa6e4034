/*
 * Builds a request asking the controller for proxy IDs keyed by one identity of this host: its
 * UUID, its host name or its local IP address. The constructor stores UUID as the "method"
 * metadata. getCommandString reads that entry back to pick which item to send, and falls back to
 * the IP address when the entry is absent. The reply is decoded by the parser from
 * GetDeviceIdProvider.
 */
package com.galdetix.director.command;

import com.galdetix.corelib.os.HostUtils;
import com.galdetix.director.parser.ParserFactory;
import com.galdetix.director.parser.ResponseParser;
import com.galdetix.util.Ln;
import com.galdetix.corelib.net.NetUtils;

public class GetDeviceIdCommand
  extends Command
{
  /**
   * Selects which host identity is sent; getValue returns the fixed int 0, 1 or 2.
   */
  public static enum DeviceRequestMethod
  {
    UUID(0),  HOST(1),  IP(2);
    
    private final int _type;
    
    private DeviceRequestMethod(int type)
    {
      _type = type;
    }
    
    public int getValue()
    {
      return _type;
    }
  }
  
  protected static final String TAG = "GetDeviceIdCommand";
  
  protected GetDeviceIdCommand()
  {
    // Response type code 76 is tied to this request. The method defaults to UUID, so the metadata
    // must be replaced to use another identity.
    _responseType = 76;
    addMetaData("method", GetDeviceIdCommand.DeviceRequestMethod.UUID);
  }
  
  @Override
  public String getCommandString(long seq)
  {
    String ipAddress = NetUtils.getLocalIpAddress();
    String uuid = HostUtils.getUuid();
    // The IP item is built first as the default, so both a null method and the IP case keep it
    // unchanged.
    String idItem = "<iditem type=\"ipaddress\">" + ipAddress + "</iditem>";
    GetDeviceIdCommand.DeviceRequestMethod method = (GetDeviceIdCommand.DeviceRequestMethod)getMetaData("method");
    if (method == null)
    {
      Ln.d("GetDeviceIdCommand", "GetDeviceId by IP", new Object[0]);
    }
    else
    {
      switch (method)
      {
      case UUID:
        Ln.d("GetDeviceIdCommand", "GetDeviceId by UUID", new Object[0]);
        idItem = "<iditem type=\"uuid\">" + uuid + "</iditem>";
        break;
      case HOST:
        Ln.d("GetDeviceIdCommand", "GetDeviceId by Host Name", new Object[0]);
        idItem = "<iditem type=\"hostname\">" + HostUtils.getC4HostName() + "</iditem>";
        break;
      default:
        Ln.d("GetDeviceIdCommand", "GetDeviceId by IP", new Object[0]);
        break;
      }
    }
    return "<c4soap name=\"GetProxyIDs\" async=\"False\" seq=\"" + seq + "\">" + "<param name=\"items\" type=\"xml\">" + "<GetProxyIDs>" + idItem + "</GetProxyIDs>" + "</param>" + "</c4soap>";
  }
  
  @Override
  public ResponseParser getParser()
  {
    return ParserFactory.GetDeviceIdProvider.get();
  }
  
  @Override
  public boolean requiresResponse()
  {
    return true;
  }
}
