package com.peltanex.tunnel;

import java.util.ArrayList;

/**
 * Cuts what the camera sends into VTP messages (see Command). commands holds them newest first; a
 * message split across reads stays there, not complete, until its last byte arrives. StreamParser is the same parser for the
 * stream interface.
 */
public class CommandParser {
	private static CommandParser instance;

	public final ArrayList<Command> commands = new ArrayList<Command>();
	private final byte[] header = new byte[Command.HEADER_SIZE];
	private int headerLen;
	private Command current;

	public static CommandParser getInstance() {
		if (instance == null) {
			instance = new CommandParser();
		}
		return instance;
	}

	/** Bytes before a valid header are skipped one by one. */
	public void parse(byte[] buf, int len) {
		int off = 0;
		while (off < len) {
			if (current == null) {
				int n = Math.min(Command.HEADER_SIZE - headerLen, len - off);
				System.arraycopy(buf, off, header, headerLen, n);
				headerLen += n;
				off += n;
				if (headerLen < Command.HEADER_SIZE) {
					return;
				}
				if (!Command.isHeader(header)) {
					System.arraycopy(header, 1, header, 0, --headerLen);
					continue;
				}
				headerLen = 0;
				current = new Command(header);
				commands.add(0, current);
			}
			off += current.fill(buf, off, len - off);
			if (current.complete) {
				current = null;
			}
		}
	}

	public boolean hasCommands() {
		return !commands.isEmpty();
	}

	public void reset() {
		commands.clear();
		current = null;
		headerLen = 0;
	}
}
