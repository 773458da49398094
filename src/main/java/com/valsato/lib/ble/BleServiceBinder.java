/*
 * Forwards every interface call to the package-private methods of the BleService that created it.
 * Characteristic reads, writes and notification requests become BleRequest objects and go through
 * enqueue, and both connect variants reach connect with the auto-disconnect flag set accordingly.
 */
package com.valsato.lib.ble;

import android.bluetooth.BluetoothDevice;
import android.os.Binder;

import com.valsato.lib.ble.callbacks.BleBluetoothCallback;
import com.valsato.lib.ble.callbacks.BleDevicesScanCallback;
import com.valsato.lib.ble.callbacks.BleGattCharacteristicChangeCallback;
import com.valsato.lib.ble.callbacks.BleGattCharacteristicReadCallback;
import com.valsato.lib.ble.callbacks.BleGattCharacteristicWriteCallback;
import com.valsato.lib.ble.callbacks.BleGattConnectionCallback;
import com.valsato.lib.ble.objects.BleRequest;

import java.util.UUID;

/**
 * Returned by {@link BleService#onBind}; clients in the same process cast the IBinder to it and
 * call the service through it.
 */
public class BleServiceBinder extends Binder implements BleDeviceInterface {

	private final BleService service;

	BleServiceBinder(BleService service) {
		this.service = service;
	}

	@Override
	public void cancelBleDevicesScan() {
		service.cancelScan();
	}

	@Override
	public void scanForBleDevicesWithTimeout(BleDevicesScanCallback callback, long timeoutMs) {
		service.scan(callback, timeoutMs);
	}

	@Override
	public void registerForBluetoothCallback(BleBluetoothCallback callback) {
		// Added straight to the service's list, which onUnbind clears.
		service.bluetoothCallbacks.add(callback);
	}

	@Override
	public boolean connectToGattServer(BluetoothDevice device, BleGattConnectionCallback callback) {
		return service.connect(device, callback, false);
	}

	@Override
	public boolean connectToGattServerWithAutoDisconnect(BluetoothDevice device, BleGattConnectionCallback callback) {
		return service.connect(device, callback, true);
	}

	@Override
	public boolean disconnectFromGattServer(BluetoothDevice device, BleGattConnectionCallback callback) {
		return service.disconnect(device, callback);
	}

	@Override
	public boolean readGattCharacteristicWithUUID(BluetoothDevice device, UUID uuid, BleGattCharacteristicReadCallback callback) {
		return service.enqueue(uuid, new BleRequest(device, null, callback));
	}

	@Override
	public boolean writeValueOfGattCharacteristicWithUuid(BluetoothDevice device, UUID uuid, byte[] value, BleGattCharacteristicWriteCallback callback) {
		// The value travels in the request and is set on the characteristic only when the write
		// starts.
		return service.enqueue(uuid, new BleRequest(device, null, callback, value));
	}

	@Override
	public boolean enableNotificationsForCharacteristicWithUUID(BluetoothDevice device, UUID uuid, BleGattCharacteristicChangeCallback callback) {
		// True means the CCCD write is queued; the change callback is registered only after that
		// write succeeds.
		return service.enqueue(uuid, new BleRequest(device, null, callback));
	}

}
