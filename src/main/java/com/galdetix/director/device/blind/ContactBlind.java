/*
 * Adapts a contact device into a blind: up opens the contact, down closes it and toggle toggles
 * it, while the id, name and room come from the contact. The constructor registers the contact for
 * events, requests its current info and marks the blind as unable to stop.
 */
package com.galdetix.director.device.blind;

import com.galdetix.director.device.ContactDevice;

public class ContactBlind extends DirectorBlindDevice {
    private final ContactDevice _contact;

    public ContactBlind(ContactDevice contact) {
        _contact = contact;
        
        _contact.registerForEvents();
        _contact.getUpdatedInfo();
        setCanStop(false);
    }

    @Override
    public boolean down() {
        return _contact.close();
    }

    @Override
    public int getId() {
        return _contact.getId();
    }

    @Override
    public String getName() {
        return _contact.getName();
    }

    @Override
    public int getRoomId() {
        return _contact.getRoomId();
    }

    @Override
    public boolean toggle() {
        return _contact.toggle();
    }

    @Override
    public boolean up() {
        return _contact.open();
    }
}
