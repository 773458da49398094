package com.belmelio.app.sbapp.utility;

/**
 *  State of the FSM for updating the device
 */

enum FSMState {
	IDLE_BOOT_LOADER,
	WAIT_REQUEST_PAGES_NEEDED, // means we would need to move to checking the pages
	WAIT_CURRENT_PAGE,  // tells us current page after calculating pages needed,
	WAIT_ACK_ERASE_CURRENT_PAGE,
	WAIT_ACK_ERASE_FLASH_PAGES,
	WAIT_ACK_PAGE_INDEX_SENT,
	/**
	 * While packages are being written, an ACK or NACK in this state matches no case and is
	 * ignored.
	 */
	WAIT_PACKAGE_SENT,
	WAIT_ACK_SEGMENT_SENT,
	WAIT_ACK_STORE_FLASH_PAGE_SENT,
	WAIT_REQUEST_PAGE_CRC_SENT,
	WAIT_REQUEST_FLASH_CRC_SENT,
	UPDATE_COMPLETE
}
