package com.peltanex.tunnel;

import java.io.File;

/** Builds the VTP requests (see Command); each returns the bytes to send. */
class VtpPackets {
	private static short chunkSeq;

	static int buildBasic(byte[] buf) {
		return Command.writeHeader(buf, 1, 0, 0, 0);
	}

	static int buildBasicWithFlag(byte[] buf, byte flag) {
		buf[Command.HEADER_SIZE] = flag;
		return Command.writeHeader(buf, 2, 0, 1, 0);
	}

	/** OTA setup: the body is the image's length; the chunk numbers start again. */
	static int buildOtaSetup(File file, byte[] buf) {
		chunkSeq = 0;
		Util.writeInt(buf, Command.HEADER_SIZE, (int) file.length());
		return Command.writeHeader(buf, 16, 0, 4, 0);
	}

	static int buildUpdateStatus(byte[] buf) {
		return Command.writeHeader(buf, 33, 0, 0, 0);
	}

	static int buildStatusRequest(byte[] buf) {
		return Command.writeHeader(buf, 34, 0, 0, 0);
	}

	/** The header of a chunk of n bytes (payload at 20) with the next sequence number. */
	static int buildUpdateChunk(byte[] buf, int n) {
		return Command.writeHeader(buf, 17, 0, n, ++chunkSeq);
	}
}
