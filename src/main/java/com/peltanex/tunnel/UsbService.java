package com.peltanex.tunnel;

import android.content.Context;
import android.hardware.usb.UsbDevice;

/**
 * Entry point that wires the USB host transfer, the accessory transfer,
 * the TCP relay and the VTP proxy together.
 */
public final class UsbService {

	/**
	 * stop transfer host <=> usb device
	 */
	public static void stop(){
		HostTransfer.getInstance().deinit();
	}

	/**
	 * start transfer
	 */
	public static void start(Context context) {
		HostTransfer.getInstance().init(context);
		AccessoryTransfer.getInstance().init(context);
	}

	/**
	 * initialize the USB framework.
	 * @param context any context; its application context is used
	 * @param callback device callback
	 */
	public static void initialize(Context context,UsbApi.DeviceCallback callback) {
		Context appContext = context.getApplicationContext();
		TcpRelayManager relayMgr = TcpRelayManager.getInstance();
		VtpProxy vtpProxy = VtpProxy.getInstance();
		HostTransfer hostTransfer = HostTransfer.getInstance();
		
		hostTransfer.start(appContext, callback, relayMgr,vtpProxy);
		relayMgr.init(appContext, hostTransfer);
		vtpProxy.init(appContext, hostTransfer);
	}

	/**
	 * start the accessory side: the phone as USB accessory, its TCP relay on the accessory link.
	 * @param listener accessory callback
	 */
	public static void initializeAccessory(Context context, UsbApi.AccessoryListener listener) {
		TcpRelayManager relayMgr = TcpRelayManager.getInstance();
		relayMgr.init(context, AccessoryTransfer.getInstance());
		AccessoryTransfer.getInstance().start(context, listener, relayMgr);
	}

	/**
	 * to open and manage a device.
	 */
	public static void attachDevice(UsbDevice device) {
		HostTransfer.getInstance().tryOpenDevice(device);
	}

}
