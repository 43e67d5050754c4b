package com.peltanex.tunnel;

import java.io.IOException;

/**
 * Collects what the link reads and cuts it into frames (see Packet); a frame split across reads
 * comes out once its last byte has arrived.
 */
class PacketReader {
	private byte[] buf = new byte[2 * 16384];
	private int count;

	void append(byte[] b, int len) {
		if (count + len > buf.length) {
			byte[] bigger = new byte[Math.max(buf.length * 2, count + len)];
			System.arraycopy(buf, 0, bigger, 0, count);
			buf = bigger;
		}
		System.arraycopy(b, 0, buf, count, len);
		count += len;
	}

	/**
	 * Fills pkt with the next whole frame, its payload copied to pkt.data from index 0. With resync
	 * a bad header is skipped byte by byte until a valid one; without it a bad header throws.
	 */
	boolean nextPacket(boolean resync, Packet pkt) throws IOException {
		while (count >= Packet.HEADER_SIZE) {
			int len = Util.readInt(buf, 8);
			if (Util.readInt(buf, 4) == Packet.MAGIC && len >= 0 && len <= Packet.MAX_PAYLOAD) {
				if (count < Packet.HEADER_SIZE + len) {
					return false;
				}
				pkt.cmd = buf[0];
				pkt.type = buf[1];
				pkt.port = Util.readShort(buf, 2) & 0xFFFF;
				pkt.length = len;
				if (pkt.data == null || pkt.data.length < len) {
					pkt.data = new byte[len];
				}
				System.arraycopy(buf, Packet.HEADER_SIZE, pkt.data, 0, len);
				drop(Packet.HEADER_SIZE + len);
				return true;
			}
			if (!resync) {
				throw new IOException("bad frame header");
			}
			drop(1);
		}
		return false;
	}

	private void drop(int n) {
		count -= n;
		System.arraycopy(buf, n, buf, 0, count);
	}
}
