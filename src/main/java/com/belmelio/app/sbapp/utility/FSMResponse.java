/*
 * Wraps one raw notification from the bootloader and classifies it by marker bytes after a
 * four-byte header; GetNackError turns the code byte at index 6 into readable text.
 */
package com.belmelio.app.sbapp.utility;

class FSMResponse {
	private static final byte[] ACKBytes = new byte[]{0x57, 0x3E, 0x20};
	private static final byte[] NACKBytes = new byte[]{0x57, 0x3F};
	public byte[] data;

	public FSMResponse(byte[] bytes) {
		data = bytes;
	}

	/**
	 * Remove extra data points.
	 */
	public void cleanup() {
		// After this, data is null and every other method would throw a NullPointerException.
		data = null;
	}

	public boolean IsACK() {
		// Seven bytes are needed so that index 6 exists; shorter data is never an ACK.
		if (data.length > 6 && data[4] == ACKBytes[0] && data[5] == ACKBytes[1] && data[6] == ACKBytes[2]) {
			return true;
		} else {
			return false;
		}
	}

	public boolean IsNACK() {
		// Also needs seven bytes, though only indices 4 and 5 are compared.
		if (data.length > 6 && data[4] == NACKBytes[0] && data[5] == NACKBytes[1]) {
			return true;
		} else {
			return false;
		}
	}

	public String GetNackError() {
		String retStr = "OKAY: Response is not NACK";
		// Byte 6 is mapped even for non-NACK data; an unknown code keeps the OKAY text unless the
		// data is a NACK.
		if (data.length > 6) {
			switch (data[6]) {
				case 'R':
					retStr = "R: Read/Write Error";
					break;
				case 'Z':
					retStr = "Z: Command Addition";
					break;
				case 'B':
					retStr = "B: Command Unknown";
					break;
				case 'P':
					retStr = "P: Port Control Error";
					break;
				case 'V':
					retStr = "V: Valve Range Error";
					break;
				case 'N':
					retStr = "N: Signal Noise";
					break;
				case 'C':
					retStr = "C: Code Number Error";
					break;
				default:
					if (IsNACK()) {
						retStr = "?: Unknown Error";
					}
					break;
			}
		} else if (IsNACK()) {
			retStr = "?: Unknown Error";
		}
		return retStr;
	}
}
