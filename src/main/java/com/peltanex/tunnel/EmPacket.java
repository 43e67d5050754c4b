package com.peltanex.tunnel;

/** The start packet that opens the VTP link: a message of code 0 with the link version. */
class EmPacket {
	static int buildStart(byte[] buf) {
		Util.writeInt(buf, Command.HEADER_SIZE, 1);
		return Command.writeHeader(buf, 0, 0, 4, 0);
	}
}
