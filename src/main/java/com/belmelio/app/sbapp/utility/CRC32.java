package com.belmelio.app.sbapp.utility;

/**
 * Usage:
 * int crc = CRC32.VOLCANO.calculate(bytesToEncode);
 * <p>
 * CRC32 is the supporting class for calculating the CRC32 for a byte stream
 */
public final class CRC32 {

	private static final String TAG = "CRC32";
	/**
	 * The table is built MSB-first for this polynomial, with no reflection and no final XOR.
	 */
	public static CRC32 VOLCANO = new CRC32(0x04c11db7);

	private int[] table;

	public CRC32(int polynomial) {
		table = new int[256];

		for (int i = 0; i < table.length; i++) {
			int reg = i << 24;
			for (int j = 0; j < 8; j++) {
				reg = (reg << 1) ^ ((reg & 0x80000000) == 0 ? 0 : polynomial);
			}

			table[i] = reg;
		}
	}

	public int calculate(byte[] bytes) {
		// Starts from a 24-bit initial value
		return calculate(bytes, 0xFFFFFF);
	}

	public int calculate(byte[] bytes, int iv) {

		int crc = iv;

		for (byte b : bytes) {
			int value = b & 0xff;
			int index = (crc >> 24) ^ value;

			// crc >> 24 keeps the sign, so a set top bit gives a negative index. For example, -1 ^
			// 0x05 is -6, and adding 256 gives 250 (0xFA).
			if (index < 0) index = index + 256;

			crc = (crc << 8) ^ table[index];
		}
		return crc;
	}

}
