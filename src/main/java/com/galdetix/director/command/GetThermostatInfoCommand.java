/*
 * Sends a thermostat query through SendToDevice, wrapping the command name chosen by setCommand in
 * a devicecommand element with empty params, addressed to the inherited device ID. The public
 * static strings hold the command names used here. Replies use response type 12 and the
 * ThermostatProvider parser.
 */
package com.galdetix.director.command;

import com.galdetix.director.parser.ParserFactory;
import com.galdetix.director.parser.ResponseParser;

public class GetThermostatInfoCommand
  extends DeviceCommand
{
  public static String GetExtrasSetup = "GET_EXTRAS_SETUP";
  public static String GetExtrasState = "GET_EXTRAS_STATE";
  public static String GetPresetEvents;
  public static String GetPresets;
  public static String GetSchedule = "QUERY_SCHEDULE";
  public static String GetSetup;
  public static String GetState;
  private String _currentCommand;
  
  public GetThermostatInfoCommand() {}
  
  @Override
  public String getCommandString(long seq)
  {
    // setCommand must run first; otherwise _currentCommand is null and string concatenation writes
    // the word null as the command.
    return "<c4soap name=\"SendToDevice\" async=\"0\" seq=\"" + seq + "\">" + "<param name=\"iddevice\" type=\"number\">" + _deviceID + "</param>" + "<param name=\"data\" type=\"string\">" + "<devicecommand>" + "<command>" + _currentCommand + "</command>" + "<params></params>" + "</devicecommand>" + "</param>" + "</c4soap>";
  }
  
  public int getDeviceID()
  {
    return _deviceID;
  }
  
  @Override
  public int getResponseType()
  {
    return 12;
  }
  
  @Override
  public ResponseParser getParser()
  {
    return ParserFactory.ThermostatProvider.get();
  }
  
  @Override
  public boolean requiresResponse()
  {
    return true;
  }
  
  public void setCommand(String command)
  {
    _currentCommand = command;
  }
  
  /**
   * These four names are assigned when the class loads, just like the ones initialized inline
   * above.
   */
  static
  {
    GetPresets = "GET_PRESETS";
    GetPresetEvents = "GET_PRESET_EVENTS";
    GetSetup = "GET_SETUP";
    GetState = "GET_STATE";
  }
}
