package com.peltanex.tunnel;

import android.hardware.usb.UsbDeviceConnection;

/** Switches a device's mode with control requests. */
class AccessorySwitcher {
	// Android Open Accessory requests
	private static final int AOA_GET_PROTOCOL = 51;
	private static final int AOA_SEND_STRING = 52;
	private static final int AOA_START = 53;
	/** Vendor request that puts a device into bulk mode. */
	private static final int SET_BULK_MODE = 0xA0;

	/** Sends the accessory strings (manufacturer, model, description, version, uri, serial) and the start request. */
	static boolean switchToAccessory(UsbDeviceConnection connection, UsbApi.AccessoryInfo info) {
		byte[] protocol = new byte[2];
		if (connection.controlTransfer(0xC0, AOA_GET_PROTOCOL, 0, 0, protocol, 2, 1000) < 2
				|| protocol[0] == 0 && protocol[1] == 0) {
			return false;
		}
		String[] strings = { info.manufacturer, info.model, info.description, info.version, info.uri, info.serial };
		for (int i = 0; i < strings.length; i++) {
			byte[] s = ((strings[i] == null ? "" : strings[i]) + "\0").getBytes();
			if (connection.controlTransfer(0x40, AOA_SEND_STRING, 0, i, s, s.length, 1000) < 0) {
				return false;
			}
		}
		return connection.controlTransfer(0x40, AOA_START, 0, 0, null, 0, 1000) >= 0;
	}

	static boolean switchToBulk(UsbDeviceConnection connection) {
		return connection.controlTransfer(0x40, SET_BULK_MODE, 1, 0, null, 0, 1000) >= 0;
	}
}
