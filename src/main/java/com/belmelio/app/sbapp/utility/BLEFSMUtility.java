package com.belmelio.app.sbapp.utility;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import com.valsato.lib.ble.callbacks.BleGattCharacteristicChangeCallback;
import com.valsato.lib.ble.callbacks.BleGattCharacteristicWriteCallback;
import com.valsato.lib.ble.objects.BleError;
import com.belmelio.app.sbapp.volcano.BLECharacteristics;
import com.belmelio.app.sbapp.volcano.BLEConnectorVolcano;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Controls the BLE communications for the FSM
 */

public class BLEFSMUtility {

	/**
	 * Only Bootloader, Standard and DefaultSetting are ever produced by
	 * DetermineModeFromBLEResponse.
	 */
	public enum OperationMode {
		Standard, SerNr, DeepSleep, Bootloader, DefaultSetting
	}

	/**
	 * onStart receives the last page index (total minus one), so it matches the zero-based indices
	 * passed to onProgressChange.
	 */
	public interface ProgressHandler {
		void onStart(int totalPages);

		void onProgressChange(int page);

		void onComplete(boolean success);
	}

	private static String TAG = "BLEFSMUtility";
	/**
	 * Defines the max updates attempts before the whole firmware updates is declared a fail.
	 */
	private static final int MAX_UPDATE_ATTEMPTS = 10 * 50; // max number of failures allowed
	/**
	 * Package size defines the size of the packages the devices can accept at a time.
	 */
	private static final int PACKAGE_SIZE = 20;
	/**
	 * Defines the number of segments per page.
	 */
	private static final int SEGMENTS_PER_PAGE = 16;
	private int mFailures;              // if mFailures >= MAX_UPDATE_ATTEMPTS, then the update will fail.
	private FirmwareImage mFWImage;
	private int mTotalPages;            // the calculated total pages
	private int mPageIndex;             // the current page index
	private int mSegmentIndex;          // the current segment index in the page
	private int mPrevSegment = 0;          // the previous segment index in the page
	private byte[] mSegmentData;        // the current segment data
	private int mPackages;              // packages required to send the data
	private int mPackageIndex;          // the current package index in the segment
	private FSMState mState = FSMState.IDLE_BOOT_LOADER;    // which state the FSM is in
	private BLEConnectorVolcano mConnector;                 // The BLE object's connector
	private ProgressHandler progressHandler; //handler which sends update progress to the ui
	private Timer mDeadlockTimer;
	private BleGattCharacteristicWriteCallback mSentPackageCallback;
	/**
	 * The connector and image are kept until destroy(), which releases the image and drops the
	 * connector.
	 */
	public BLEFSMUtility(FirmwareImage fw, BLEConnectorVolcano connector) {
		mConnector = connector;
		mFWImage = fw;
	}

	/**
	 * After this, commands only log and return false, and startFWUpdate must not be called because
	 * the image is gone.
	 */
	public void destroy() {
		if (mDeadlockTimer != null) {
			mDeadlockTimer.cancel();
		}
		if (mFWImage != null) {
			mFWImage.destroy();
			mFWImage = null;
		}
		mConnector = null;
	}

	/**
	 * Begins updating the device's firmware.
	 *
	 * @param handler receives the update progress.
	 */
	public void startFWUpdate(ProgressHandler handler) {
		Log.w(TAG, "**\n-- STARTING FW UPDATE --\n**");
		// Callbacks must be registered before the first command, so that responses reach the state
		// machine and mSentPackageCallback exists before any package is written.
		initCallbackHandlers();
		// Reset the current page, segment and package indices.
		mPageIndex = -1;
		mSegmentIndex = -1;
		mPackageIndex = -1;
		mFailures = 0;
		progressHandler = handler;
		// calculate total pages needed to write.
		mTotalPages = mFWImage.getTotalPages();
		Log.w(TAG, "Total FW Pages = " + mTotalPages);
		sendRequestPagesNeeded();
	}

	/**
	 * Restarts the update from the beginning after a failure.
	 */
	public void restartFromFailure() {
		// Callbacks are not registered again here, so startFWUpdate must have run before.
		Log.w(TAG, "**\n-- RESTARTING FW UPDATE --\n**");
		mPageIndex = -1;
		mSegmentIndex = -1;
		mPackageIndex = -1;
		mFailures = 0;
		mState = FSMState.IDLE_BOOT_LOADER;
		sendRequestPagesNeeded();
	}

	/**
	 * This will handle all of the Value responses from the BM-Vape's Bootloader
	 *
	 * @param response response object
	 */
	private void handleValueResponse(FSMResponse response) {
		// A value response is acted on only if its marker bytes match the awaited state; anything
		// else is dropped and the state is kept.
		if (mState == FSMState.WAIT_REQUEST_PAGES_NEEDED) {
			if (response.data.length > 12 &&
					response.data[4] == 0x52 &&
					response.data[5] == 0x61 &&
					response.data[6] == 0x31
					) {
				int PagesNeeded = 112;
				try {
					// The page count is five ASCII digits at bytes 8 to 12, so "00112" gives 112.
					PagesNeeded = Integer.valueOf(String.format("%c%c%c%c%c",
							response.data[8], response.data[9],
							response.data[10], response.data[11],
							response.data[12]));
				} catch (IllegalArgumentException e) {
					Log.w(TAG, "Error parsing value response for pages needed: " + e.getMessage());
				}
				mFWImage.setPagesRequired(PagesNeeded);
				mFWImage.calculateCRCValues();
				processNextFWState();
			}
		} else if (mState == FSMState.WAIT_CURRENT_PAGE) {
			if (response.data.length > 10 &&
					response.data[4] == 0x52 &&
					response.data[5] == 0x70) {
				mPageIndex = 0;
				try {
					// The current page is three ASCII digits at bytes 8 to 10, so "005" gives 5.
					mPageIndex = Integer.valueOf(String.format("%c%c%c",
							response.data[8], response.data[9],
							response.data[10]));
				} catch (IllegalArgumentException e) {
					Log.w(TAG, "Error parsing value response for current page: " + e.getMessage());
				}
				processNextFWState();
			}
		} else if (mState == FSMState.WAIT_REQUEST_PAGE_CRC_SENT) {
			if (response.data.length > 18 &&
					response.data[4] == 0x52 &&
					response.data[5] == 0x66 &&
					response.data[6] == 0x63) {
				// Eight ASCII hex characters at bytes 10 to 17, so "1A2B3C4D" gives 0x1A2B3C4D.
				int crc = ParseCRCFromBytes(Arrays.copyOfRange(response.data, 10, 18),
						ByteOrder.BIG_ENDIAN);
				comparePageCRC(crc);
			}
		} else if (mState == FSMState.WAIT_REQUEST_FLASH_CRC_SENT) {
			if (response.data.length > 18 &&
					response.data[4] == 0x52 &&
					response.data[5] == 0x63) {
				int flashCRCValue = ParseCRCFromBytes(Arrays.copyOfRange(response.data, 10, 18),
						ByteOrder.BIG_ENDIAN);
				compareFlashCRC(flashCRCValue);
			}
		} else if (mState == FSMState.WAIT_ACK_SEGMENT_SENT) {
			// Any value response while waiting for the segment acknowledgement counts as that
			// acknowledgement.
			processNextFWState();
		} else {
			Log.w(TAG, "Received unhandled value response from FSM");
		}
	}

	private void handleACKResponse() {
		processNextFWState();
	}

	private void handleNACKResponse() {
		// Each NACK counts as a failure, and the step for the current state is retried until the
		// limit is reached.
		mFailures++;
		if (shouldUpdateContinue()) {
			processNACKForState();
		}
	}

	/**
	 * Checks to see if the update process should continue, called AFTER increasing mFailures
	 *
	 * @return true if the current update should continue.
	 */
	private boolean shouldUpdateContinue() {
		// This reports onComplete(false) each time it is called at or beyond the limit of 500
		// failures.
		if (mFailures >= MAX_UPDATE_ATTEMPTS) {
			Log.w(TAG, "FW Update process has failed too many times.");
			if (progressHandler != null) {
				progressHandler.onComplete(false);
			}
		}
		return mFailures < MAX_UPDATE_ATTEMPTS;
	}

	private void sendErasePages() {
		mState = FSMState.WAIT_ACK_ERASE_FLASH_PAGES;
		byte[] cmd = createCommandFromString(Commands.EraseAllPages);
		sendCommand(cmd);
	}

	private void sendEraseCurrentPage() {
		mState = FSMState.WAIT_ACK_ERASE_CURRENT_PAGE;
		// Progress is reported before erasing, so the UI shows the page being rewritten.
		if (progressHandler != null) {
			progressHandler.onProgressChange(mPageIndex);
		}
		byte[] cmd = createCommandFromString(Commands.ErasePageOnAddress);
		sendCommand(cmd);
	}

	private void sendNextPageIndex() {
		// The index is incremented first, so -1 starts at page 0. The address is sent as four
		// decimal digits: page 7 becomes "0007".
		mPageIndex++;
		if (progressHandler != null) {
			progressHandler.onProgressChange(mPageIndex);
		}
		mState = FSMState.WAIT_ACK_PAGE_INDEX_SENT;
		byte[] cmd = createCommandFromString(String.format("%s%s",
				Commands.SendPageAddress,
				String.format(Locale.CANADA, "%04d", mPageIndex)));
		sendCommand(cmd);
	}

	private void sendNextSegment() {
		// After all 16 segments the page is stored. An empty segment goes straight to the page CRC
		// request without a store.
		mSegmentIndex++;
		mPackageIndex = -1;
		if (mSegmentIndex < SEGMENTS_PER_PAGE) {
			mSegmentData = mFWImage.getSegment(mPageIndex, mSegmentIndex);
			if (mSegmentData.length > 0) {
				// Integer division counts the full 20-byte packages, and the remainder goes out as
				// the final package. With 45 bytes, bytes 0-19 and 20-39 are sent, then 40-44.
				mPackages = mSegmentData.length / PACKAGE_SIZE;
				sendNextPackage();
			} else {
				sendRequestPageCRC();
			}
		} else {
			sendStoreFlashPage();
		}
	}

	private void restartPackage() {
		// A failed write counts as a failure and resends the whole segment from its first package.
		mFailures++;
		if (shouldUpdateContinue()) {
			Log.w(TAG, "! Restating Package");
			mPackageIndex = -1;
			sendNextPackage();
		} else {
			Log.w(TAG, "! Too many failed attempts, package will not restart");
		}
	}

	private void sendRequestPageCRC() {
		Log.w(TAG, "-> Verify Page CRC");
		mState = FSMState.WAIT_REQUEST_PAGE_CRC_SENT;
		byte[] cmd = createCommandFromString(Commands.RequestPageCRC);
		sendCommand(cmd);
	}

	private void sendRequestFlashCRC() {
		Log.w(TAG, "-> Requesting Flash CRC");
		mState = FSMState.WAIT_REQUEST_FLASH_CRC_SENT;
		byte[] cmd = createCommandFromString(Commands.RequestFlashCRC);
		sendCommand(cmd);
	}

	private void compareFlashCRC(int flashVal) {
		// On a match, the CRC is echoed as uppercase hex without leading zeros, so 0x0A1B2C3D
		// becomes "A1B2C3D". The next ACK finishes the update through UPDATE_COMPLETE.
		if (flashVal == mFWImage.getFlashCRC()) {
			mState = FSMState.UPDATE_COMPLETE;
			Log.w(TAG, "Sending this CRC: " + Integer.toHexString(flashVal));
			byte[] cmd = createCommandFromString(Commands.SendCalculatedFlashCRC +
					Integer.toHexString(flashVal).toUpperCase());
			sendCommand(cmd);
		} else {
			Log.w(TAG, "CRC values did not match, setting back to page 0");
			// In IDLE_BOOT_LOADER the ACK to this page-0 address matches no case, so nothing
			// further is sent.
			mState = FSMState.IDLE_BOOT_LOADER;
			if (progressHandler != null) {
				progressHandler.onComplete(false);
			}
			byte[] cmd = createCommandFromString(String.format("%s%s",
					Commands.SendPageAddress,
					String.format(Locale.CANADA, "%04d", 0)));
			sendCommand(cmd);
		}
	}

	private void comparePageCRC(int result) {
		// On a match the next page is sent, or the flash CRC is requested after the last page. On
		// a mismatch the same page is erased and rewritten. Past the limit, sending restarts at
		// page 0.
		if (result == mFWImage.getPageCRC(mPageIndex)) {
			if (mPageIndex + 1 < mTotalPages) {
				sendNextPageIndex();
			} else {
				sendRequestFlashCRC();
			}
		} else {
			mFailures++;
			if (shouldUpdateContinue()) {
				sendEraseCurrentPage();
			} else {
				mPageIndex = -1;
				sendNextPageIndex();
			}
		}
	}

	private void sendNextPackage() {
		// Packages 0 to mPackages-1 are written with a response and chained through
		// mSentPackageCallback. Index mPackages sends the remainder and then waits for an ACK or
		// the timer. Higher indices send nothing.
		mPackageIndex++;
		int rangeA = (mPackageIndex * PACKAGE_SIZE);
		int rangeB = rangeA + PACKAGE_SIZE;
		if (mPackageIndex < mPackages) {
			mState = FSMState.WAIT_PACKAGE_SENT;
			sendCommandWithCallback(
					Arrays.copyOfRange(mSegmentData, rangeA, rangeB),
					mSentPackageCallback);
		} else if (mPackageIndex == mPackages) {
			mState = FSMState.WAIT_ACK_SEGMENT_SENT;
			sendCommand(Arrays.copyOfRange(mSegmentData, rangeA, mSegmentData.length));
			mPrevSegment = mSegmentIndex; // Gotta keep track that this was the last known segment index
			// Resend the segment if no acknowledgement arrives in time; a timer still pending from
			// an earlier send of this segment is cancelled first.
			if (mDeadlockTimer != null) {
				mDeadlockTimer.cancel();
			}
			mDeadlockTimer = new Timer();
			// After 2.5 s without an ACK, checkDeadlock resends the segment from its first
			// package.
			mDeadlockTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					checkDeadlock();
				}
			}, 2500);
		}
	}

    /**
     * This runs on the Timer thread, not the BLE callback thread. Each timeout counts as a
     * failure.
     */
    private void checkDeadlock() {

        Log.w(TAG, "State: " + mState.toString() + " is checking for deadlock.");
        mFailures++;
        if (shouldUpdateContinue()) {
            mPackageIndex = -1;
            sendNextPackage();
        }
    }

	public void restart() {
		// Only the failure count is reset. Indices and state are kept.
		mFailures = 0;
	}

	private void sendStoreFlashPage() {
		mState = FSMState.WAIT_ACK_STORE_FLASH_PAGE_SENT;
		byte[] cmd = createCommandFromString(Commands.StorePageInFlash);
		sendCommand(cmd);
	}

	public void finishedFWUpdate() {
		// Success is reported first, then the device is told to leave boot mode.
		mState = FSMState.IDLE_BOOT_LOADER;
		if (progressHandler != null) {
			progressHandler.onComplete(true);
		}
		byte[] cmd = createCommandFromString(Commands.QuitBootMode);
		sendCommand(cmd);
	}

	private void checkCurrentPageIndex() {
		mState = FSMState.WAIT_CURRENT_PAGE;
		if (progressHandler != null) {
			progressHandler.onStart(mTotalPages - 1);
		}
		byte[] cmd = createCommandFromString(Commands.RequestPageAddress);
		sendCommand(cmd);
	}

	private void sendRequestPagesNeeded() {
		mState = FSMState.WAIT_REQUEST_PAGES_NEEDED;
		byte[] cmd = createCommandFromString(Commands.RequestNumberOfPages);
		sendCommand(cmd);
	}

	private boolean sendCommand(byte[] data) {
		if (mConnector != null) {
			return mConnector.sendFSMCommand(data);
		} else {
			Log.w(TAG, "BLE Connector is null :(");
			return false;
		}
	}

	private boolean sendCommandWithCallback(byte[] data, BleGattCharacteristicWriteCallback cb) {
		if (mConnector != null) {
			return mConnector.sendFSMCommandWithResponse(data, cb);
		} else {
			Log.w(TAG, "BLE Connector is null :(");
			return false;
		}
	}

	private void processNextFWState() {
		// Called on an ACK or a matching value response, and advances exactly one step.
		switch (mState) {
			case WAIT_REQUEST_PAGES_NEEDED:
				checkCurrentPageIndex();
				break;
			case WAIT_CURRENT_PAGE:
				// If the device reports page 0 or an out-of-range page, all pages are erased and
				// writing starts at 0. Otherwise the reported page is erased and rewritten.
				if (mPageIndex == 0x0 || mPageIndex >= mTotalPages) {
					sendErasePages();
				} else {
					sendEraseCurrentPage();
				}
				break;
			case WAIT_ACK_ERASE_CURRENT_PAGE:
				mSegmentIndex = -1;
				sendNextSegment();
				break;
			case WAIT_ACK_ERASE_FLASH_PAGES:
				mPageIndex = -1;
				sendNextPageIndex();
				break;
			case WAIT_ACK_PAGE_INDEX_SENT:
				if (mPageIndex < mTotalPages) {
					mSegmentIndex = -1;
					mState = FSMState.WAIT_ACK_SEGMENT_SENT;
					sendNextSegment();
				} else {
					sendRequestFlashCRC();
				}
				break;
			case WAIT_ACK_SEGMENT_SENT:
				// The timer is cancelled first, so a late timeout cannot resend a segment that was
				// already acknowledged.
				mDeadlockTimer.cancel();
				if (mSegmentIndex < SEGMENTS_PER_PAGE) {
					sendNextSegment();
				}
				break;
			case WAIT_ACK_STORE_FLASH_PAGE_SENT:
				sendRequestPageCRC();
				break;
			case UPDATE_COMPLETE:
				finishedFWUpdate();
				break;
			default:
				break;
		}
	}

	private void processNACKForState() {
		switch (mState) {
			case WAIT_ACK_ERASE_FLASH_PAGES:
				sendErasePages();
				break;
			case WAIT_ACK_PAGE_INDEX_SENT:
				// A rejected page address restarts from page 0.
				mPageIndex = -1;
				sendNextPageIndex();
				break;
			case WAIT_ACK_SEGMENT_SENT:
				// Decrementing makes the increment in sendNextSegment resend the same segment.
				mSegmentIndex--;
				sendNextSegment();
				break;
			case WAIT_ACK_STORE_FLASH_PAGE_SENT:
				sendStoreFlashPage();
				break;
			default:
				break;
		}
	}

	/**
	 * Generates a byte array that will be sent to the volcano.
	 *
	 * @param s the string representation of the packet.
	 * @return byte array of relevant packet data for firmware transfer.
	 */
	private static byte[] createCommandFromString(String s) {
		return addCommandWrapperToData(MVapUtility.stringToBytes(s));
	}

	/**
	 * Adds the required Header and Footer data needed by the volcano to identify the data.
	 *
	 * @param data is the data from the firmware.
	 * @return data with header and footer
	 */
	private static byte[] addCommandWrapperToData(byte[] data) {
		// The frame is three header bytes, a total-length byte, the payload, an XOR checksum and
		// an end byte. A 3-byte command gives 9 bytes with a length byte of 9, so a payload must
		// stay at or below 249 bytes.
		byte[] wrappedData = new byte[6 + data.length];
		wrappedData[0] = MVapUtility.hexToByte("FE");
		wrappedData[1] = MVapUtility.hexToByte("FA");
		wrappedData[2] = MVapUtility.hexToByte("7F");
		wrappedData[3] = (byte) wrappedData.length;
		System.arraycopy(data /*from*/, 0 /*from[start]*/,
				wrappedData /*to*/, 4 /*to[start]*/,
				data.length);
		int cs = 0;
		for (byte b : data) {
			// The checksum covers only the payload, not the header or the length byte.
			cs = b ^ cs;
		}
		wrappedData[wrappedData.length - 2] = (byte) cs;
		wrappedData[wrappedData.length - 1] = MVapUtility.hexToByte("FD");
		return wrappedData;
	}

	/******************************************************************************/
	//  CALLBACK HANDLERS                                                         //
	/******************************************************************************/
	public void initCallbackHandlers() {
		// ACK is checked before NACK, and any other non-empty notification is treated as a value
		// response.
		mConnector.startNotification(BLECharacteristics.FSMResponse,
				new BleGattCharacteristicChangeCallback() {
					@Override
					public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
						FSMResponse response = new FSMResponse(characteristic.getValue());
						if (response.IsACK()) {
							handleACKResponse();
						} else if (response.IsNACK()) {
							handleNACKResponse();
						} else if (response.data.length > 0) {
							handleValueResponse(response);
						} else {
							Log.w(TAG, "Empty Response, ignoring...");
						}
					}

					@Override
					public void onCharacteristicChangedFailed(BleError bleError) {
						Log.w(TAG, bleError.toString());
					}
				});

		// A successful write chains the next package, and a failed write restarts the segment.
		mSentPackageCallback = new BleGattCharacteristicWriteCallback() {
			@Override
			public void onCharacteristicWriteSucceed(BluetoothGattCharacteristic characteristic) {
				sendNextPackage();
			}

			@Override
			public void onCharacteristicWriteFailed(BleError bleError) {
				restartPackage();
			}
		};
	}
	/******************************************************************************/
	//  HELPERS                                                                   //
	/******************************************************************************/

	/**
	 * Method for converting byte array to int value
	 *
	 * @param dataRead byte array containing the hex characters, at most 8 are used
	 * @param endian   the endianess of the byte array
	 * @return integer resulting from the BLE Response
	 */
	private static int ParseCRCFromBytes(byte[] dataRead, ByteOrder endian) {
		// Pairs of ASCII hex characters become bytes, using at most 8 characters. An odd last
		// character gets a leading '0'. Unfilled bytes stay zero, so "1A2B" gives 0x1A2B0000 in
		// big-endian.
		ByteBuffer byteBuffer = ByteBuffer.allocate(4);
		int byteIndex = 0;
		// Parse hex String to a byte array
		for (int i = 0; i < dataRead.length; i++) {
			if (i >= 8) break;
			if (i + 1 < dataRead.length) {
				byteBuffer.put(byteIndex++,
						MVapUtility.hexToByte(String.format("%c%c",
								(char) dataRead[i], (char) dataRead[i + 1])));
				i++;
			} else {
				byteBuffer.put(byteIndex++,
						MVapUtility.hexToByte(String.format("%c%c", '0', (char) dataRead[i])));
			}
		}
		// The single-byte puts ignore byte order, so the order only matters for getInt.
		byteBuffer.order(endian);
		return byteBuffer.getInt(0);
	}

	/**
	 * Each byte maps to one char. Bootloader is tested before Standard, and anything else gives
	 * DefaultSetting.
	 */
	public static OperationMode DetermineModeFromBLEResponse(byte[] rawData) {

		OperationMode mode = OperationMode.DefaultSetting;
		//Convert byte array to string
		String input = "";
		for (byte b : rawData) {
			input = String.format("%s%c", input, (char) b);
		}
		input = String.format("[%s]", input);
		if (input.contains("222 BL")) {
			mode = OperationMode.Bootloader;
		} else if (input.contains("222     ")) { // 222 + 5 spaces
			mode = OperationMode.Standard;
		}
		return mode;
	}

}
