/*
 * Holds the command codes for the bootloader; the caller wraps each with a header and checksum,
 * and appends a page number or CRC to some.
 */
package com.belmelio.app.sbapp.utility;

class Commands {
	public static String EraseAllPages = "We ";
	public static String ErasePageOnAddress = "Wep";
	public static String RequestFlashCRC = "Rc ";
	public static String SendCalculatedFlashCRC = "Wc  0x";
	public static String RequestNumberOfPages = "Ra1";
	public static String RequestPageAddress = "Rp ";
	public static String QuitBootMode = "Wl ";
	public static String RequestPageCRC = "Rfc";
	public static String SendPageAddress = "Wp  ";
	public static String StorePageInFlash = "Wfp";
}
