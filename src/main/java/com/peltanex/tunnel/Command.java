package com.peltanex.tunnel;

/**
 * One VTP message of the camera link (device mode 3). The format, for both directions:
 * <pre>
 * offset 0  magic   4 bytes  MAGIC ("VTP1")
 * offset 4  code    4 bytes  1 basic info, 2 basic with flag, 16 OTA setup, 17 OTA chunk,
 *                            32 stream data, 33 update status, 34 status request (a picture)
 * offset 8  status  4 bytes  0 ok; 2 on stream data
 * offset 12 size    4 bytes  bytes that follow the header
 * offset 16 seq     2 bytes  the sequence number (OTA chunks and their replies)
 * offset 18         2 bytes  reserved
 * offset 20 body
 * </pre>
 * Stream data (code 32, status 2) starts its body with a 12-byte media header: the format in four
 * ASCII letters ("H264", "JPEG", ...), the time in ms (4 bytes) and 4 reserved bytes; the payload
 * follows at offset 32 and is size - 12 bytes long. Multi-byte fields are little-endian.
 */
public class Command {
	public static final int HEADER_SIZE = 20;
	public static final int MAGIC = 0x31505456;
	/** Larger sizes are taken for a bad header. */
	static final int MAX_SIZE = 16 * 1024 * 1024;

	public int code;
	public int status;
	public short seq;
	public int size;
	public String format;
	/** The whole message, header included. */
	public byte[] data;
	public boolean complete;
	private int filled;

	/** Writes a header; returns HEADER_SIZE + size. */
	static int writeHeader(byte[] buf, int code, int status, int size, int seq) {
		Util.writeInt(buf, 0, MAGIC);
		Util.writeInt(buf, 4, code);
		Util.writeInt(buf, 8, status);
		Util.writeInt(buf, 12, size);
		Util.writeShort(buf, 16, seq);
		Util.writeShort(buf, 18, 0);
		return HEADER_SIZE + size;
	}

	static boolean isHeader(byte[] h) {
		int size = Util.readInt(h, 12);
		return Util.readInt(h, 0) == MAGIC && size >= 0 && size <= MAX_SIZE;
	}

	Command(byte[] header) {
		code = Util.readInt(header, 4);
		status = Util.readInt(header, 8);
		size = Util.readInt(header, 12);
		seq = Util.readShort(header, 16);
		data = new byte[HEADER_SIZE + size];
		System.arraycopy(header, 0, data, 0, HEADER_SIZE);
		filled = HEADER_SIZE;
		finish();
	}

	/** Takes what it still lacks from buf; returns the bytes taken. */
	int fill(byte[] buf, int off, int len) {
		int n = Math.min(len, data.length - filled);
		System.arraycopy(buf, off, data, filled, n);
		filled += n;
		finish();
		return n;
	}

	private void finish() {
		complete = filled == data.length;
		if (complete && size >= 12) {
			format = new String(data, HEADER_SIZE, 4, java.nio.charset.StandardCharsets.US_ASCII).trim();
		}
	}
}
