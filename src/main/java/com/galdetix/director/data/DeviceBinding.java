/*
 * Holds one device's binding data: its string id, room and device numbers, name and type, a list
 * of candidate binding classes each with a name, rank and auto-bind flag, the names of classes it
 * is bound to, and a separate bound flag.
 */
package com.galdetix.director.data;

import java.util.Vector;

/**
 * This class holds the binding information of a device.
 */
public class DeviceBinding {

    /**
     * As a non-static inner class, an instance must be created through an existing DeviceBinding,
     * as in binding.new BindingClass(), and it keeps a reference to that binding.
     */
    public class BindingClass
    {
        protected String _name;
        protected int    _rank;
        protected boolean _autoBind;
        public String getName()    { return _name; }
        public int getRank()       { return _rank; }
        public boolean isAutoBind()
        {
            return (_autoBind);
        }
        public void setAutoBind(boolean autobind) { _autoBind = autobind; }
        public void setName(String _name) {
            this._name = _name;
        }
        public void setRank(int _rank) {
            this._rank = _rank;
        }
    }

    protected String _id;
    protected int    _roomId;
    protected int    _deviceId;
    protected String _name;
    protected String _type;
    protected boolean _isBound;
    /**
     * Both lists stay null until the first add or set call, so their getters can return null.
     */
    protected Vector<BindingClass> _bindingClasses;
    protected Vector<String> _boundClasses;
 
    /**
     * Appends without checking for duplicates, creating the list on first use; after
     * setBindingClasses the appends go into the vector that was passed in.
     */
    public void addBindingClasse(BindingClass bindingClass)
    {
        if (_bindingClasses==null)
        {
            _bindingClasses = new Vector<BindingClass>();
        }
        
        _bindingClasses.add(bindingClass);
    }
    public void addBoundClass(String boundClass)
    {
        if (_boundClasses==null)
        {
            _boundClasses = new Vector<String>();
        }
        
        _boundClasses.add(boundClass);
    }
    
    public Vector<BindingClass> getBindingClasses() {
        return _bindingClasses;
    }
    public Vector<String> getBoundClasses() {
        return _boundClasses;
    }
    public int getDeviceId() {
        return _deviceId;
    }
    public String getId() {
        return _id;
    }
    public String getName() {
        return _name;
    }
    public int getRoomId() {
        return _roomId;
    }
    public String getType() {
        return _type;
    }

    /**
     * The flag changes only through setBound and is not derived from the bound class list.
     */
    public boolean isBound() {
        return _isBound;
    }
    public void setBindingClasses(Vector<BindingClass> bindingClasses) {
        _bindingClasses = bindingClasses;
    }

    public void setBound(boolean isBound) {
        this._isBound = isBound;
    }

    public void setBoundClasses(Vector<String> boundClasses) {
        _boundClasses = boundClasses;
    }

    public void setDeviceId(int deviceId) {
        _deviceId = deviceId;
    }
    public void setId(String _id) {
        this._id = _id;
    }
    public void setName(String _name) {
        this._name = _name;
    }
    public void setRoomId(int _roomId) {
        this._roomId = _roomId;
    }
    public void setType(String _type) {
        this._type = _type;
    }
}
