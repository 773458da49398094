/*
 * Declares the client-facing BLE contract: scanning, adapter state listening, connecting and
 * disconnecting one GATT client per device, and characteristic reads, writes and notification
 * requests. A caller connects first and waits for service discovery, because characteristic
 * requests are refused before it. Every method takes the callback that receives its outcome.
 */
package com.valsato.lib.ble;

import android.bluetooth.BluetoothDevice;

import com.valsato.lib.ble.callbacks.BleBluetoothCallback;
import com.valsato.lib.ble.callbacks.BleDevicesScanCallback;
import com.valsato.lib.ble.callbacks.BleGattCharacteristicChangeCallback;
import com.valsato.lib.ble.callbacks.BleGattCharacteristicReadCallback;
import com.valsato.lib.ble.callbacks.BleGattCharacteristicWriteCallback;
import com.valsato.lib.ble.callbacks.BleGattConnectionCallback;

import java.util.UUID;

/**
 * BLE operations of {@link BleService}. Every callback is delivered on the main thread.
 * Characteristic requests are queued and run one at a time; they return false when the device has
 * no connected GATT with discovered services, or when the characteristic is missing or lacks the
 * needed property (then the callback also gets the BleError).
 */
public interface BleDeviceInterface {

	/** Stops the running scan; its callback gets onScanFinished once. */
	void cancelBleDevicesScan();

	/**
	 * Scans without filters and reports onScanFinished after timeoutMs. A new call replaces a
	 * running scan silently; back-to-back windows keep the system scan running.
	 */
	void scanForBleDevicesWithTimeout(BleDevicesScanCallback callback, long timeoutMs);

	/** Adds a listener for adapter state changes, kept until all clients unbind. */
	void registerForBluetoothCallback(BleBluetoothCallback callback);

	/** Connects over LE and discovers the services; true if the connection was started. */
	boolean connectToGattServer(BluetoothDevice device, BleGattConnectionCallback callback);

	/** Like connectToGattServer, but also drops the link by itself if discovery fails. */
	boolean connectToGattServerWithAutoDisconnect(BluetoothDevice device, BleGattConnectionCallback callback);

	/** The callback replaces the one given when connecting; false if there is no GATT. */
	boolean disconnectFromGattServer(BluetoothDevice device, BleGattConnectionCallback callback);

	/**
	 * Queues a read; on success the callback gets the characteristic carrying the value read, and
	 * without the read property it gets NOT_READABLE.
	 */
	boolean readGattCharacteristicWithUUID(BluetoothDevice device, UUID uuid, BleGattCharacteristicReadCallback callback);

	/**
	 * Queues a write of value; the characteristic needs the write or write-without-response
	 * property, otherwise the callback gets NOT_WRITABLE.
	 */
	boolean writeValueOfGattCharacteristicWithUuid(BluetoothDevice device, UUID uuid, byte[] value, BleGattCharacteristicWriteCallback callback);

	/** Writes the CCCD; value changes then go to the callback until the link ends. */
	boolean enableNotificationsForCharacteristicWithUUID(BluetoothDevice device, UUID uuid, BleGattCharacteristicChangeCallback callback);

}
