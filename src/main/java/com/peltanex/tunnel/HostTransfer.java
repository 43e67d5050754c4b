/*
 * Runs the host side of a USB link. start() registers for the permission and attach/detach
 * broadcasts and scans attached devices on a background thread. deviceCallback.checkDeviceMode
 * sorts each device: modes 0 and 2 only send a mode-switch request. Other modes claim interfaces,
 * find endpoints and start ReadLoop, plus StreamLoop in mode 3. Outside mode 3, ReadLoop runs a
 * snoop handshake and then sends packets to packetSink. In mode 3 its data and the stream
 * interface's data go through parsers whose complete commands reach commandSink. Status and
 * custom-command callbacks pass through HostCallbackProxy, which posts them to the Handler made in
 * start. closeDevice, write and setupDevice share this object's lock.
 */
package com.peltanex.tunnel;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;

class HostTransfer implements UsbApi.PacketWriter {

	private Context context;
	private UsbDevice device;
	private UsbInterface controlInterface;
	private UsbInterface transferInterface;
	private UsbEndpoint inEndpoint;
	/**
	 * IN endpoint on interface 1, set only in mode 3 and read only by StreamLoop.
	 */
	private UsbEndpoint inEndpointH264;
	private UsbEndpoint outEndpoint;
	private UsbDeviceConnection connection;
	private UsbApi.UsbEventListener packetSink;
	private UsbApi.UsbEventListener commandSink;
	/**
	 * The mode checkDeviceMode gave for the device being opened. The value 3 adds the stream
	 * interface and switches ReadLoop to command parsing, and closeDevice resets it to -1 after a
	 * mode-3 session.
	 */
	private int deviceMode;
	private boolean threadsRunning;
	private UsbApi.DeviceCallback deviceCallback;
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			Log.d("UsbHostTransfer", "UsbActionReceiver recv:" + intent);

			// Sent by the PendingIntent in tryOpenDevice. A grant retries the open, and a denial
			// reports status -500 with an empty snoop string.
			if ("com.tcp2usb.usbhost.USB_PERMISSION".equals(action)) {
				UsbDevice usbDevice = intent
						.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				boolean permit = intent.getBooleanExtra(
						UsbManager.EXTRA_PERMISSION_GRANTED, false);
				if (permit) {
					if (usbDevice != null) {
						tryOpenDevice(usbDevice);
					}
				} else {
					Log.w("UsbHostTransfer", "no permisson for such device:"
							+ usbDevice);
					deviceCallback
							.onUSBDeviceStatus(
									"",
									-500);
				}
			} else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {

				UsbDevice usbDevice = intent
						.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				Log.d("UsbHostTransfer", "attached device:" + usbDevice);
				// ignore attached event
			} else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
				UsbDevice usbDevice = intent
						.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				Log.d("UsbHostTransfer", "detached device:" + usbDevice);
				// The device is compared by reference. A detach also closes the link whenever the
				// callback gives the detached device a mode of 0 or more, even if it is not the
				// open one.
				if (device == usbDevice || 
						deviceCallback.checkDeviceMode(usbDevice) >= 0) {
					closeDevice();
				}
			}
		}
	};

	/**
	 * Feeds a chunk from the stream interface to the shared StreamParser and passes each command
	 * it marks complete to commandSink.
	 */
	private void processStream(byte[] buffer, int length) {
		StreamParser sp = StreamParser.getInstance();
		try {
			sp.parse(buffer, length);
		} catch (Exception e) {
			Log.d("UsbHostTransfer", "parseStream:" + e.toString());
		} catch (OutOfMemoryError e) {
			Log.d("UsbHostTransfer", "parseStream:" + e.toString());
			// After an OutOfMemoryError the parser is reset; processCommand does not do this.
			sp.reset();
		}

		if (sp.hasCommands()) {
			// The walk goes backward so that removing index i only shifts entries already visited.
			// Incomplete commands stay in the list to be finished by later chunks.
			for (int i = (sp.commands.size() - 1); i >= 0; i--) {
				Command cmd = sp.commands
						.get(i);
				if (cmd.complete) {
					this.commandSink.onStatus(cmd);
					sp.commands.remove(i);
				}
			}
		}
	}

	/**
	 * Same pattern as processStream, for data from the control interface's IN endpoint in mode 3.
	 */
	private void processCommand(byte[] buffer, int length) {
		CommandParser cp = CommandParser.getInstance();
		try {
			cp.parse(buffer, length);
		} catch (Exception e) {
			Log.d("UsbHostTransfer", "parseCmd:" + e.toString());
		} catch (OutOfMemoryError e) {
			Log.d("UsbHostTransfer", "parseCmd:" + e.toString());
		}

		if (cp.hasCommands()) {
			for (int i = (cp.commands.size() - 1); i >= 0; i--) {
				Command cmd = cp.commands
						.get(i);
				if (cmd.complete) {
					this.commandSink.onStatus(cmd);
					cp.commands.remove(i);
				}
			}
		}

	}

	/**
	 * Returns true only when every needed interface is claimed and its endpoints are found. Each
	 * failure reports status 2 and calls closeDevice, which also closes the connection opened
	 * here.
	 */
	private boolean setupDevice(UsbDevice usbDevice) {
		boolean isOpenUsbDeviceSuccess = false;

		int interfaceCount = usbDevice.getInterfaceCount();
		Log.i("UsbHostTransfer", "interfaceCount = " + interfaceCount);
		if (interfaceCount > 0) {
			synchronized (this) {
				this.connection = this.usbManager.openDevice(usbDevice);
				int index = 0;
				// Interface 0 carries both directions of the packet or command traffic.
				controlInterface = usbDevice.getInterface(index);
				if (deviceMode == 3) {
					index++;
					transferInterface = usbDevice.getInterface(index);
					if (!connection.claimInterface(transferInterface, true)) {
						Log.e("UsbHostTransfer",
								"claimInterfaceForTransferH264 error, we will continue to run....");
						deviceCallback
								.onUSBDeviceStatus(
										"",
										2);
						closeDevice();
						return isOpenUsbDeviceSuccess;
					}

					// Check the endpoints of Inerface 1
					Log.d("UsbHostTransfer",
							"Inertface 1 has endpoint count = "
									+ transferInterface.getEndpointCount());
					// Each IN endpoint overwrites the last one, so the last IN endpoint listed
					// wins; the loop over interface 0 picks its IN and OUT endpoints the same way.
					for (int i = 0; i < transferInterface.getEndpointCount(); i++) {
						UsbEndpoint ep = transferInterface.getEndpoint(i);
						if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
							inEndpointH264 = ep;
							Log.d("UsbHostTransfer", "endpoint2 " + i
									+ " is IN endpoint");
						}
					}
					if (inEndpointH264 == null) {
						Log.e("UsbHostTransfer",
								"endpoinsForTransferH264 the in direction is not found");
						deviceCallback
								.onUSBDeviceStatus(
										"",
										2);
						closeDevice();
						return isOpenUsbDeviceSuccess;
					}
				}
				// claim interface0.
				if (!connection.claimInterface(controlInterface, true)) {
					Log.e("UsbHostTransfer",
							"claimInterface error, we will continue to run....");
					deviceCallback
							.onUSBDeviceStatus(
									"",
									2);
					closeDevice();
				} else {

					Log.d("UsbHostTransfer",
							"Inertface 0 has endpoint count = "
									+ controlInterface.getEndpointCount());
					for (int i = 0; i < controlInterface.getEndpointCount(); i++) {
						UsbEndpoint ep = controlInterface.getEndpoint(i);
						if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
							inEndpoint = ep;
							Log.d("UsbHostTransfer", "endpoint " + i
									+ " is IN endpoint");
						}
						if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
							outEndpoint = ep;
							Log.d("UsbHostTransfer", "endpoint " + i
									+ " is OUT endpoint");
						}
					}

					if (inEndpoint == null || outEndpoint == null) {
						Log.e("UsbHostTransfer",
								"endpoins in both direction not found");
						deviceCallback
								.onUSBDeviceStatus(
										"",
										2);
						closeDevice();
					} else {
						this.device = usbDevice;
						// Clearing snoopString makes the first snoop response of this session
						// count as a change.
						this.snoopString = null;
						// Both loops end when closeDevice sets connection to null, and each calls
						// closeDevice itself on exit.
						threadsRunning = true;
						new Thread(new ReadLoop(), "UsbReadLoop").start();
						if (deviceMode == 3) {
							new Thread(new StreamLoop(), "UsbStreamLoop")
									.start();
						}
						isOpenUsbDeviceSuccess = true;
						Log.i("UsbHostTransfer", "open usb device ok:" + usbDevice);
					}
				}
			}
		}
		return isOpenUsbDeviceSuccess;
	}

	class ReadLoop implements Runnable {
		@Override
		public void run() {
			// The 16384-byte buffer matches the largest length that write accepts.
			byte[] buffer = new byte[16384];
			try {
				int len = 0;
				int timeoutTimes = 0;
				if (deviceMode != 3) {
					Log.i("UsbHostTransfer", "readLoop enter : MODE_TCP");
					PacketReader reader = new PacketReader();
					boolean synced = false;
					Packet pkt = new Packet();
					pkt.data = buffer;
					{
						Log.d("UsbHostTransfer",
								"send snoop request to device...");
						// The handshake starts with an empty cmd 1 snoop request; packets are
						// forwarded only after the device answers with cmd 2.
						int n = Packet.writeEmpty(buffer, (byte) 1,
								Packet.MAGIC);
						HostTransfer.this.write(buffer, n);
					}

					while (connection != null) {
						// The timeout is 3600 * 1000 ms, so each wait lasts up to one hour.
						len = connection.bulkTransfer(inEndpoint, buffer,
								buffer.length, 3600 * 1000);
						if (len > 0) {
							Log.d("UsbHostTransfer", "read n:" + len);
							reader.append(buffer, len);
							timeoutTimes = 0;
							while (true) {
								// The flag passed is true until the first snoop response arrives.
								if (!reader.nextPacket(!synced, pkt)) {
									break;
								}

								Log.d("UsbHostTransfer", "packet cmd : " + pkt.cmd);
								if (pkt.cmd == 2) {
									String usbSnoopString = new String(pkt.data,
											0, pkt.length, "UTF-8");
									Log.i("UsbHostTransfer", "snoop response is :" + usbSnoopString +
											" mSnoopString :" + snoopString);
									// a snoop string with "_PID_" only counts as a change when it differs
									boolean changed;
									// For example, if the stored snoop is "X_PID_1" and "X_PID_1"
									// arrives again, nothing is reset or reported. A string
									// without "_PID_" always resets packetSink and reports 100.
									if (usbSnoopString.contains("_PID_")) {
										changed = (snoopString == null || !snoopString
												.equals(usbSnoopString));											
									} else {
										changed = true;
									}
									snoopString = usbSnoopString;
									Log.i("UsbHostTransfer", "mSnoopString = " + snoopString + " deviceChanged = " + changed
											+ " firstSync = " + !synced);
									if (changed) {
										packetSink.onReset();
										deviceCallback
											.onUSBDeviceStatus(
													snoopString,
													100);
									}
									synced = true;
									continue;
								}
								// Commands of 80 and above go to the callback even before sync.
								if (pkt.cmd >= 80) {
									deviceCallback.onCustomCommand(pkt.cmd, pkt.data);
									continue;
								}
								// Before sync, any other command is dropped.
								if (!synced) {
									Log.d("UsbHostTransfer",
											"ignore un-sync command:" + pkt.cmd);
									continue;
								}
								packetSink.onPacket(pkt);
							 }
						} else {
							Log.d("UsbHostTransfer", "read timeout or error, ret:"
									+ len + " timeoutTimes =" + timeoutTimes);
							// Each failed read sleeps 10 ms. After 500 failures in a row, at least
							// 5 s of sleeping, the loop ends, and any successful read resets the
							// count.
							Thread.sleep(10);
							timeoutTimes++;
							if (timeoutTimes >= 500) {
								Log.d("UsbHostTransfer",
										"read timeout or error break the loop");
								break;
							}
						}
					}
				} else {
					Log.i("UsbHostTransfer", "readLoop enter : MODE_VTP");
					// Mode 3 starts by sending the start packet built in a 24-byte buffer, using
					// the count buildStart returns.
					byte[] startEmPack = new byte[24];
					int n = EmPacket.buildStart(startEmPack);
					HostTransfer.this.write(startEmPack, n);
					while (connection != null) {
						len = connection.bulkTransfer(inEndpoint, buffer,
								buffer.length, 3600 * 1000);
						// In this mode failed reads never end the loop; only a null connection or
						// an exception does.
						if (len <= 0) {
							Log.d("UsbHostTransfer",
									"read timeout or error, ret:" + len
											+ " timeoutTimes =" + timeoutTimes);
							Thread.sleep(10);
							timeoutTimes++;
							continue;
						}
						if (len > 0) {
							processCommand(buffer, len);
						}
						timeoutTimes = 0;
					}
				}
			} catch (Exception e) {
				Log.e("UsbHostTransfer", "usb readLoop error" + e);
			} finally {
				// After threadsRunning is cleared, closeDevice nulls connection, and that stops
				// the other loop's while condition.
				synchronized (this) {
					Log.i("UsbHostTransfer", "will exit read thread now...");
					threadsRunning = false;
					notifyAll();
				}
				closeDevice();
			}
			Log.i("UsbHostTransfer", "readLoop exited");
		}
	}

	class StreamLoop implements Runnable {
		@Override
		public void run() {
			byte[] buffer = new byte[16384];
			boolean isFirstSync = true;
			int len = 0;
			Log.i("UsbHostTransfer", "streamLoop enter");
			try {
				// A 1 s timeout; empty or failed reads just loop again.
				while (connection != null) {
					len = connection.bulkTransfer(inEndpointH264, buffer,
							buffer.length, 1000);
					if (len > 0) {
						processStream(buffer, len);
						// The first non-empty chunk reports status 101 with a null snoop, once per
						// StreamLoop thread.
						if (isFirstSync) {
							deviceCallback
									.onUSBDeviceStatus(
											null,
											101);
							isFirstSync = false;
						}
					}
				}
			} catch (Exception e) {
				Log.e("UsbHostTransfer", "usb streamLoop error" + e);
			} finally {
				synchronized (this) {
					Log.i("UsbHostTransfer",
							"will exit streamLoop thread now...");
					threadsRunning = false;
					notifyAll();
				}
				closeDevice();
			}
			Log.i("UsbHostTransfer", "streamLoop exited");
		}
	}

	/**
	 * Called from setup failures, both loops, detach and deinit. A second call finds the fields
	 * already null and only resets packetSink.
	 */
	private void closeDevice() {
		synchronized (this) {
			try {
				Log.d("UsbHostTransfer", "closeUsbDevice()");
				if (device != null) {
					Log.i("UsbHostTransfer", "device " + snoopString + " closed");
					device = null;
				}
				// Status 0 with the last snoop is reported only if a snoop response was received
				// in this session.
				if (snoopString != null) {
					deviceCallback.onUSBDeviceStatus(snoopString, 0);
					snoopString = null;
				}
				// A mode-3 session reports status 0 with a null snoop, matching the 101 from
				// StreamLoop.
				if (deviceMode == 3) {
					deviceCallback.onUSBDeviceStatus(null, 0);
					deviceMode = -1;
				}
				// The field is nulled before the release and close, so the loops' connection !=
				// null checks fail once their current transfer returns.
				UsbDeviceConnection conn = connection;
				connection = null;
				if (controlInterface != null) {
					if (conn != null) {

						conn.releaseInterface(controlInterface);
					}
					controlInterface = null;
				}

				if (conn != null) {
					conn.close();
				}
			} catch (Exception e) {
				Log.e("UsbHostTransfer", "closeUsbDevice", e);
			} finally {
				// These fields are cleared even when the release or close throws.
				controlInterface = null;
				connection = null;
				inEndpoint = null;
				inEndpointH264 = null;
				outEndpoint = null;
				device = null;
				threadsRunning = false;
				snoopString = null;
				packetSink.onReset();
			}

		}
	}

	public void init(Context appContext) {
		this.context=appContext.getApplicationContext();
		usbManager = (UsbManager) this.context.getSystemService(Context.USB_SERVICE);
	}

	@Override
	public void write(byte[] buf, int len) {

		// Always check the buffer size.
		if (len > 16384) {
			// 16384 is the size of the read buffers; a larger length throws before the lock is
			// taken.
			Log.d("UsbHostTransfer",
					"throw new RuntimeException(\"Length too big:\" + len)");
			throw new RuntimeException("Length too big:" + len);
		}
		synchronized (this) {
			if (connection == null) {
				Log.d("UsbHostTransfer",
						"throw new RuntimeException(\"bulkTransfer connection is null\")");
				throw new RuntimeException("bulkTransfer connection is null");
			}
			// Timeout of 10 s. A short or failed write is only logged, and the caller does not see
			// it.
			int writeLen = connection.bulkTransfer(outEndpoint, buf, len, 10000);
			if (writeLen != len) {
				Log.w("UsbHostTransfer", "write length error " + writeLen
						+ " != " + len);
			} else {
				Log.d("UsbHostTransfer", "Write data len " + len + " ok ");
			}
		}
	}

	public static HostTransfer getInstance() {
		if (instance == null) {
			instance = new HostTransfer();
		}
		return instance;
	}

	/**
	 * Acts on the mode that checkDeviceMode returns and gives true only when setupDevice opens the
	 * device.
	 */
	private boolean openDevice(UsbDevice usbDevice) {

		boolean isOpenUsbDeviceSuccess = false;
		deviceMode = this.deviceCallback.checkDeviceMode(usbDevice);
		Log.i("UsbHostTransfer", "modeType:" + deviceMode);

		// Devices with mode -1 are skipped, and false is returned.
		if (deviceMode != -1) {
			// Mode 0 opens a temporary connection only to send the accessory switch and then
			// closes it. The result is false, so scanDevices goes on to the next device.
			if (deviceMode == 0) {
				// the device has to be switched to accessory mode first
				UsbDeviceConnection connection = usbManager
						.openDevice(usbDevice);
				if (connection == null) {
					Log.w("UsbHostTransfer", "can't openDevice:" + usbDevice);
				} else {
					if (!AccessorySwitcher.switchToAccessory(connection,
							this.deviceCallback.getAccessoryInfomation())) {
						Log.w("UsbHostTransfer",
								"can't set accessory mode" + usbDevice);
					}
					connection.close();
				}
			} else {
				// Mode 2 does the same with the bulk-mode switch.
				if (deviceMode == 2) {
					// the device has to be switched to bulk mode first
					UsbDeviceConnection connection = usbManager
							.openDevice(usbDevice);
					if ((connection != null)
							&& !AccessorySwitcher.switchToBulk(connection)) {
						Log.w("UsbHostTransfer", "can't set bulk mode"
								+ usbDevice);
					}
					if (connection != null) {
						connection.close();
					}
				} else {
					// Mode 1 closes any current session first. Mode 3, and any mode other than -1,
					// 0 or 2, goes straight to setupDevice.
					if (deviceMode == 1) {
						closeDevice();
					}
					try {
						isOpenUsbDeviceSuccess = setupDevice(usbDevice);
					} catch (Exception e) {
						Log.e("UsbHostTransfer", "openUsbDevice", e);
						deviceCallback
								.onUSBDeviceStatus(
										"",
										2);
						Log.i("UsbHostTransfer", "open usb device fail:"
								+ usbDevice);
						closeDevice();
					}

				}
			}
		}

		return isOpenUsbDeviceSuccess;
	}

	private void scanDevices() {
		// HashMap order is unspecified, so which device is tried first can vary.
		HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
		if (deviceList == null) {
			Log.d("UsbHostTransfer", "No Device List Found");
		} else {
			Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
			while (deviceIterator.hasNext()) {
				UsbDevice usbDevice = deviceIterator.next();
				// The scan stops at the first device opened or asked permission for.
				if (tryOpenDevice(usbDevice)) {
					break;
				}
			}
		}
	}

	/**
	 * Without permission this only requests it. The result arrives as the permission broadcast,
	 * which calls back here. With permission, returns whether the device was opened.
	 */
	public boolean tryOpenDevice(UsbDevice usbDevice) {

		if (usbManager.hasPermission(usbDevice)) {
			Log.d("UsbHostTransfer", "tryOpenOurUsbDevice call With Permission");
			return openDevice(usbDevice);
		} else {
			Log.d("UsbHostTransfer",
					"tryOpenOurUsbDevice call Without Permission, request Permission");
			PendingIntent pi = PendingIntent.getBroadcast(context, 0, new Intent(
					"com.tcp2usb.usbhost.USB_PERMISSION"), 0);
			usbManager.requestPermission(usbDevice, pi);
		}
		// Here true means a permission request is pending, not that a device is open.
		return true;
	}

	public void deinit() {
		Log.d("UsbHostTransfer", "deinit host side");
		synchronized (this) {
			// After the first deinit receiver is null, so a repeat skips unregistering.
			if (receiver != null) {
				context.unregisterReceiver(receiver);
				receiver = null;
			}
		}
		closeDevice();
	}

	void start(Context appContext, UsbApi.DeviceCallback callback, UsbApi.UsbEventListener stream,UsbApi.UsbEventListener command) {

		// Unlike init, context and usbManager are filled in only when they are still unset.
		if(this.context==null)
		{
			this.context=appContext.getApplicationContext();
		}
		if(this.usbManager==null)
		{
			this.usbManager = (UsbManager) this.context.getSystemService(Context.USB_SERVICE);
		}
		this.deviceCallback = new HostCallbackProxy(callback);
		this.packetSink=stream;
		this.commandSink=command;
		// Handler() binds to the calling thread's Looper, so start must run on a thread that has
		// one, and all posted callbacks run there.
		this.handler = new Handler();
		IntentFilter filter = new IntentFilter();
		filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		filter.addAction("com.tcp2usb.usbhost.USB_PERMISSION");
		this.context.registerReceiver(receiver, filter);
		// The scan runs on its own thread, so opening and switching devices does not block the
		// caller.
		new Thread(new Runnable() {
			@Override
			public void run() {
				scanDevices();
			}
		}).start();
	}

	/**
	 * Forwards to the caller's callback. The two status and command calls are posted to handler,
	 * and the two value-returning calls run at once on the calling thread.
	 */
	final class HostCallbackProxy implements UsbApi.DeviceCallback{

		UsbApi.DeviceCallback delegate;

		public HostCallbackProxy(UsbApi.DeviceCallback delegate) {
			this.delegate = delegate;
		}

		@Override
		public void onCustomCommand(final byte cmd, byte[] data) {
			if (delegate != null) {
				// The log reads data[0] and data[4], so data must hold at least five bytes.
				Log.d("UsbHostTransfer",
						String.format("onCustomCommand %d, %d, %d", cmd, data[0],
								data[4]));
				handler.post(new CommandTask(cmd, data));
			}
		}

		@Override
		public void onUSBDeviceStatus(final String snoop, final int status) {
			if (delegate != null) {
				handler.post(new Runnable() {

					@Override
					public void run() {
						delegate.onUSBDeviceStatus(snoop, status);
					}
				});
			}
		}

		@Override
		public int checkDeviceMode(UsbDevice device) {
			return delegate.checkDeviceMode(device);
		}

		@Override
		public UsbApi.AccessoryInfo getAccessoryInfomation() {
			return delegate.getAccessoryInfomation();
		}

		private class CommandTask implements Runnable {

			public byte command;
			public byte[] data;

			public CommandTask(byte cmd, byte[] d) {
				command = cmd;
				// data is copied when the task is made, so changes to the caller's array before
				// the task runs don't reach the delegate.
				data = new byte[d.length];
				System.arraycopy(d, 0, data, 0, d.length);
			}

			@Override
			public void run() {
				if (delegate != null) {
					delegate.onCustomCommand(command, data);
				}
			}

		}
	}

	private Handler handler;
	private String snoopString;
	private UsbManager usbManager;
	static HostTransfer instance;
}
