/*
 * Caches the device's power state in static flags, updated from each battery broadcast's status
 * and plug extras and read anywhere through static getters; every flag stays false until the first
 * broadcast arrives.
 */
package com.lanvedex.androidapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

public class PowerStatusReceiver extends BroadcastReceiver {

	private static boolean isUSBCharging = false;
	private static boolean isACCharging = false;
	private static boolean isBatteryOK = false;
	private static boolean isCharging = false;

	public static boolean isACCharging() {
		return isACCharging;
	}

	public static boolean isBatteryOK() {
		return isBatteryOK;
	}

	public static boolean isCharging() {
		return isCharging;
	}

	public static boolean isUSBCharging() {
		return isUSBCharging;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Are we charging / charged?
		int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
		// FULL counts as charging, so a full battery still on power reports true; a missing extra
		// (-1) reports false.
		isCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL);
		// How are we charging?
		int chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
		// Any other plug value, including the -1 default, leaves both USB and AC false.
		isUSBCharging = (chargePlug == BatteryManager.BATTERY_PLUGGED_USB);
		isACCharging = (chargePlug == BatteryManager.BATTERY_PLUGGED_AC);
	}

}
