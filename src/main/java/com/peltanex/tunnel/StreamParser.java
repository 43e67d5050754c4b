package com.peltanex.tunnel;

/** The parser of the stream interface: CommandParser with an instance of its own. */
public class StreamParser extends CommandParser {
	private static StreamParser instance;

	public static StreamParser getInstance() {
		if (instance == null) {
			instance = new StreamParser();
		}
		return instance;
	}
}
