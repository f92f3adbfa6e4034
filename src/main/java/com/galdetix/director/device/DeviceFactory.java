/*
 * Maps a project device's type or control name to a device class and a category, and maps the
 * fixed ids of built-in components to their control names. createDevice looks the type up in
 * TYPES, falls back to the control name, has the injector create an instance of the chosen class,
 * and sets on it every argument that is not null. The injector is a static field, so it must be
 * injected before the first createDevice call.
 */
package com.galdetix.director.device;

import com.galdetix.director.Control4;
import com.galdetix.director.device.blind.DirectorBlindDeviceExtended;
import com.galdetix.director.device.hospitality.GuestServicesAgent;
import com.galdetix.director.device.hospitality.HospitalityAgent;
import com.galdetix.director.device.hospitality.WMBAgent;
import com.galdetix.director.device.hospitality.WakeupGoodnightAgent;
import com.galdetix.director.device.mediaservice.MediaServiceDevice;
import com.google.inject.Inject;
import com.google.inject.Injector;

/**
 * Makes the device object for a device of the project, by its type: the proxy name the project
 * gives it (a door lock's type names its model, e.g. lock_zigbee_yale, so a type also matches by
 * its leading name) or, for the controller's agents, their control name. The injector is set by
 * the static injection that HomeControlModule requests.
 */
public class DeviceFactory
{
	/**
	 * This stays null until the static injection runs, so a createDevice call before that throws a
	 * NullPointerException.
	 */
	@Inject private static Injector _injector;

	/**
	 * Type name, device class, category (Control4 *DeviceCategory).
	 */
	private static final Object[][] TYPES = {
		{ "light", DirectorLight.class, Control4.lightsDeviceCategory },
		{ "fan", FanSpeedController.class, Control4.lightsDeviceCategory },
		{ "thermostat", Thermostat.class, Control4.comfortDeviceCategory },
		{ "pool", PoolControl.class, Control4.comfortDeviceCategory },
		{ "securitysystem", SecuritySystem.class, Control4.houseDeviceCategory },
		{ "camera", DirectorSecurityCamera.class, Control4.houseDeviceCategory },
		{ "lock", DoorLockDevice.class, Control4.houseDeviceCategory },
		{ "contactsingle", DirectorContactDevice.class, Control4.houseDeviceCategory },
		{ "relaysingle", DirectorContactDevice.class, Control4.houseDeviceCategory },
		{ "blind", DirectorBlindDeviceExtended.class, Control4.blindDeviceCategory },
		{ "tv", TV.class, Control4.watchDeviceCategory },
		{ "cable", CableBox.class, Control4.watchDeviceCategory },
		{ "satellite", SatelliteTV.class, Control4.watchDeviceCategory },
		{ "dvd", DVDPlayer.class, Control4.watchDeviceCategory },
		{ "vcr", VCR.class, Control4.watchDeviceCategory },
		{ "discchanger", DiscChanger.class, Control4.watchDeviceCategory },
		{ "cd", CDPlayer.class, Control4.listenDeviceCategory },
		{ "mediaplayer", MediaPlayer.class, Control4.listenDeviceCategory },
		{ "receiver", Receiver.class, Control4.listenDeviceCategory },
		{ "tuner", DirectorTuner.class, Control4.listenDeviceCategory },
		{ "tunerxm", DirectorXMTuner.class, Control4.listenDeviceCategory },
		{ "ipod", iPod.class, Control4.listenDeviceCategory },
		{ "media_service", MediaServiceDevice.class, Control4.listenDeviceCategory },
		{ "browse_cds", BrowseCDsDevice.class, Control4.listenDeviceCategory },
		{ "intercom", IntercomDevice.class, Control4.unknownDeviceCategory },
		{ "uidevice", Control4Navigator.class, Control4.unknownDeviceCategory },
		{ "controller", C4ControllerDevice.class, Control4.unknownDeviceCategory },
		{ "uibutton", UIButtonProxy.class, Control4.unknownDeviceCategory },
		{ "digital_audio", DirectorDigitalAudio.class, Control4.listenDeviceCategory },
		{ "control4_agent_lighting_scene", BasicLightingSceneAgent.class, Control4.unknownDeviceCategory },
		{ "control4_agent_adv_lighting", AdvLightingSceneAgent.class, Control4.unknownDeviceCategory },
		{ "control4_agent_wakeup", DirectorWakeupControls.class, Control4.unknownDeviceCategory },
		{ "control4_agent_remote_access", RemoteAccessAgent.class, Control4.unknownDeviceCategory },
		{ "control4_agent_access", AccessAgent.class, Control4.unknownDeviceCategory },
		{ "control4_agent_intercom", IntercomAgent.class, Control4.unknownDeviceCategory },
		{ "control4_agent_history", HistoryAgent.class, Control4.unknownDeviceCategory },
		{ "control4_agent_hospitality", HospitalityAgent.class, Control4.unknownDeviceCategory },
		{ "control4_agent_guest_services", GuestServicesAgent.class, Control4.unknownDeviceCategory },
		{ "control4_agent_wakeup_goodnight", WakeupGoodnightAgent.class, Control4.unknownDeviceCategory },
		{ "control4_agent_wmb", WMBAgent.class, Control4.unknownDeviceCategory },
	};

	/**
	 * The controls of the components the controller always has, by their fixed ids (Control4).
	 */
	private static final Object[][] COMPONENTS = {
		{ Control4.DigitalAudioPlayer_ID, "digital_audio" },
		{ Control4.Scheduler_ID, "control4_agent_scheduler" },
		{ Control4.LightingScenes_ID, "control4_agent_lighting_scene" },
		{ Control4.WakeUpAgent_ID, "control4_agent_wakeup" },
		{ Control4.CustomButtons_ID, "control4_agent_custom_buttons" },
		{ Control4.RemoteAccessAgent_ID, "control4_agent_remote_access" },
		{ Control4.TimerAgent_ID, "control4_agent_timer" },
	};

	/**
	 * The entry of TYPES for the type: an exact match, else the longest name the type starts with;
	 * null for an unknown or missing type.
	 */
	private static Object[] entryForType(String type)
	{
		Object[] found = null;
		if (type != null)
		{
			// Lowering the input makes the match ignore case, since the table names are already
			// lowercase.
			String lower = type.toLowerCase();
			for (Object[] entry : TYPES)
			{
				String name = (String) entry[0];
				// An exact match returns at once, so a prefix match found earlier cannot override
				// it.
				if (lower.equals(name))
				{
					return entry;
				}
				// The longest prefix wins. Example: tunerxm_v2 starts with both tuner and tunerxm,
				// and tunerxm is kept; lock_zigbee_yale matches no name exactly, so it falls to
				// lock.
				if (lower.startsWith(name) && (found == null || name.length() > ((String) found[0]).length()))
				{
					found = entry;
				}
			}
		}
		return found;
	}

	/**
	 * A new device of the class for type, else for control, else a plain DirectorDevice; the given
	 * values that are not null are set on it.
	 */
	@SuppressWarnings("unchecked")
	public static DirectorDevice createDevice(Integer id, String type, String name, Integer roomId, String control)
	{
		Object[] entry = entryForType(type);
		if (entry == null)
		{
			// The control name is tried only when the type gives no row, so a known type always
			// wins over the control.
			entry = entryForType(control);
		}
		Class<? extends DirectorDevice> deviceClass = entry != null ? (Class<? extends DirectorDevice>) entry[1] : DirectorDevice.class;
		// Creating the instance through the injector instead of new gives it its injected
		// dependencies.
		DirectorDevice device = _injector.getInstance(deviceClass);
		// A null argument leaves the instance's own default in place, so a caller can pass only
		// the fields it knows.
		if (id != null)
		{
			device.setId(id);
		}
		if (type != null)
		{
			device.setType(type);
		}
		if (name != null)
		{
			device.setName(name);
		}
		if (roomId != null)
		{
			device.setRoomId(roomId);
		}
		if (control != null)
		{
			device.setControl(control);
		}
		return device;
	}

	/**
	 * The category (Control4 *DeviceCategory) of devices of this type; 0 when unknown.
	 */
	public static int deviceCategoryForType(String type)
	{
		Object[] entry = entryForType(type);
		return entry != null ? (Integer) entry[2] : Control4.unknownDeviceCategory;
	}

	/**
	 * The control of the component with this fixed id, or "" when the id is not one of them.
	 */
	public static String getControlFromDeviceId(String deviceId)
	{
		for (Object[] component : COMPONENTS)
		{
			// Ids are compared as String.valueOf of the stored id, so deviceId must be written
			// exactly that way; for example, "007" would not match 7.
			if (String.valueOf(component[0]).equals(deviceId))
			{
				return (String) component[1];
			}
		}
		// The empty string means callers can use the result without a null check.
		return "";
	}
}
