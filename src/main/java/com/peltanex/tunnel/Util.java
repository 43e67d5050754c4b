package com.peltanex.tunnel;

import java.io.Closeable;

/**
 * Byte order and small helpers of the link. Every multi-byte field of the frames (Packet) and of
 * the VTP messages (Command) is little-endian.
 */
final class Util {

	static int readInt(byte[] b, int off) {
		return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8 | (b[off + 2] & 0xFF) << 16 | (b[off + 3] & 0xFF) << 24;
	}

	static short readShort(byte[] b, int off) {
		return (short) ((b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8);
	}

	static void writeInt(byte[] b, int off, int v) {
		b[off] = (byte) v;
		b[off + 1] = (byte) (v >> 8);
		b[off + 2] = (byte) (v >> 16);
		b[off + 3] = (byte) (v >> 24);
	}

	static void writeShort(byte[] b, int off, int v) {
		b[off] = (byte) v;
		b[off + 1] = (byte) (v >> 8);
	}

	/** Closes quietly; null is allowed. */
	static void close(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (Exception ignored) {
			}
		}
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException ignored) {
		}
	}
}
