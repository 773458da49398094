/*
 * Turns Intel-HEX style text into two parallel buffers: one holds each data record's hex
 * characters as ASCII bytes, and the other holds the decoded bytes. Both buffers serve a firmware
 * transfer. A page is 4096 ASCII characters or 2048 decoded bytes, so page n covers the same
 * records in both buffers. CRCs are computed over the decoded buffer with each 4-byte group
 * reversed, while getSegment frames 256-character slices of the ASCII buffer. The constructor only
 * parses, so calculateCRCValues must run before the CRC getters return real values.
 */
package com.belmelio.app.sbapp.utility;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Parses a firmware hex file given as text and provides its pages, transfer segments and CRC values
 */

public class FirmwareImage {
    private final static String TAG = "FirmwareImage";

    /*****************************************************************************
     * Constants
     *****************************************************************************/
    private static final int PageSize = 4096; // 4096 bytes of ASCII hex data per page
    /**
     * Sixteen segments of OAD_Block_Size (256) characters make exactly one PageSize page, which
     * the offset arithmetic in getSegment relies on.
     */
    private static final int PageDataSegments = 16; // 16 Segments of 256 bytes each
    /**
     * Half of PageSize because two hex characters decode to one byte; it is also a multiple of 4,
     * which the word reversal in getPageHexDataReversed needs so that data[i + 3] stays in range.
     */
    private static final int HexPageSize = 2048; // 2048 bytes (includes padding when needed)
    private static final byte HexPadding = (byte) 0xFF;

	private static final int OAD_Block_Size = 256;
	private static final int OAD_Block_Size_Device = 128;

    /*****************************************************************************
     * Private Data
     *****************************************************************************/
	private int _addr = 0;
	private int _imgType = ImageType.EFL_OAD;
	private int _crcFlash = 0;
	private int[] _crcPages;
	/**
	 * Number of pages covered by the whole-flash CRC; it may exceed the image, in which case the
	 * extra pages count as 2048 bytes of 0xFF each.
	 */
	private int _pagesRequired = 112;
	/**
	 * ASCII hex characters of all data records, at least 32 per record after padding with 'F'.
	 */
	private byte[] _data = new byte[] { };
	/**
	 * Decoded bytes of the same records, always half the length of _data because every record
	 * string has an even length.
	 */
	private byte[] _hexByteData = new byte[] { };

	/*****************************************************************************
	 * CTOR/DTOR
	 *****************************************************************************/
	public FirmwareImage (String imgText) {
		Log.d(TAG, "... Creating new Firmware Image, file length = " + imgText.length());
		parseLines(imgText);
	}

	/**
	 * Drops the buffers, so the image must not be used afterwards.
	 */
	public void destroy () {
		_crcPages = null;
		_data = null;
		_hexByteData = null;
	}

	/*****************************************************************************
	 * Getters / Setters
	 *****************************************************************************/
	public void setPagesRequired (int pages) {
		Log.d(TAG, "New Pages Required Count: " + pages);
		// Compared before assigning so an unchanged count skips the full flash CRC pass.
		boolean recalc = _pagesRequired != pages;

		_pagesRequired = pages;
		if (recalc) {
			_crcFlash = calculateFlashCRC();
		}
	}

	public int getPageCRC (int page) {
		// Only filled by calculateCRCValues; an out-of-range page yields 0xFFFFFFFF, which is -1
		// as an int.
		if (page >= 0 && page < _crcPages.length) {
			return _crcPages[page];
		}
		return 0xFFFFFFFF;
	}

	public int getFlashCRC () { return _crcFlash; }
	
	public int getTotalPages () {
		// Ceiling division over the ASCII buffer: 10000 characters give 2 full pages plus 1
		// partial page, so 3.
		return (_data.length / PageSize) + (_data.length % PageSize == 0 ? 0 : 1);
	}


	/*****************************************************************************
	 * Primary Methods
	 *****************************************************************************/
	private int calculatePageCRC (int page) {
		byte[] pageHexData = getPageHexDataReversed(page);

		if (pageHexData.length == 0) {
			Log.w(TAG, "Reading page " + page + " returned zero length");
			return 0;
		}

		// The page CRC covers all 2048 bytes, including the 0xFF padding of a final partial page.
		return CRC32.VOLCANO.calculate(pageHexData, 0xFFFFFFFF);
	}

	private int calculateFlashCRC () {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] pageData;
		// With the default 112 pages this concatenates 112 × 2048 = 229376 bytes before hashing.
		for (int p=0; p < _pagesRequired; p++) {
			pageData = getPageHexDataReversed(p);
			bos.write(pageData, 0, pageData.length);
		}

		return CRC32.VOLCANO.calculate(bos.toByteArray(), 0xFFFFFFFF);
	}

	/**
	 * The per-page array is sized by getTotalPages, while the flash CRC uses _pagesRequired, so
	 * the two can cover different page counts.
	 */
	public void calculateCRCValues () {
		int pages = getTotalPages();
		_crcPages = new int[pages];

		for (int p=0; p < pages; p++) {
			_crcPages[p] = calculatePageCRC(p);
		}  // End Foreach

		_crcFlash = calculateFlashCRC();
	}

	public byte[] getSegment (int page, int segment) {
		// Ensure single byte for max 16 Blocks
		if (segment >= PageDataSegments) {
			Log.w(TAG, "Invalid segment index specified - Max of 16 segments (0-15) can be specified");
			return new byte[] { };
		}

		// Offset into the ASCII buffer: page 1, segment 2 gives 4096 + 512 = 4608.
		int offset = (segment * OAD_Block_Size) + (page * PageSize);
		// ASCII hex digit of the segment index: 3 becomes 0x33, and 11 becomes 65 + 1 = 66, the
		// code for 'B'.
		byte segCnt = (byte)( segment < 10 ? segment + 0x30 : segment + 65 - 10 );
		// Frame layout is 8 header bytes, 256 data bytes, one checksum byte and a trailing 0xFD,
		// for 266 bytes in total.
		byte[] data = new byte[OAD_Block_Size + 10];

		// The prefill means that, in a short final segment, data positions past the image end keep
		// 0x46.
		Arrays.fill(data, (byte) 0x46);

		data[0] = (byte) 0xFE;
		data[1] = (byte) 0xFA;
		data[2] = (byte) 0x7F;
		data[3] = (byte) 0x8A;
		data[4] = (byte) 0x57;
		data[5] = (byte) 0x64;
		data[6] = segCnt;
		data[7] = (byte) 0x20;

		// Copy data if there is any remaining...
		if (offset < _data.length) {
			int end = offset + OAD_Block_Size;
			// Clamps end to the buffer length so the last segment copies only the characters that
			// remain.
			if (end >= _data.length) {
				end = offset + (_data.length - offset);
			}
			int dIdx = 8;
			while (offset < end) {
				data[dIdx++] = _data[offset++];
			}
		}

		// Checksum
		int sum = 0;
		// XOR over indexes 4 through 263, covering header bytes 4 to 7 and every data byte; the
		// first four header bytes are left out.
		for (int i = 4; i < data.length - 2; i++) { sum = sum ^ data[i]; }
		data[data.length - 2] = (byte) sum;
		data[data.length - 1] = (byte) 0xFD;

		return data;
	}


	/*****************************************************************************
	 * PRIVATE Helpers
	 *****************************************************************************/
	private byte[] getPageHexData (int page) {
		byte[] data = new byte[HexPageSize];
		int idx = page * HexPageSize;

		int blockSize = HexPageSize;
		int imgEnd = idx + blockSize;
		if (imgEnd >= _hexByteData.length) { imgEnd = _hexByteData.length; }

		// A page starting at or past the end of the decoded buffer is all 0xFF, and a partial last
		// page is filled with 0xFF after its final byte.
		if (idx >= _hexByteData.length || idx >= imgEnd) {
			Arrays.fill(data, HexPadding);
		} else {
			for (int i=0; i < data.length; i++) {
				int btIdx = i + idx;
				if (btIdx >= _hexByteData.length) {
					data[i] = HexPadding;
				} else {
					data[i] = _hexByteData[btIdx];
				}
			}  // End For
		}

		return data;
	}

	private byte[] getPageHexDataReversed (int page) {
		byte[] data = getPageHexData(page);

		// Pages beyond the end of the image are returned unreversed
		if (page + 1 > getTotalPages()) {
			return data;
		} else {
		// Reverse the byte order for each 4-byte sequence for standard pages:
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// Each group A B C D is emitted as D C B A, so bytes 01 02 03 04 become 04 03 02 01.
			for (int i = 0; i < data.length; i += 4) {
				bos.write(data[i + 3]);
				bos.write(data[i + 2]);
				bos.write(data[i + 1]);
				bos.write(data[i]);
			}

			return bos.toByteArray();
		}

	}


	// ************************************************************
	//  PARSERS
	// ************************************************************
	private void parseLines (String data) {
		// Splitting on "\n" leaves any "\r" at a line end, but fields are cut at fixed positions
		// bounded by the record length, so that character is never read.
		String[] lines = data.split("\n");

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ByteArrayOutputStream hexByteStream = new ByteArrayOutputStream();

		// Actual parsing starts here
		String str;
		for (String line : lines) {
			// Lines not starting with ':' are ignored. The record length is read at 1–2, the
			// address at 3–6 is not used, the type is at 7–8 and the data starts at 9.
			if (line.charAt(0) == ':') {
				// Check the data length of the record to limit our parsing appropriately
				int dataLength = Integer.valueOf(line.substring(1, 3), 16 );
				if (dataLength < 0) { continue; }
				int recordType = Integer.valueOf(line.substring(7, 9), 16);
				// Types above 5 are logged and skipped here; types 2, 3 and 5 pass this check but
				// only reach the switch default.
				if (!RecordType.IsValid(recordType)) {
					Log.w(TAG, "Invalid Record Type: " + recordType);
					continue;
				}

				switch(recordType) {
					case RecordType.DATA:
						// A record with 8 data bytes gives 16 characters, padded to 32, which
						// decode to 16 bytes whose last 8 are 0xFF; records longer than 16 bytes
						// are kept whole.
						str = line.substring(9, 9 + (dataLength * 2));
						// Pad to 32 hex characters
						while (str.length() < 32) { str += "F"; }
						byte[] ascii = bytesFromAscii(str);
						bos.write(ascii, 0, ascii.length);
						byte[] decodedBytes = bytesFromHexPairs(ascii);
						hexByteStream.write(decodedBytes, 0, decodedBytes.length);
						break;

					case RecordType.EOF:
					case RecordType.EXT_LIN_ADDR:
						// Skip EOF and Extended Linear Address Records
						break;

					default:
						Log.w(TAG, "Unhandled Record Type: " + recordType);
				}

			}  // endif (line starts with ':')
		}  // End Foreach Line


		_data = bos.toByteArray();
		_hexByteData = hexByteStream.toByteArray();
	}


	private byte[] bytesFromAscii (String ascii) {
		return ascii.getBytes();
	}

	private byte[] bytesFromHexPairs (byte[] ascii) {
		// Each pair of ASCII characters gives one byte, so the output is half as long as the input.
		byte[] data = new byte[ascii.length / 2]; // 32 ASCII characters = 16 Bytes Data
		int hex = 0;
		for (int i=0; i < ascii.length; i += 2) {
			try {
				// A pair that is not valid hex decodes to 255, the same value as padding, and the
				// error is logged.
				hex = Integer.valueOf(String.format("%c%c", (char) ascii[i], (char) ascii[i + 1]), 16 );
			} catch ( NumberFormatException e ) {
				hex = 255;
				Log.w( TAG, e.getMessage() );
			}
			if (i / 2 < data.length) {
				data[i / 2] = (byte) hex;
			}
		}
		return data;
	}

}
