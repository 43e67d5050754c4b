/*
 * Relays TCP connections over the USB packet link in both directions. mapPort and mapAddress open
 * a loopback listener for each remote port. Each accepted client becomes a RelaySession that asks
 * the peer to connect (type 10) and waits for its reply (type 11). It then sends socket data out
 * as type-20 packets, while a writer thread drains incoming data from a buffer into the socket.
 * onPacket routes incoming packets by id to their session, or, for an unknown id, dials the local
 * port the peer names. Sessions live in relaySessions under its own lock, and init must set the
 * writer before any session sends.
 */
package com.peltanex.tunnel;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;
import android.util.SparseArray;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * 映射TCP端口到USB，使远端PORT的流量，可以经过USB传输后，在本地体现出来。
 * 
 * @remark 所有target上的端口访问，都可以在hostside监听并映射过去。
 */
public class TcpRelayManager implements UsbApi.UsbEventListener {
	/**
	 * Keyed by the remote port; lookups and inserts happen under this map's monitor, so each
	 * remote port gets at most one listener.
	 */
	private final SparseArray<PortMapping> portMappings = new SparseArray<PortMapping>();

	private static TcpRelayManager instance;

	/**
	 * Creates the single instance lazily; UsbService hands this same object to both the host and
	 * the accessory transfer.
	 */
	public static TcpRelayManager getInstance() {
		if (instance == null) {
			instance = new TcpRelayManager();
		}
		return instance;
	}

	/**
	 * Returns null only if even the dynamic bind fails. Ports 23, 16888 and 21 first try 10000 +
	 * port, e.g. remote 23 prefers local 10023. Every other port keeps listenPort 0, so its first
	 * bind already takes any free port.
	 */
	private PortMapping createListenerSocket(int port) {
		try {
			ServerSocket ss = null;
			int listenPort = 0;
			if((port == 23 || port == 16888 || port == 21) ) {
				listenPort = 10000 + port;
				
				Log.d(TAG, "port " + port + ", perfer listen port:" + listenPort );
			}
			
			try { 
				// try bind spec port firstly
				ss = new ServerSocket(listenPort, 0, InetAddress.getByName("127.0.0.1"));
			}catch(Exception e) {
				Log.e(TAG, "Error when bind special port:" + listenPort + ",err:" + e );
				// try bind port dynamically
				ss = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"));
			}
			// The port actually bound, which is what callers receive; it differs from listenPort
			// whenever the fallback or port 0 was used.
			int serverPort = ss.getLocalPort();
			PortMapping pm = new PortMapping(serverPort, port);
			Log.i(TAG, "map listen remote " + port + " to " + serverPort);
			
			new ListenerThread(ss, port, serverPort).start();
			
			return pm;
		} catch (Exception e) {
			Log.e(TAG, "Error when createListenerSocket", e);
		} 
		return null;
	}

	/**
	 * 打开指定端口的连接，创建一个本地的server socket。启动监听线程
	 * 
	 * @param port
	 *            对方的端口号
	 * @return 如果建立失败，返回0。否则返回本地的创建的本地端口号。
	 */
	public int mapPort(int port) {
		synchronized (portMappings) {
			PortMapping pm = portMappings.get(port);
			if (pm == null) {
				int localPort = 0;
				// Binding under the map lock keeps two callers for the same port from both opening
				// a listener.
				pm = createListenerSocket(port);
				if (pm != null) {
					portMappings.put(port, pm);
					localPort = pm.localPort;
				}
				// 0 means the bind failed; nothing is stored, so the next call for this port tries
				// again.
				return localPort;
			}
			return pm.localPort;
		}
	}

	/**
	 * 映射一个请求为本地（127.0.0.1）的请求，返回 127.0.0.1:REAL_PORT。
	 */
	public String mapAddress(String addr, String port) {
			// Integer.parseInt throws NumberFormatException for a non-numeric port before any lock
			// is taken.
			int portVal = Integer.parseInt(port);
			PortMapping pm;
			synchronized (portMappings) {
				pm = portMappings.get(portVal);
				if (pm == null) {
					pm = createListenerSocket(portVal);
					if(pm != null) {
						portMappings.put(portVal, pm);
					}
				}
			}
			return "127.0.0.1:" + pm.localPort;
	}

	private final static String TAG = "TCP2USB";

	private static final class PortMapping {
		int localPort;
		int remotePort;

		public PortMapping(int localPort, int remotePort) {
			this.localPort = localPort;
			this.remotePort = remotePort;
		}
	}

	private UsbApi.PacketWriter writer;

	/**
	 * Live relays keyed by the session id carried in pkt.port. For a locally accepted connection
	 * the id is the client's source port; for a peer-initiated one it is the port the peer chose.
	 */
	private final SparseArray<RelaySession> relaySessions = new SparseArray<RelaySession>();

	void init(Context cxt, UsbApi.PacketWriter w) {
		writer = w;
	}

	@Override
	public void onStatus(Command cmd) {
	}

	@Override
	public void onReset() {
		// close all socket
		synchronized (relaySessions) {
			Log.i(TAG, "onUSBReset ,map size=" + relaySessions.size());
			// Each closeRelay removes its own entry, so repeatedly closing index 0 empties the
			// map. The nested lock inside closeRelay is reentrant for this thread.
			while (relaySessions.size() != 0) {
				RelaySession session = relaySessions.valueAt(0);
				session.closeRelay(true);
			}
		}
	}

	/**
	 * 主要处理 数据到达和发送异常的处理。
	 */
	@Override
	public void onPacket(Packet pkt) {
		RelaySession session = null;
		try {
			synchronized (relaySessions) {
				session = relaySessions.get(pkt.port);
			}
			// An unknown id is accepted only when its first packet is a connect; handleConnect
			// rejects any other type.
			if (session == null) {
				RelaySession newSession = new RelaySession(pkt.port);
				if (newSession.handleConnect(pkt)) {
					synchronized (relaySessions) {
						relaySessions.put(pkt.port, newSession);
					}
				} else {
					// 30: close command
					if (pkt.type != 30) {
						// Failed connects also land here: handleConnect has already replied with
						// status -1 and closed without notifying the peer, so this close is the
						// only one sent.
						newSession.sendClose();// 异常了，需要通知对方关闭
					}
				}
			} else {
				session.handleCommand(pkt);
			}
		} catch (Exception e) {
			Log.w(TAG, "onUSBDataReceived error:", e);
			// Any failure while handling a packet for a known session tears it down and tells the
			// peer.
			if (session != null) {
				session.closeRelay(true);
			}
		}
	}

	/**
	 * One relayed connection. run reads the socket on its own thread, a second thread writes
	 * buffer into the socket, and handleCommand, called from onPacket, feeds buffer and the
	 * control flags. The session's own monitor guards the socket, the streams and connectReply;
	 * buffer's monitor guards both overflow flags.
	 */
	private final class RelaySession implements Runnable {
		private Socket socket;// 阻塞的socekt等待数据的到达，连接则不阻塞。
		int localPort;
		int remotePort;
		private final String tag;
		InputStream mInStream;
		OutputStream mOutStream;

		boolean peerOverflow;// 对端网络溢出
		boolean overflowSent;// 本地网络溢出.
		Integer connectReply;// 连接的结果返回。
		/**
		 * 512 KiB of peer data waiting for the writer thread. Overflow is signalled at 419430
		 * bytes (80% of 524288) and cleared at 256 KiB.
		 */
		final RelayBuffer buffer = new RelayBuffer(512 * 1024);

		public RelaySession(Socket s, int remotePort) {
			socket = s;
			localPort = ((InetSocketAddress) s.getRemoteSocketAddress())
					.getPort();
			this.remotePort = remotePort;
			tag = TAG + "_" + localPort;

			Log.d(tag, "Local Port " + localPort + " Remote Port "
					+ this.remotePort + " relay Created " + " mInStream "
					+ mInStream + " mOutStream =" + mOutStream);
		}

		// 远端主动连接。
		public RelaySession(int localPort) {
			this.localPort = localPort;
			// -1 makes run skip the connect handshake, because handleConnect has already opened
			// the socket.
			remotePort = -1;
			tag = TAG + "_" + this.localPort;
			Log.e(tag, "Remote connect Port " + localPort);
		}

		@Override
		public String toString() {
			return "Id:" + localPort + ",R:" + remotePort + ",S="
					+ socket + ",ConRet:" + connectReply;
		}

		/**
		 * Can run from the reader, writer, onPacket or onReset thread. Only the call that still
		 * finds a socket sets closed, so repeated calls neither close twice nor send a second
		 * close to the peer.
		 */
		private void closeRelay(boolean noticePeer) {
			Log.d(tag, "Socket closed:" + localPort + " noticePeer:"
					+ noticePeer);
			boolean closed = false;

			synchronized (relaySessions) {
				relaySessions.remove(localPort);
				Log.d(tag, "Delete " + localPort + ", now size="
						+ relaySessions.size());
			}

			synchronized (this) {
				if (connectReply == null) {
					// Wakes a pending waitConnectReply with -404, which makes it stop instead of
					// retrying.
					connectReply = -404;
					notifyAll();
				}
				closed = socket != null;
				Util.close(mInStream);
				Util.close(mOutStream);
				Util.close(socket);
				socket = null;
				mInStream = null;
				mOutStream = null;
			}

			synchronized (buffer) {
				// Clearing the flag and notifying releases a reader paused on peer overflow, and a
				// writer waiting for data; both then see the nulled stream or socket and leave
				// their loops.
				peerOverflow = false;
				buffer.notifyAll();
			}

			if (closed && noticePeer) {
				sendClose();
			}
		}

		/**
		 * 远端主动连接时，按第一条连接命令连接本地端口，并把连接结果回复给对端。
		 */
		private boolean handleConnect(Packet pkt) {
			boolean connected = false;
			if (pkt.type != 10) {
				Log.e(tag, "bad first command:" + pkt.type);
			} else if (socket != null) {
				Log.e(tag, "already created socket");
			} else {
				// The peer's connect payload holds the target loopback port as an int at offset 0.
				int port = Util.readInt(pkt.data, 0);
				socket = new Socket();
				byte[] cmdPkt = new byte[64];
				try {
					// Waits at most 2000 ms for the local service to accept.
					socket.connect(new InetSocketAddress("127.0.0.1", port), 2000);
					mInStream = socket.getInputStream();
					mOutStream = socket.getOutputStream();
					// Reply type 11 with status 0 tells the peer's waitConnectReply to proceed.
					int ret = Packet.encodeCommand(cmdPkt, (byte) 11, localPort, 0);
					writer.write(cmdPkt, ret);
					Log.d(tag, "peer remote port " + localPort + " connect to " + port);
					// remotePort is -1 here, so run goes straight to relaying data.
					startRelay();
					connected = true;
				} catch (Exception e) {
					Log.w(tag, "exception when connect port:" + port + ", error:" + e);
					int ret = Packet.encodeCommand(cmdPkt, (byte) 11, localPort, -1);
					try {
						writer.write(cmdPkt, ret);
					} catch (Exception ignored) {
					}
					// onPacket sends the close to the peer.
					closeRelay(false);
				}
			}
			return connected;
		}

		/**
		 * 当本端连接远端建立时，同步等待
		 */
		private boolean waitConnectReply() throws IOException,
				InterruptedException {
			boolean remoteConnect = false;

			int ret = 0;
			byte[] cmdPkt = new byte[64];
			long waitTimeout = 1000 * 10;// 10s
			// The 10 s deadline is fixed once and covers all retries together. Example: replies of
			// -1 to the first two sends and 0 to the third return true, as long as that third
			// reply arrives within 10 s of the first send.
			long deadline = SystemClock.uptimeMillis() + waitTimeout;
			int retry = 0;
			while (retry < 10) {
				// 每次在socket connect之前，先发送connect命令给对端让其连接。
				ret = Packet.encodeCommand(cmdPkt, (byte) 10,
						localPort, remotePort);
				writer.write(cmdPkt, ret);
				Log.d(tag, "Send Connect Command to mRemoteListenPort = "
						+ remotePort);
				// 等待connect command 的处理
				synchronized (this) {
					while (connectReply == null) {
						// The remaining time is recomputed on every pass, so spurious wakeups
						// never extend the deadline.
						waitTimeout = deadline - SystemClock.uptimeMillis();
						if (waitTimeout <= 0) {
							break;
						}
						wait(waitTimeout);
					}
				}
				// No reply before the deadline ends the handshake with false, and run then closes
				// the session.
				if (connectReply == null) {
					Log.w(tag, "peer connect not response");
					break;
				} else if (connectReply == 0) {
					// connect success.
					remoteConnect = true;
					break;
				} else {
					retry += 1;
					Log.w(tag,
							"peer connect ret:" + connectReply + ",retry "
									+ retry);
					if (connectReply == -404) {// 连接已关闭，不重试。
						break;
					}
					// Cleared so that the next wait blocks until a fresh reply arrives.
					connectReply = null;
					Util.sleep(1000);
				}
			}
			return remoteConnect;
		}

		/**
		 * With a separate writer thread, handleCommand only copies peer data into buffer and never
		 * writes to the socket itself.
		 */
		private void startWriter() {
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						writeLoop();
					} catch (Exception e) {
						Log.w(tag, "writeLoop error:" + e);
					}
					Log.d(tag, "write thread exited");
				}
			}, tag + "_write");
			t.start();
		}

		private void writeLoop() throws IOException {
			byte[] buf = new byte[4096];
			// Ends once closeRelay has nulled socket and notified buffer.
			while (socket != null) {
				int dataLen = 0;
				synchronized (buffer) {
					if (buffer.size() == 0) {
						try {
							buffer.wait();
						} catch (InterruptedException ignored) {
						}
					}
					// The single wait can end with no data, after closeRelay's notify or a
					// spurious wakeup, so the size is checked again.
					if (buffer.size() > 0) {
						dataLen = buffer.read(buf);
					}
				}
				if (dataLen > 0) {
					// Written outside the buffer lock, so handleCommand can keep filling buffer
					// during a slow socket write.
					mOutStream.write(buf, 0, dataLen);
				}

				synchronized (buffer) {
					// Raised at 419430 bytes but cleared only at 256 KiB or below; the gap keeps
					// the signal from flipping on every chunk.
					if (buffer.size() <= 256 * 1024 && overflowSent) {
						overflowSent = false;
						sendOverflow(false);
					}
				}
			}
		}

		public void startRelay() {
			// For a locally accepted session, the new thread starts with the connect handshake in
			// run.
			new Thread(this, "RelaySocket:" + localPort).start();
		}

		public void handleCommand(Packet pkt) throws IOException {
			switch (pkt.type) {
			case 11: // connect reply
				synchronized (this) {
					connectReply = Util.readInt(pkt.data, 0);
					notifyAll();
					Log.d(tag, "Got Connect Reply on Port:" + pkt.port);
				}
				break;
			case 30: // close
				Log.d(tag, "Got Close Command on Port " + pkt.port);
				closeRelay(false);
				break;
			case 21: // peer overflow
				// A non-zero int at offset 0 pauses this side's reader after its next send; zero
				// wakes it.
				int stat = Util.readInt(pkt.data, 0);
				synchronized (buffer) {
					peerOverflow = stat != 0;
					Log.d(tag, "got peer overflow:" + peerOverflow);
					if (!peerOverflow) {
						buffer.notifyAll();
					}
				}
				break;
			case 20: // data
				synchronized (buffer) {
					buffer.write(pkt.data, 0, pkt.length);
					// The overflow is reported once per crossing; overflowSent blocks repeats
					// until writeLoop clears it.
					if (buffer.size() >= 419430 && !overflowSent) {
						overflowSent = true;
						sendOverflow(true);
					}
					buffer.notifyAll();
				}
				break;
			}

		}

		void sendOverflow(boolean overflow) throws IOException {
			byte[] buf = new byte[16];
			int ret = Packet.encodeCommand(buf, (byte) 21,
					localPort, overflow ? 1 : 0);
			Log.d(tag, "send overflow " + overflow);
			writer.write(buf, ret);
		}

		void sendClose() {
			byte[] buf = new byte[Packet.HEADER_SIZE];

			int ret = Packet.encodeClose(buf, (byte) 30, localPort);
			Log.d(tag, "Send Close Port " + localPort + " command to Peer");
			try {
				// Write errors are swallowed, so the teardown paths that call this still finish.
				writer.write(buf, ret);
			} catch (Exception ignored) {
			}
		}

		@Override
		public void run() {
			int n = -1;
			try {
				if (remotePort != -1) {
					if (!waitConnectReply()) {
						// The finally block still runs, closing the accepted socket and sending a
						// close to the peer.
						return;
					}
					// 连接成功建立
					mInStream = socket.getInputStream();
					mOutStream = socket.getOutputStream();
					Log.d(tag, "establiseRemoteConnection Connectted "
							+ localPort + " => " + remotePort);
				}
				// 启动数据写入的循环。
				startWriter();

				// 循环读取数据，前12字节留给包头。
				byte[] buf = new byte[4096];
				while (mInStream != null) {
					// The payload is read after the header space, so encodeData can fill the
					// header in place. For example, a 100-byte read goes out as one write of 100 +
					// HEADER_SIZE bytes.
					n = mInStream.read(buf, Packet.HEADER_SIZE, buf.length
							- Packet.HEADER_SIZE);
					if (n <= 0) {
						break;// over
					}
					Packet.encodeData(buf, (byte) 20, localPort, n);
					writer.write(buf, n + Packet.HEADER_SIZE);
					synchronized (buffer) {
						// After each packet the reader blocks while the peer reports overflow;
						// closeRelay clears the flag so this wait cannot outlive the session.
						while (peerOverflow) {
							buffer.wait();
						}
						n = 0;
					}
				}
				Log.d(tag, "read return " + n);
			} catch (Exception e) {
				Log.w(tag, "socket read run error:" + e);
			} finally {
				closeRelay(true);
				Log.d(tag, "thread exited:" + localPort);
			}
		}
	}// end class RelaySession

	/**
	 * Accepts forever on one loopback listener. Each client is registered under its source port
	 * and then starts its handshake on its own thread.
	 */
	private class ListenerThread extends Thread {
		private final ServerSocket serverSocket;
		private final int remotePort;
		private final int localPort;

		public ListenerThread(ServerSocket ss, int remoteListenPort, int localPort) {
			serverSocket = ss;
			remotePort = remoteListenPort;
			this.localPort = localPort;
			Log.d(TAG, "ListenThread Created mLocalPort = " + this.localPort
					+ " mRemotePort = " + remotePort);
		}

		@Override
		public void run() {
			Log.d(TAG, "ListenThread port = " + this.localPort + " start listened");
			//noinspection InfiniteLoopStatement
			while (true) {
				Socket socket = null;
				try {
					socket = serverSocket.accept();
				} catch (IOException e) {
					Log.e(TAG, "ServerSocket accept Error ", e);
					// An accept error is logged and the loop goes straight back to accept.
					continue;
				}
				RelaySession tcpSession = new RelaySession(socket,remotePort);

				synchronized (relaySessions) {
					RelaySession cur = relaySessions.get(tcpSession.localPort);
					if (cur != null) {
						Log.w(TAG, "Exist socket:" + cur);
						// A stale session with the same id is closed, which also notifies the
						// peer, before the new one takes its slot.
						cur.closeRelay(true);
					}
					relaySessions.put(tcpSession.localPort, tcpSession);
				}

				Log.d(TAG, "got connection Local RemoteConnectPort = "
						+ tcpSession.localPort + " => LocalListenPort = " + localPort
								+ " => Remote RemotePort = " + tcpSession.remotePort);

				// start new thread to deal
				tcpSession.startRelay();
			}

		}
	}

}
