package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's DeviceControl, which the phone provides and no registry serves.
 * The emulated phone has no vibrator, so nothing happens.
 */
public class DeviceControl {

	/**
	 * Ignores both arguments; Nokia's starts vibration.
	 */
	public static void startVibra(int duration, int power)
	{
	}
}
