/*
 * Splits a raw advertising payload into length-type-data structures once, in the constructor, and
 * keeps them in a SparseArray keyed by the type byte, so every later accessor is a lookup rather
 * than a reparse. Structures that repeat a type are merged by appending their data bytes to the
 * first one. Name accessors decode a structure's bytes as text, and getAllServiceUUIDs expands
 * 16-, 32- and 128-bit service UUID lists into full UUIDs through the three parse helpers, all
 * reading little-endian buffers. The raw input array is kept as given and returned unchanged.
 */
package com.valsato.lib.ble.objects;

import android.util.Log;
import android.util.SparseArray;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class AdvertisingData {

	/*****************************************
	 ************ DATA TYPE VALUES ***********
	 *****************************************/

	public static final int DATA_TYPE_FLAGS = 0x01;
	/**
	 * Type codes compared with the byte after each length byte; the constructor stores each
	 * structure under its code, and getAdvertisingStructureOfDataType expects one of these values.
	 */
	public static final int DATA_TYPE_INCOMPLETE_16_BIT_SERVICE_UUIDS = 0x02;
	public static final int DATA_TYPE_COMPLETE_16_BIT_SERVICE_UUIDS = 0x03;
	public static final int DATA_TYPE_INCOMPLETE_32_BIT_SERVICE_UUIDS = 0x04;
	public static final int DATA_TYPE_COMPLETE_32_BIT_SERVICE_UUIDS = 0x05;
	public static final int DATA_TYPE_INCOMPLETE_128_BIT_SERVICE_UUIDS = 0x06;
	public static final int DATA_TYPE_COMPLETE_128_BIT_SERVICE_UUIDS = 0x07;
	public static final int DATA_TYPE_SHORTENED_LOCAL_NAME = 0x08;
	public static final int DATA_TYPE_COMPLETE_LOCAL_NAME = 0x09;
	public static final int DATA_TYPE_TX_POWER_LEVEL = 0x0A;
	public static final int DATA_TYPE_CLASS_OF_DEVICE = 0x0D;
	public static final int DATA_TYPE_SIMPLE_PARING_HASH_C = 0x0E;
	public static final int DATA_TYPE_SIMPLE_PARING_RANDOMIZER_R = 0x0F;
	public static final int DATA_TYPE_SECURITY_MANAGER_TK_VALUE = 0x10;
	public static final int DATA_TYPE_SECURITY_MANAGER_OUT_OF_BAND_FLAGS = 0x11;
	public static final int DATA_TYPE_SLAVE_CONNECTION_INTERVAL_RANGE = 0x12;
	public static final int DATA_TYPE_LIST_OF_16_BIT_SERVICE_SOLICITATION_UUIDS = 0x13;
	public static final int DATA_TYPE_LIST_OF_32_BIT_SERVICE_SOLICITATION_UUIDS = 0x14;
	public static final int DATA_TYPE_LIST_OF_128_BIT_SERVICE_SOLICITATION_UUIDS = 0x15;
	public static final int DATA_TYPE_SERVICE_DATA = 0x16;
	public static final int DATA_TYPE_PUBLIC_TARGET_ADDRESS = 0x17;
	public static final int DATA_TYPE_RANDOM_TARGET_ADDRESS = 0x18;
	public static final int DATA_TYPE_APPEARANCE = 0x19;
	public static final int DATA_TYPE_ADVERTISING_INTERVAL = 0x1A;
	public static final int DATA_TYPE_LE_BLUETOOTH_DEVICE_ADDRESS = 0x1B;
	public static final int DATA_TYPE_LE_ROLE = 0x1C;
	public static final int DATA_TYPE_SIMPLE_PAIRING_HASH_C_256 = 0x1D;
	public static final int DATA_TYPE_SIMPLE_PAIRING_RANDOMIZER_R_256 = 0x1E;
	public static final int DATA_TYPE_3D_INFORMATION_DATA = 0x3D;
	public static final int DATA_TYPE_MANUFACTURER_SPECIFIC_DATA = 0xFF;

	/*********************************************
	 ************ GENERAL DECLARATIONS ***********
	 *********************************************/

	public static final String BLUETOOTH_BASIC_UUID_STRING = "00000000-0000-1000-8000-00805F9B34FB";
	/**
	 * The %08x slot receives a 16- or 32-bit value and fills the first eight hex digits, so 0x1234
	 * becomes 00001234-0000-1000-8000-00805F9B34FB.
	 */
	public static final String BLUETOOTH_BASIC_UUID_PATTERN = "%08x-0000-1000-8000-00805F9B34FB";
	public static final UUID BLUETOOTH_BASIC_UUID = UUID.fromString(BLUETOOTH_BASIC_UUID_STRING);
	private static final String TAG = AdvertisingData.class.getSimpleName();
	/**
	 * Every multi-byte read from an AdvertisingStructure buffer uses this order, matching the
	 * least-significant-byte-first layout the parse helpers rely on.
	 */
	public static final ByteOrder BYTE_ORDER = ByteOrder.LITTLE_ENDIAN;

	/*****************************************
	 ************* CLASS MEMBERS *************
	 *****************************************/

	private SparseArray<AdvertisingStructure> mAdvertisingStructures;
	/**
	 * Holds the caller's array itself, not a copy, so later changes to that array show in
	 * getRawAdvertisingMessage but not in the parsed structures, whose data is copied out.
	 */
	private byte[] mRawAdvertisingMessage;

	/*****************************************
	 ************* CONSTRUCTOR ***************
	 *****************************************/

	public AdvertisingData(byte[] advData) {
		mRawAdvertisingMessage = advData;
		mAdvertisingStructures = new SparseArray<AdvertisingStructure>();

		// pos always points at the next unread byte; an empty array leaves the map empty, and a
		// null array fails with NullPointerException when its length is read.
		int pos = 0;
		while (pos < advData.length) {

			// The length byte counts the type byte plus the data bytes; masking with 0xff reads it
			// as 0 to 255 instead of a negative value.
			int length = advData[pos++] & 0xff;
			// zero length means end of advertising data
			if (length == 0) {
				break;
			}

			// structure exceeding the advertising data is incomplete
			if (pos + length > advData.length) {
				// Here pos already sits on the type byte, so the structure needs length bytes from
				// pos; structures parsed before this point are kept.
				Log.w(TAG, "Truncated advertising structure found, stopping parsing");
				break;
			}

			int dataType = advData[pos++] & 0xff;
			// zero dataType means invalid advertising data
			if (dataType == 0) {
				break;
			}

			// Worked example: {0x02, 0x01, 0x06, 0x00} gives length 2 and type 1, copies the
			// single byte 0x06 from index 2 up to but not including 3, moves pos to 3, then stops
			// on the zero length byte.
			byte[] data = Arrays.copyOfRange(advData, pos, pos + length - 1);
			// A repeated type is merged into the earlier structure, so its data grows while the
			// structure count does not; the parse helpers later see both runs as one list.
			AdvertisingStructure advStructure = mAdvertisingStructures.get(dataType);
			if (advStructure != null) {
				advStructure.appendData(data);
				mAdvertisingStructures.put(dataType, advStructure);
				Log.w(TAG, "Duplicate datatype found: " + dataType + " appending data");
			} else {
				mAdvertisingStructures.put(dataType, new AdvertisingStructure(dataType, data));
			}

			// Skips the data bytes just copied; the type byte was already consumed by the earlier
			// pos++.
			pos += length - 1;
		}
	}

	/*****************************************
	 ************ CLASS METHODS **************
	 *****************************************/

	public String getCompleteLocalName() {
		AdvertisingStructure structure = getAdvertisingStructureOfDataType(DATA_TYPE_COMPLETE_LOCAL_NAME);
		return structure != null ? structure.getDataAsString() : null;
	}

	public String getShortenedLocalName() {
		AdvertisingStructure structure = getAdvertisingStructureOfDataType(DATA_TYPE_SHORTENED_LOCAL_NAME);
		return structure != null ? structure.getDataAsString() : null;
	}

	/**
	 * Prefers the complete name and falls back to the shortened one; returns null when neither
	 * structure is present.
	 */
	public String getLocalName() {
		String result = getCompleteLocalName();
		return result == null ? getShortenedLocalName() : result;
	}

	/**
	 * Collects UUIDs in a fixed order: complete then incomplete 128-bit, then 32-bit, then 16-bit
	 * lists; duplicates are not removed and a payload without service lists gives an empty list.
	 */
	public List<UUID> getAllServiceUUIDs() {
		List<UUID> result = new ArrayList<UUID>();

		AdvertisingStructure as = getAdvertisingStructureOfDataType(DATA_TYPE_COMPLETE_128_BIT_SERVICE_UUIDS);
		if (as != null)
			result.addAll(parse128BitUuids(as));
		as = getAdvertisingStructureOfDataType(DATA_TYPE_INCOMPLETE_128_BIT_SERVICE_UUIDS);
		if (as != null)
			result.addAll(parse128BitUuids(as));
		as = getAdvertisingStructureOfDataType(DATA_TYPE_COMPLETE_32_BIT_SERVICE_UUIDS);
		if (as != null)
			result.addAll(parse32BitUuids(as));
		as = getAdvertisingStructureOfDataType(DATA_TYPE_INCOMPLETE_32_BIT_SERVICE_UUIDS);
		if (as != null)
			result.addAll(parse32BitUuids(as));
		as = getAdvertisingStructureOfDataType(DATA_TYPE_COMPLETE_16_BIT_SERVICE_UUIDS);
		if (as != null)
			result.addAll(parse16BitUuids(as));
		as = getAdvertisingStructureOfDataType(DATA_TYPE_INCOMPLETE_16_BIT_SERVICE_UUIDS);
		if (as != null)
			result.addAll(parse16BitUuids(as));

		return result;
	}

	/**
	 * SparseArray keeps its keys sorted, so the list comes back in ascending data-type order; the
	 * list is new, but the structures in it are the live ones.
	 */
	public List<AdvertisingStructure> getAllAdvertisingStructures() {
		List<AdvertisingStructure> list = new ArrayList<AdvertisingStructure>();

		for (int n = 0; n < mAdvertisingStructures.size(); n++) {
			list.add(mAdvertisingStructures.valueAt(n));
		}

		return list;
	}

	public AdvertisingStructure getAdvertisingStructureOfDataType(int dataType) {
		return mAdvertisingStructures.get(dataType);
	}

	public byte[] getRawAdvertisingMessage() {
		return mRawAdvertisingMessage;
	}

	/*****************************************
	 ************ HELPER METHODS *************
	 *****************************************/

	/**
	 * Converts 128 bit UUID data to a list of UUIDs
	 * 
	 * @param advStructure
	 *            an AdvertisingStructure object that represents the data
	 * @return a list of UUID objects
	 * @see AdvertisingData#AdvertisingData(byte[])
	 * @see AdvertisingData.AdvertisingStructure
	 */
	private List<UUID> parse128BitUuids(AdvertisingStructure advStructure) {
		List<UUID> result = new ArrayList<UUID>();

		// Integer division drops a trailing partial UUID: 20 data bytes give one UUID and the last
		// 4 bytes are ignored.
		int count = advStructure.getDataLength() / 16;
		int pos = 0;
		ByteBuffer buf = advStructure.getDataByteBuffer();

		for (int n = 0; n < count; n++) {
			pos = n * 16;
			// Absolute reads leave the buffer position untouched. In the little-endian payload the
			// second eight bytes hold the most significant half, hence the long at pos + 8 is
			// passed as the high bits.
			result.add(new UUID(buf.getLong(pos + 8), buf.getLong(pos)));
		}

		return result;
	}

	/**
	 * Converts 32 bit UUID data to a list of UUIDs
	 * 
	 * @param advStructure
	 *            an AdvertisingStructure object that represents the data
	 * @return a list of UUID objects
	 * @see AdvertisingData#AdvertisingData(byte[])
	 * @see AdvertisingData.AdvertisingStructure
	 */
	private List<UUID> parse32BitUuids(AdvertisingStructure advStructure) {
		List<UUID> result = new ArrayList<UUID>();
		int count = advStructure.getDataLength() / 4;
		ByteBuffer buf = advStructure.getDataByteBuffer();

		for (int n = 0; n < count; n++) {
			// Each 4-byte little-endian value is placed into the base UUID pattern; bytes 0x78
			// 0x56 0x34 0x12 read as 0x12345678 and give 12345678-0000-1000-8000-00805F9B34FB.
			String uuid32 = String.format(BLUETOOTH_BASIC_UUID_PATTERN, buf.getInt(n * 4));

			// append the UUID to the array list
			result.add(UUID.fromString(uuid32));
		}
		return result;
	}

	/**
	 * Converts 16 bit UUID data to a list of UUIDs
	 * 
	 * @param advStructure
	 *            an AdvertisingStructure object that represents the data
	 * @return a list of UUID objects
	 * @see AdvertisingData#AdvertisingData(byte[])
	 * @see AdvertisingData.AdvertisingStructure
	 */
	private List<UUID> parse16BitUuids(AdvertisingStructure advStructure) {
		List<UUID> result = new ArrayList<UUID>();
		int count = advStructure.getDataLength() / 2;
		ByteBuffer buf = advStructure.getDataByteBuffer();

		for (int n = 0; n < count; n++) {
			// A short is signed, but the formatter prints a negative short as its unsigned 16-bit
			// hex, so bytes 0x34 0x12 give 00001234-... and 0xFF 0xFF give 0000ffff-....
			String uuid16 = String.format(BLUETOOTH_BASIC_UUID_PATTERN, buf.getShort(n * 2));

			result.add(UUID.fromString(uuid16));
		}
		return result;
	}

	/*****************************************
	 ************ INNER CLASS ****************
	 *****************************************/

	public static class AdvertisingStructure {

		/**
		 * One parsed structure: its type code and a little-endian buffer over its data bytes,
		 * without the length and type bytes.
		 */
		private int mDataType;
		private ByteBuffer mData;

		public AdvertisingStructure(int type, byte[] data) {
			mDataType = type;
			mData = ByteBuffer.wrap(data).order(BYTE_ORDER);
		}

		/**
		 * Builds a new array of old plus new bytes and wraps it, so the buffer limit and
		 * getDataLength cover both runs; arrays returned earlier by getData keep the old contents.
		 */
		public void appendData(byte[] data) {
			byte[] newData = new byte[mData.array().length + data.length];

			System.arraycopy(mData.array(), 0, newData, 0, mData.array().length);
			System.arraycopy(data, 0, newData, mData.array().length, data.length);

			mData.clear();

			mData = ByteBuffer.wrap(newData).order(BYTE_ORDER);
		}

		public int getDataType() {
			return mDataType;
		}

		/**
		 * Returns the buffer's backing array itself, so writes into it change what the typed
		 * getters and parse helpers read.
		 */
		public byte[] getData() {
			return mData.array();
		}

		public ByteBuffer getDataByteBuffer() {
			return mData;
		}

		/**
		 * The typed getters read absolutely from index 0 in little-endian order and throw
		 * IndexOutOfBoundsException when the data is shorter than the type, for example getInt on
		 * 2 bytes.
		 */
		public char getChar() {
			return mData.getChar(0);
		}

		public short getShort() {
			return mData.getShort(0);
		}

		public int getInt() {
			return mData.getInt(0);
		}

		public long getLong() {
			return mData.getLong(0);
		}

		public float getFloat() {
			return mData.getFloat(0);
		}

		public double getDouble() {
			return mData.getDouble(0);
		}

		/**
		 * Decodes the whole backing array with the platform default charset.
		 */
		public String getDataAsString() {
			return new String(mData.array());
		}

		/**
		 * Adds one for the type byte, so this equals the structure's original length byte when
		 * nothing was appended: one data byte gives 2.
		 */
		public int getLength() {
			return mData.limit() + 1;
		}

		public int getDataLength() {
			return mData.limit();
		}
	}

}
