package com.peltanex.tunnel;

/** A byte FIFO; it grows past its capacity rather than drop data. */
class RelayBuffer {
	private byte[] buf;
	private int head;
	private int size;

	RelayBuffer(int capacity) {
		buf = new byte[capacity];
	}

	void write(byte[] b, int off, int len) {
		if (size + len > buf.length) {
			byte[] bigger = new byte[Math.max(buf.length * 2, size + len)];
			int n = read(bigger);
			buf = bigger;
			size = n;
		}
		int tail = (head + size) % buf.length;
		int first = Math.min(len, buf.length - tail);
		System.arraycopy(b, off, buf, tail, first);
		System.arraycopy(b, off + first, buf, 0, len - first);
		size += len;
	}

	/** Moves up to out.length bytes out; returns how many. */
	int read(byte[] out) {
		int n = Math.min(out.length, size);
		int first = Math.min(n, buf.length - head);
		System.arraycopy(buf, head, out, 0, first);
		System.arraycopy(buf, 0, out, first, n - first);
		head = (head + n) % buf.length;
		size -= n;
		if (size == 0) {
			head = 0;
		}
		return n;
	}

	int size() {
		return size;
	}
}
