/*
 * Builds the GET_NEXT_EVENTS request that fetches one page of an open history query, naming the
 * query ID, the starting offset and the page length. The values come from setQueryId, setOffset
 * and setLength. getParser hands this command to the next-history parser together with the reply.
 */
package com.galdetix.director.command;

import com.galdetix.director.device.HistoryAgent;
import com.galdetix.director.parser.GetNextHistoryQueryParser;
import com.galdetix.director.parser.ParserFactory;
import com.galdetix.director.parser.ResponseParser;

public class GetNextHistoryRecordsCommand
  extends SendToDeviceCommand
{
  private HistoryAgent mAgent;
  /**
   * Defaults are offset -1, length 0 and an empty query ID. Unlike the begin request, all three
   * params are always sent, so callers should set them first.
   */
  private int _offset = -1;
  private int _length = 0;
  private String _queryId = "";
  
  public HistoryAgent getAgent()
  {
    return this.mAgent;
  }
  
  @Override
  public String getCommandString(long seq)
  {
    setAsync(false);
    setExpectsResponse(true);
    // The query ID is typed STRING while offset and length are typed INTEGER; an offset of 20 with
    // length 10 sends OFFSET 20 and LENGTH 10.
    String params = "" + "<param><name>QUERY_ID</name><value type=\"STRING\"><static>" + this._queryId + "</static></value></param>" + "<param><name>OFFSET</name><value type=\"INTEGER\"><static>" + this._offset + "</static></value></param>" + "<param><name>LENGTH</name><value type=\"INTEGER\"><static>" + this._length + "</static></value></param>";
    setExtraParameters(params);
    setCommand("GET_NEXT_EVENTS");
    return super.getCommandString(seq);
  }
  
  public int getOffset()
  {
    return this._offset;
  }
  
  @Override
  public ResponseParser getParser()
  {
    GetNextHistoryQueryParser parser = ParserFactory.GetNextHistoryProvider.get();
    parser.setCommand(this);
    return parser;
  }
  
  public String getQueryId()
  {
    return this._queryId;
  }
  
  public void setAgent(HistoryAgent agent)
  {
    this.mAgent = agent;
  }
  
  public void setLength(int length)
  {
    this._length = length;
  }
  
  public void setOffset(int offset)
  {
    this._offset = offset;
  }
  
  public void setQueryId(String queryId)
  {
    this._queryId = queryId;
  }
  
  @Override
  public boolean requiresResponse()
  {
    return true;
  }
}
