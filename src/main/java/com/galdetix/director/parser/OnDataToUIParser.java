/*
 * Delivers a parsed variable to the device or location that owns it, unless the base variable
 * parser already handled it. A missing or empty value is first filled from the text collected
 * during parsing. The owner id is looked up as a project device first, then as a location.
 * _didHandleVariable is set only when one of them receives the variable, and the base class then
 * completes parsing.
 */
package com.galdetix.director.parser;

import android.database.sqlite.SQLiteDatabase;

import com.galdetix.director.data.DirectorLocation;
import com.galdetix.director.data.Project;
import com.galdetix.director.device.DirectorDevice;

import org.xmlpull.v1.XmlPullParser;

public class OnDataToUIParser extends OnVariableChangedParser
{
    @Override
    public void didEndParsing(XmlPullParser e)
    {
        if (!_didHandleVariable && _variable != null)
        {
            // A value already set on the variable is kept. Only a null or empty value is replaced
            // by the accumulated text.
            if (_variable.getValue() == null || _variable.getValue().length() == 0)
            {
                _variable.setValue(_variableValue.toString());
            }
            if (_director != null)
            {
                Project project = _director.getProject();
                if (project != null)
                {
                    SQLiteDatabase db = _director.getProjectDatabase();
                    // The project database is passed so the device lookup can be resolved. The
                    // result is cast to DirectorDevice before delivery.
                    DirectorDevice dev = (DirectorDevice) project.deviceWithID(_variable.getDeviceID(), true, db);
                    if (dev != null)
                    {
                        dev.onDataToUI(_variable, false);
                        _didHandleVariable = true;
                    }
                    else
                    {
                        // When no device matches, the same id is tried as a location id.
                        DirectorLocation loc = (DirectorLocation) project.locationWithID(_variable.getDeviceID());
                        if (loc != null)
                        {
                            loc.onDataToUI(_variable, false);
                            _didHandleVariable = true;
                        }
                    }
                }
            }
        }
        // Runs after delivery, so the base class sees the updated handled flag.
        super.didEndParsing(e);
    }
}
