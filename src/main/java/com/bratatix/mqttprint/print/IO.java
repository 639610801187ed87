/*
 * Both Write overloads end in the three-argument one, so a subclass that overrides it also changes
 * Write(byte[]).
 */
package com.bratatix.mqttprint.print;

/**
 * The port that Pos writes through. This base is a port with no device behind it: it writes
 * nothing and is never opened. Subclasses such as MEMIO send the bytes somewhere.
 */
public class IO {

	/**
	 * Returns how many bytes were written, here always 0.
	 */
	public int Write(byte[] buffer, int offset, int count) {
		return 0;
	}

	public int Write(byte[] buffer) {
		return Write(buffer, 0, buffer.length);
	}

	public boolean IsOpened() {
		return false;
	}
}
