/*
 * Holds one named, typed value and renders it as a param element whose value type is the enum
 * constant's name, such as INT.
 */
package com.galdetix.director.command;

import intercom.logging.IntercomLogFormat;

public class Parameter
{
    enum Type
    {
        BOOL, FLOAT, INT, STRING, ULONG
    }
    
    private String name_;
    private String value_;
    private Type type_;

    /**
     * Package-private base constructor that sets only the name, leaving type_ null until a typed
     * constructor assigns it.
     */
    Parameter(String name)
    {
        name_ = name;
    }

    /**
     * Example: new Parameter("LEVEL", 5) has type INT and value 5, so the value element is written
     * with type="INT" and static content 5.
     */
    public String toXml()
    {
        return IntercomLogFormat.appendTwo(IntercomLogFormat.newBuilder("<param><name>")
                .append(name_)
                .append("</name><value type=\"")
                .append(type_)
                .append("\"><static>"),
                value_,"</static></value></param>");
    }

    public Parameter(String name, boolean value)
    {
        this(name);
        type_ = Type.BOOL;
        // Boolean.toString gives the text true or false, not 1 or 0.
        value_ = Boolean.toString(value);
    }

    public Parameter(String name, float value)
    {
        this(name);
        type_ = Type.FLOAT;
        value_ = Float.toString(value);
    }

    public Parameter(String name, int value)
    {
        this(name);
        type_ = Type.INT;
        value_ = Integer.toString(value);
    }

    public Parameter(String name, String value)
    {
        this(name);
        type_ = Type.STRING;
        value_ = value;
    }

    public Parameter(String name, long value)
    {
        this(name);
        type_ = Type.ULONG;
        // Long.toString keeps the sign, so the text is the plain decimal form of the long.
        value_ = Long.toString(value);
    }
}
