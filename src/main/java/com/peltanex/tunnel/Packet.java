package com.peltanex.tunnel;

/**
 * One frame of the TCP-mode link. The format, for both directions:
 * <pre>
 * offset 0  cmd     1 byte   1 snoop request, 2 snoop response, 3 relay frame, 80 and up custom
 * offset 1  type    1 byte   relay frames: 10 connect, 11 connect reply, 20 data, 21 overflow, 30 close
 * offset 2  port    2 bytes  relay frames: the session's port (unsigned)
 * offset 4  magic   4 bytes  MAGIC
 * offset 8  length  4 bytes  payload bytes that follow the header, at most MAX_PAYLOAD
 * offset 12 payload (connect, connect reply and overflow carry one 4-byte int)
 * </pre>
 * Multi-byte fields are little-endian.
 */
public class Packet {
	public static final int HEADER_SIZE = 12;
	public static final int MAGIC = 665838296;
	public static final int MAX_PAYLOAD = 16384 - HEADER_SIZE;
	static final byte CMD_RELAY = 3;

	public byte cmd;
	public byte type;
	public int port;
	public int length;
	/** The payload, from index 0. */
	public byte[] data;

	/** Writes a header with the given cmd; returns the frame's whole length. */
	public static int writeHeader(byte[] buf, byte cmd, int magic, int len) {
		buf[0] = cmd;
		buf[1] = 0;
		Util.writeShort(buf, 2, 0);
		Util.writeInt(buf, 4, magic);
		Util.writeInt(buf, 8, len);
		return HEADER_SIZE + len;
	}

	/** A frame without payload, such as the snoop request. */
	public static int writeEmpty(byte[] buf, byte cmd, int magic) {
		return writeHeader(buf, cmd, magic, 0);
	}

	/** A relay frame carrying one int: connect (the port to reach), connect reply, overflow. */
	public static int encodeCommand(byte[] buf, byte type, int port, int value) {
		Util.writeInt(buf, HEADER_SIZE, value);
		return encodeData(buf, type, port, 4);
	}

	public static int encodeClose(byte[] buf, byte type, int port) {
		return encodeData(buf, type, port, 0);
	}

	/** A relay frame whose n payload bytes are already at offset 12. */
	public static int encodeData(byte[] buf, byte type, int port, int n) {
		writeHeader(buf, CMD_RELAY, MAGIC, n);
		buf[1] = type;
		Util.writeShort(buf, 2, port);
		return HEADER_SIZE + n;
	}
}
