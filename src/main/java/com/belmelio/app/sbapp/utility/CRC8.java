/*
 * Computes an 8-bit CRC through the Checksum interface: the constructor builds a 256-entry lookup
 * table from the polynomial, the update overloads fold bytes into the running value, and reset
 * restores the initial value.
 */
package com.belmelio.app.sbapp.utility;

import java.util.zip.Checksum;

/**
 * Table-driven 8-bit CRC.
 */

public class CRC8 implements Checksum {
	
	private final short init;
	private short value;
	private final short[] crcTable = new short[256];
	
	public CRC8(int polynomial, short init) {
		this.init = init;
		value = init;
		// Each entry is built bit-reflected: eight right shifts, XORing in the polynomial whenever
		// the shifted-out bit is 1.
		for(int index = 0; index < 256; index++) {
			int buffer = index;
			for(int i = 0; i < 8; i++) {
				if ((buffer & 1) != 0) {
					buffer = (buffer >>> 1) ^  polynomial;
				} else {
					buffer = buffer >>> 1;
				}
			}
			crcTable[index] = (short) buffer;
		}
	}
	
	@Override
	public void update(byte[] b, int off, int len) {
		for (int i=0; i<len; i++) {
			value = (short)(crcTable[((b[off+i] ^ value) & 0xFF)] ^ value << 8);
		}
	}
	
	@Override
	public void update(byte[] b) {
		this.update(b, 0, b.length);
	}
	
	@Override
	public void update(int b) {
		this.update(new byte[] { (byte) b }, 0, 1);
	}
	
	@Override
	public long getValue() {
		return value & 0xFF;
	}
	
	@Override
	public void reset() {
		value = init;
	}
	
}
