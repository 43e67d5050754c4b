/*
 * Runs the accessory side of a USB link. start() and a broadcast receiver open a matching
 * accessory, asking for permission first when it is missing. The read thread started for that
 * accessory answers snoop handshakes and passes other packets to packetSink. openAccessory,
 * closeAccessory, write and the read thread's exit all hold this object's lock, so the descriptor,
 * the streams and the running flag change together. statusListener gets 100 with the accessory
 * version on open, 0 on close and -500 when permission is denied. start() must run before any
 * broadcast or write, because those paths use the listeners and usbManager that it sets.
 */
package com.peltanex.tunnel;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

class AccessoryTransfer implements UsbApi.PacketWriter, Runnable {

	private UsbManager usbManager;
	private Context context;
	private UsbAccessory accessory;
	private ParcelFileDescriptor parcelFd;
	private FileInputStream inputStream;
	private FileOutputStream outputStream;
	private UsbApi.UsbEventListener packetSink;
	private UsbApi.AccessoryListener statusListener;
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.d("UsbDeviceTransfer", "UsbActionReceiver recv:" + intent);
			if (UsbManager.ACTION_USB_ACCESSORY_ATTACHED.equals(action)) {
				UsbAccessory uac = intent
						.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
				openAccessory(uac);
			} else if (UsbManager.ACTION_USB_ACCESSORY_DETACHED.equals(action)) {
				UsbAccessory uac = intent
						.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
				closeAccessory(uac);
			} else if ("com.tcp2usb.usbdevice.USB_PERMISSION".equals(action)) {
				UsbAccessory uac = intent
						.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
				boolean permit = intent.getBooleanExtra(
						UsbManager.EXTRA_PERMISSION_GRANTED, false);
				if (permit) {
					openAccessory(uac);
				} else {
					Log.w("UsbDeviceTransfer", "no permisson for such accessory:"+uac);
					statusListener.onDeviceAttached("",-500);
				}
			}
		}
	};

	private boolean running;

	public void init(Context appContext) {
		// Only the application context is kept, so the receiver registered in start is held on it
		// and not on the caller's component.
		this.context=appContext.getApplicationContext();
		usbManager = (UsbManager) this.context.getSystemService(Context.USB_SERVICE);
	}

	/** Registers the receiver and opens an accessory that is already attached. */
	void start(Context appContext, UsbApi.AccessoryListener listener, UsbApi.UsbEventListener sink) {
		init(appContext);
		statusListener = listener;
		packetSink = sink;
		IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_ACCESSORY_ATTACHED);
		filter.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
		filter.addAction("com.tcp2usb.usbdevice.USB_PERMISSION");
		context.registerReceiver(receiver, filter);
		UsbAccessory[] attached = usbManager.getAccessoryList();
		if (attached != null && attached.length > 0) {
			// Only the first listed accessory is tried.
			openAccessory(attached[0]);
		}
	}

	/**
	 * Creates the instance on the first call and returns that same one afterward.
	 */
	public static AccessoryTransfer getInstance() {
		if (instance == null) {
			instance = new AccessoryTransfer();
		}
		return instance;
	}

	private boolean openAccessory(UsbAccessory accessory) {
		// Accessories the listener does not match are ignored, here and in closeAccessory alike.
		if (!statusListener.matchesAccessory(accessory)) {
			return false;
		}
		if (!usbManager.hasPermission(accessory)) {
			// Without permission nothing opens now and false is returned. The permission broadcast
			// calls openAccessory again once the user answers.
			Intent intent = new Intent(
					"com.tcp2usb.usbdevice.USB_PERMISSION");
			PendingIntent permissionIntent = PendingIntent.getBroadcast(
					context, 0, intent, 0);
			usbManager.requestPermission(accessory, permissionIntent);
		} else {
			synchronized (this) {
				// Reopening the accessory already in use does nothing and reports success.
				if (this.accessory != null && this.accessory.equals(accessory)) {
					return true;
				}
				// Any other open accessory is closed first; closeAccessory returns at once when
				// this.accessory is null.
				closeAccessory(this.accessory);
				parcelFd = usbManager.openAccessory(accessory);
				if (parcelFd == null) {
					Log.w("UsbDeviceTransfer", "can't open accessroy:"+accessory);
					return false;
				}
				FileDescriptor fd = parcelFd.getFileDescriptor();
				// Both streams wrap the one descriptor, which closeAccessory later closes through
				// parcelFd.
				outputStream = new FileOutputStream(fd);
				inputStream = new FileInputStream(fd);

				packetSink.onReset();
				statusListener.onDeviceAttached(accessory.getVersion(),100);
				this.accessory = accessory;
				running = true;
				// The thread runs run() below on this same object.
				new Thread(this, "ReadLoop").start();
				Log.i("UsbDeviceTransfer", "open accessory OK:"+this.accessory);
				return true;
			}
		}
		return false;
	}

	private void closeAccessory(UsbAccessory uac) {
		if (uac == null || !statusListener.matchesAccessory(uac)) {
			return;
		}

		packetSink.onReset();
		synchronized (this) {
			String v=uac.getVersion();
			// Clearing accessory and outputStream under the lock makes later writes throw. It also
			// makes the close call in the read thread's finally block return early.
			this.accessory = null;
			Util.close(parcelFd);
			parcelFd = null;
			outputStream = null;
			// wait() releases the lock so the read thread can enter its finally block, clear
			// running and call notifyAll; inputStream is dropped only after that. When this runs
			// from that finally block, running is already false and there is no wait.
			while (running) {
				try {
					Log.d("UsbDeviceTransfer", "wait thread to exit...");
					wait();
					Log.d("UsbDeviceTransfer", "wait thread to exit done");
				} catch (InterruptedException e) {
				}
			}
			inputStream = null;
			statusListener.onDeviceAttached(v,0);
			Log.d("UsbDeviceTransfer", "close accessory OK");
		}
	}

	/**
	 * This takes the same lock as closeAccessory, so the stream can't be cleared mid-write. After
	 * a close, outputStream is null, so a write throws IOException.
	 */
	@Override
	public void write(byte[] buf, int len) throws IOException {
		synchronized (this) {
			if (outputStream == null) {
				throw new IOException("accessory closed");
			}
			outputStream.write(buf, 0, len);
		}
	}

	@Override
	public void run() {
		Log.i("UsbDeviceTransfer", "usb readLoop enter");
		byte[] buf = new byte[16384];
		PacketReader reader = new PacketReader();
		Packet pkt = new Packet();
		pkt.data=buf;

		packetSink.onReset();

		// The first packet parsed after open gets a snoop response instead of being delivered,
		// whatever its cmd. For example, a first packet with cmd 5 is answered, and a second cmd 5
		// goes to onPacket.
		boolean firstSync = true;

		try {
			sendSnoopResponse(buf, false);
			while (true) {
				int len = inputStream.read(buf);
				// A read of zero or less ends the loop; an exception ends it through the catch,
				// and both paths reach the finally block.
				if (len <= 0) {
					Log.w("UsbDeviceTransfer", "usb read return "+len);
					break;

				}
				reader.append(buf, len);
				while (reader.nextPacket(false, pkt)) {
					// a snoop request (cmd 1) or the first packet is answered with a snoop response
					if (pkt.cmd == 1 || firstSync) {
						packetSink.onReset();
						sendSnoopResponse(buf,firstSync);
					} else {
						packetSink.onPacket(pkt);
					}
					firstSync = false;
				}
			}
		} catch (Exception e) {
			Log.e("UsbDeviceTransfer", "usb readLoop error:"+e);
		} finally {
			// Under the lock, running goes false and waiters are woken. Then closeAccessory tears
			// down an accessory that is still set, or returns at once if a close already cleared
			// it.
			synchronized (this) {
				Log.i("UsbDeviceTransfer", "usb read thread will exit");
				this.running = false;
				this.notifyAll();
				closeAccessory(accessory);
			}
		}
		Log.i("UsbDeviceTransfer", "usb readLoop exited");
	}

	private void sendSnoopResponse(byte[] buf,boolean first) throws IOException {
		String s=statusListener.getSerialNumber();
		// getBytes() uses the platform default charset. buf, the read buffer, is reused as scratch
		// space for the response.
		byte[] serial=s.getBytes();
		// the payload follows the packet header
		System.arraycopy(serial, 0, buf, Packet.HEADER_SIZE, serial.length);
		// The response has cmd 2 and the serial as payload, and the count that writeHeader returns
		// is the number of bytes written.
		write(buf, Packet.writeHeader(buf, (byte) 2, Packet.MAGIC, serial.length));
		Log.d("UsbDeviceTransfer", "write snoop response:" + s
				+ " ,first= " + first);
	}

	private static AccessoryTransfer instance;

}
