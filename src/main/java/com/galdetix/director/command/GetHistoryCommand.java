/*
 * Builds the BEGIN_QUERY_EVENTS device request that opens a history query, adding one param
 * element for each filter that is set. Callers set timestamps, severity, name, device IDs,
 * category and type through setters, then getCommandString assembles them and hands off to the
 * inherited SendToDeviceCommand builder. getParser passes this command to the begin-history
 * parser. The setQueryID and setErrorCode setters record the outcome and flip isComplete or
 * isError.
 */
package com.galdetix.director.command;

import android.text.TextUtils;

import com.galdetix.director.device.HistoryAgent;
import com.galdetix.director.parser.BeginHistoryQueryParser;
import com.galdetix.director.parser.ParserFactory;
import com.galdetix.director.parser.ResponseParser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class GetHistoryCommand
  extends SendToDeviceCommand
{
  /**
   * _errorCode stays 0 and _isError stays false until setErrorCode runs. _queryID stays null until
   * setQueryID runs, which also marks the query complete.
   */
  private int _errorCode = 0;
  private String _queryID = null;
  private boolean _isComplete = false;
  private boolean _isError = false;
  /**
   * Timestamps default to 0, which still passes the >= 0 test, so BEGIN_TS and END_TS are sent as
   * 0. Setting a negative value leaves that param out.
   */
  private long _beginTS = 0L;
  private long _endTS = 0L;
  private String _severity = "";
  private String _fqn = "";
  private Collection<Integer> _deviceIds = new ArrayList<Integer>();
  private String _category = "";
  private String _subCategory = "";
  private String _type = "";
  private HistoryAgent mAgent;
  
  /**
   * Joins the IDs with commas in insertion order, adding a comma only once the builder is
   * non-empty; IDs 3 then 7 give "3,7". Duplicates are kept because the ArrayList does not remove
   * them.
   */
  private CharSequence getDeviceIds()
  {
    StringBuilder builder = new StringBuilder();
    Iterator<Integer> iterator = _deviceIds.iterator();
    while (iterator.hasNext())
    {
      int id = iterator.next().intValue();
      if (builder.length() > 0) {
        builder.append(',');
      }
      builder.append(id);
    }
    return builder;
  }
  
  public void addDeviceId(int deviceId)
  {
    _deviceIds.add(Integer.valueOf(deviceId));
  }
  
  public HistoryAgent getAgent()
  {
    return this.mAgent;
  }
  
  @Override
  public String getCommandString(long seq)
  {
    // params is rebuilt from empty on every call, so calling this more than once does not pile up
    // filters.
    String params = "";
    setAsync(false);
    if (this._beginTS >= 0L) {
      params = params + "<param><name>BEGIN_TS</name><value type=\"STRING\"><static>" + this._beginTS + "</static></value></param>";
    }
    if (this._endTS >= 0L) {
      params = params + "<param><name>END_TS</name><value type=\"STRING\"><static>" + this._endTS + "</static></value></param>";
    }
    // TextUtils.isEmpty treats both null and "" as unset, so passing null to a string setter drops
    // that filter.
    if (!TextUtils.isEmpty(this._severity)) {
      params = params + "<param><name>SEVERITY</name><value type=\"STRING\"><static>" + this._severity + "</static></value></param>";
    }
    if (!TextUtils.isEmpty(this._fqn)) {
      params = params + "<param><name>FULLY_QUALIFIED_NAME</name><value type=\"STRING\"><static>" + this._fqn + "</static></value></param>";
    }
    if (this._deviceIds.size() > 0) {
      params = params + "<param><name>DEVICE_IDS</name><value type=\"STRING\"><static>" + getDeviceIds() + "</static></value></param>";
    }
    if (!TextUtils.isEmpty(this._category)) {
      params = params + "<param><name>CATEGORY</name><value type=\"STRING\"><static>" + this._category + "</static></value></param>";
    }
    if (!TextUtils.isEmpty(this._subCategory)) {
      params = params + "<param><name>SUBCATEGORY</name><value type=\"STRING\"><static>" + this._subCategory + "</static></value></param>";
    }
    if (!TextUtils.isEmpty(this._type)) {
      params = params + "<param><name>TYPE</name><value type=\"STRING\"><static>" + this._type + "</static></value></param>";
    }
    // These values are set before super.getCommandString, which runs last so the inherited builder
    // sees this call's parameters.
    setExtraParameters(params);
    setCommand("BEGIN_QUERY_EVENTS");
    setExpectsResponse(true);
    return super.getCommandString(seq);
  }
  
  public int getErrorCode()
  {
    return this._errorCode;
  }
  
  @Override
  public ResponseParser getParser()
  {
    BeginHistoryQueryParser parser = ParserFactory.GetBeginHistoryProvider.get();
    // The parser is given a reference to this command along with the reply it parses.
    parser.setCommand(this);
    return parser;
  }
  
  public String getQueryID()
  {
    return this._queryID;
  }
  
  public boolean isComplete()
  {
    return this._isComplete;
  }
  
  public boolean isError()
  {
    return this._isError;
  }
  
  public void setAgent(HistoryAgent agent)
  {
    this.mAgent = agent;
  }
  
  public void setBeginTS(long beginTS)
  {
    this._beginTS = beginTS;
  }
  
  public void setCategory(String category)
  {
    this._category = category;
  }
  
  public void setEndTS(long endTS)
  {
    this._endTS = endTS;
  }
  
  public void setErrorCode(int errorCode)
  {
    this._isError = true;
    this._errorCode = errorCode;
  }
  
  public void setFullyQualifiedName(String fqn)
  {
    this._fqn = fqn;
  }
  
  public void setQueryID(String queryID)
  {
    this._queryID = queryID;
    this._isComplete = true;
  }
  
  public void setSeverity(String severity)
  {
    this._severity = severity;
  }
  
  public void setSubCategory(String subCategory)
  {
    this._subCategory = subCategory;
  }
  
  public void setType(String type)
  {
    this._type = type;
  }
  
  @Override
  public boolean requiresResponse()
  {
    return true;
  }
}
