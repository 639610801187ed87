/*
 * Collects written bytes in memory instead of sending them anywhere. Because it extends IO, it can
 * be handed to Pos.SetPrintIO so that built commands can be read back through GetWriteBuffer.
 */
package com.bratatix.mqttprint.print;

import java.util.Vector;

public class MEMIO extends IO {
  
	private Vector<Byte> writeBuffer = new Vector<Byte>();
	
	@Override
	public int Write(byte[] buffer, int offset, int count) {
		int nBytesWritten = 0;
		// Each byte is boxed into the Vector one at a time. If offset + count runs past the end of
		// buffer, an ArrayIndexOutOfBoundsException is thrown after the earlier bytes have already
		// been stored.
		for (nBytesWritten = 0; nBytesWritten < count; nBytesWritten++) {
			writeBuffer.add(buffer[offset + nBytesWritten]);
		}
		return nBytesWritten;
	}

	@Override
	public int Write(byte[] buffer) {
		return Write(buffer, 0, buffer.length);
	}
	
	@Override
	public boolean IsOpened() {
		// Always reports open, because there is no underlying device.
		return true;
	}	
	
	/**
	 * Copies everything written so far into a new array. The Vector is never cleared, so repeated
	 * calls return all bytes accumulated since construction.
	 */
	public byte[] GetWriteBuffer() {
		int count = writeBuffer.size();
        byte[] buffer = new byte[count];
        for (int i = 0; i < count; ++i) {
            buffer[i] = writeBuffer.get(i);
        }
        return buffer;
	}
}
