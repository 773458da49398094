/*
 * Runs BLE scanning, GATT connections and one request queue shared by all devices. Scans use a
 * single system scan that outlives each timed window by SCAN_LINGER_MS, so back-to-back windows
 * reuse it. Each device address maps to a Link holding its GATT client, connection flags and
 * notification callbacks, and every GATT event is checked against the live Link, so events from a
 * closed client are ignored. Characteristic requests are checked in enqueue, queued, and started
 * one at a time by next; finished matches each completion to the current request, reports it and
 * starts the next.
 */
package com.valsato.lib.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.valsato.lib.ble.callbacks.BleBluetoothCallback;
import com.valsato.lib.ble.callbacks.BleDevicesScanCallback;
import com.valsato.lib.ble.callbacks.BleGattCharacteristicChangeCallback;
import com.valsato.lib.ble.callbacks.BleGattConnectionCallback;
import com.valsato.lib.ble.exceptions.GattRetrieveException;
import com.valsato.lib.ble.exceptions.GattScanException;
import com.valsato.lib.ble.objects.AdvertisingData;
import com.valsato.lib.ble.objects.BleError;
import com.valsato.lib.ble.objects.BleRequest;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Bound-only service doing the BLE work on Android's Bluetooth API; clients use it through
 * {@link BleServiceBinder}. Scan and GATT events are posted to the main looper, so the state here
 * is only touched on the main thread.
 */
public class BleService extends Service {

	private static final String TAG = BleService.class.getSimpleName();

	/** Client Characteristic Configuration descriptor, written to switch notifications on. */
	private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/** The system scan keeps running this long after a window for the next window to reuse it. */
	private static final long SCAN_LINGER_MS = 1000;

	/** Indexed by BleRequestType ordinal: READ, WRITE, NOTIFICATION. */
	private static final int[] PROPERTIES = { BluetoothGattCharacteristic.PROPERTY_READ,
			BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
			BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE };
	/**
	 * Indexed like PROPERTIES: a WRITE request (ordinal 1) on a characteristic with neither write
	 * bit gets NOT_WRITABLE.
	 */
	private static final BleError[] NOT_PERMITTED = { BleError.NOT_READABLE, BleError.NOT_WRITABLE, BleError.NOT_NOTIFIABLE };
	/**
	 * Same indexing, used when the GATT call that starts a request returns false.
	 */
	private static final BleError[] NOT_STARTED = { BleError.READ_REQUEST_FAILED, BleError.WRITE_REQUEST_FAILED,
			BleError.NOTIFICATION_REQUEST_FAILED };

	/** One GATT client per device address. */
	private static class Link {
		BluetoothGatt gatt;
		BleGattConnectionCallback callback;
		/**
		 * connected is set on reaching STATE_CONNECTED, discovered after successful discovery, and
		 * disconnecting marks an ending asked for by the client or by auto-disconnect; the three
		 * choose the callback when the link ends.
		 */
		boolean autoDisconnect, connected, discovered, disconnecting;
		/**
		 * Filled only after a CCCD write succeeds, and dropped together with the Link on close.
		 */
		final Map<UUID, BleGattCharacteristicChangeCallback> notifications = new HashMap<>();
	}

	/**
	 * Every callback and timed step is posted here, and onDestroy removes them all at once.
	 */
	private final Handler main = new Handler(Looper.getMainLooper());
	private final BleServiceBinder binder = new BleServiceBinder(this);
	/**
	 * Copy-on-write, so a registration during a state broadcast does not disturb the running
	 * iteration.
	 */
	final List<BleBluetoothCallback> bluetoothCallbacks = new CopyOnWriteArrayList<>();
	private BluetoothAdapter adapter;

	/** The running system scan, and the callback of the current window (null between windows). */
	private BluetoothLeScanner scanner;
	private BleDevicesScanCallback scanCallback;

	/**
	 * Keyed by device address; connect closes any existing entry first, so an address never has
	 * two Links.
	 */
	private final Map<String, Link> links = new HashMap<>();
	/**
	 * Pending requests in arrival order; current is the one whose GATT operation is outstanding,
	 * and next starts nothing while it is set.
	 */
	private final LinkedList<BleRequest> queue = new LinkedList<>();
	private BleRequest current;

	@Override
	public void onCreate() {
		super.onCreate();
		// getAdapter may return null on hardware without Bluetooth; startSystemScan checks for
		// that.
		adapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
		registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// All clients are gone; they register again when they bind.
		bluetoothCallbacks.clear();
		return false;
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(stateReceiver);
		// Drops pending window ends, linger stops and posted callbacks, so nothing reaches a
		// client after destruction.
		main.removeCallbacksAndMessages(null);
		stopSystemScan();
		scanCallback = null;
		for (Link link : links.values()) {
			// Each GATT client is closed directly; no connection callback is called and queued
			// requests are dropped without a report.
			link.gatt.close();
		}
		links.clear();
		queue.clear();
		current = null;
		super.onDestroy();
	}

	/*****************************************
	 ***************** SCAN ******************
	 *****************************************/

	private final Runnable stopScan = this::stopSystemScan;

	/**
	 * Clears scanCallback before calling onScanFinished, so results arriving during the linger are
	 * not reported. With a 5000 ms window, onScanFinished comes at 5000 and the system scan stops
	 * at 6000 unless scan runs first and removes stopScan.
	 */
	private final Runnable endScanWindow = () -> {
		BleDevicesScanCallback callback = scanCallback;
		scanCallback = null;
		// Posted first, so a new window started from onScanFinished can keep the scan running.
		main.postDelayed(stopScan, SCAN_LINGER_MS);
		// Never null here: every path that clears scanCallback removes this runnable first.
		callback.onScanFinished();
	};

	private final ScanCallback scanResults = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, final ScanResult result) {
			// Posted to the main thread and dropped between windows, when scanCallback is null,
			// while the system scan may still be lingering.
			main.post(() -> {
				if (scanCallback != null && result.getScanRecord() != null) {
					scanCallback.onBleDeviceFound(result.getDevice(), new AdvertisingData(result.getScanRecord().getBytes()));
				}
			});
		}

		@Override
		public void onScanFailed(final int errorCode) {
			main.post(() -> {
				BleDevicesScanCallback callback = scanCallback;
				// The system scan counts as stopped, so the next scan starts a new one.
				scanner = null;
				scanCallback = null;
				main.removeCallbacks(endScanWindow);
				if (callback != null) {
					callback.onScanFailed(new GattScanException("Scan failed with error code " + errorCode));
				}
			});
		}
	};

	/**
	 * Replaces any window, reuses a running system scan or starts one, and arms the window end.
	 * Example: a client starting a 3000 ms window from onScanFinished removes the stopScan posted
	 * 1000 ms ahead, scanner is still set, so the system scan is not restarted.
	 */
	void scan(final BleDevicesScanCallback callback, long timeoutMs) {
		// A running window is replaced without reporting anything to its callback.
		main.removeCallbacks(endScanWindow);
		main.removeCallbacks(stopScan);
		scanCallback = null;
		if (scanner == null) {
			String failure = startSystemScan();
			if (failure != null) {
				// Reported asynchronously like a success; scanCallback stays null, so no window
				// runs.
				main.post(() -> callback.onScanFailed(new GattScanException(failure)));
				return;
			}
		}
		scanCallback = callback;
		main.post(callback::onScanStarted);
		main.postDelayed(endScanWindow, timeoutMs);
	}

	/** Returns why the system scan could not start, or null when it runs. */
	private String startSystemScan() {
		// getBluetoothLeScanner returns null while Bluetooth is off, which also ends here.
		BluetoothLeScanner leScanner = adapter != null ? adapter.getBluetoothLeScanner() : null;
		if (leScanner == null) {
			return "No Bluetooth LE scanner available";
		}
		try {
			// A null filter list reports every advertiser; low latency mode gives the most
			// frequent results.
			leScanner.startScan(null, new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanResults);
		} catch (RuntimeException e) {
			// An exception from startScan becomes the failure text instead of reaching the client.
			return "Scan could not be started: " + e.getMessage();
		}
		// Set only after startScan returned, so a non-null scanner means a system scan is running.
		scanner = leScanner;
		return null;
	}

	/**
	 * Stops the system scan at once, without linger, and reports onScanFinished only when a window
	 * was running.
	 */
	void cancelScan() {
		main.removeCallbacks(endScanWindow);
		stopSystemScan();
		BleDevicesScanCallback callback = scanCallback;
		scanCallback = null;
		if (callback != null) {
			main.post(callback::onScanFinished);
		}
	}

	private void stopSystemScan() {
		// A pending linger stop is removed, so the scan is not stopped a second time later.
		main.removeCallbacks(stopScan);
		if (scanner != null) {
			try {
				scanner.stopScan(scanResults);
			} catch (RuntimeException e) {
				// Bluetooth is already off, and the scan with it.
				Log.w(TAG, "stopScan: " + e.getMessage());
			}
			scanner = null;
		}
	}

	private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra gives ERROR, which matches no case, so listeners are not called for
			// it.
			int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
			// The scan ends with Bluetooth; clearing scanner makes the next scan start a fresh
			// one.
			if (state == BluetoothAdapter.STATE_TURNING_OFF || state == BluetoothAdapter.STATE_OFF) {
				stopSystemScan();
			}
			for (BleBluetoothCallback callback : bluetoothCallbacks) {
				switch (state) {
				case BluetoothAdapter.STATE_ON:
					callback.onStateTurnedOn();
					break;
				case BluetoothAdapter.STATE_TURNING_ON:
					callback.onStateTurningOn();
					break;
				case BluetoothAdapter.STATE_OFF:
					callback.onStateTurnedOff();
					break;
				case BluetoothAdapter.STATE_TURNING_OFF:
					callback.onStateTurningOff();
					break;
				}
			}
		}
	};

	/*****************************************
	 ************** CONNECTION ***************
	 *****************************************/

	boolean connect(BluetoothDevice device, BleGattConnectionCallback callback, boolean autoDisconnect) {
		// Closing first drops the old client and its queued requests, so a reconnect always starts
		// from a fresh GATT client; autoConnect false makes a direct connection attempt.
		close(device.getAddress());
		Link link = new Link();
		link.callback = callback;
		link.autoDisconnect = autoDisconnect;
		link.gatt = device.connectGatt(this, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
		if (link.gatt == null) {
			// The old Link is already gone, so a failed connectGatt leaves the address without any
			// Link.
			return false;
		}
		links.put(device.getAddress(), link);
		// Posted, so onStateConnecting arrives after connect has returned true.
		main.post(callback::onStateConnecting);
		return true;
	}

	/**
	 * When connected, onStateDisconnected comes later from connectionChanged; while still
	 * connecting, the client is closed and both callbacks are posted now.
	 */
	boolean disconnect(BluetoothDevice device, final BleGattConnectionCallback callback) {
		Link link = links.get(device.getAddress());
		if (link == null) {
			// The failure goes to the callback as well as through the false return.
			main.post(() -> callback.onStateDisconnectionFailed(BleError.GATT_RETRIEVE_FAILED));
			return false;
		}
		link.callback = callback;
		// Makes connectionChanged report onStateDisconnected instead of an unexpected state
		// change.
		link.disconnecting = true;
		main.post(callback::onStateDisconnecting);
		if (link.connected) {
			link.gatt.disconnect();
		} else {
			close(device.getAddress());
			main.post(callback::onStateDisconnected);
		}
		return true;
	}

	/** Closes the device's GATT client and drops its queued requests and notifications. */
	private void close(String address) {
		Link link = links.remove(address);
		if (link == null) {
			return;
		}
		link.gatt.close();
		// Requests for other devices stay queued.
		queue.removeIf(request -> request.getDevice().getAddress().equals(address));
		if (current != null && current.getDevice().getAddress().equals(address)) {
			// The running request of this device can no longer complete, since its client is
			// closed, so the next queued request starts now.
			current = null;
			next();
		}
	}

	/** The link the event belongs to, or null for a client closed meanwhile. */
	private Link link(BluetoothGatt gatt) {
		Link link = links.get(gatt.getDevice().getAddress());
		// Comparing the gatt object, not just the address, drops late events from an older client
		// of the same device after a reconnect.
		return link != null && link.gatt == gatt ? link : null;
	}

	/**
	 * On a successful connect it starts discovery; on disconnect or any error status it closes the
	 * link and picks the callback from the flags. Example: a non-success status while still
	 * connecting, with connected and disconnecting false, gives onStateConnectionFailed.
	 */
	private void connectionChanged(BluetoothGatt gatt, int status, int newState) {
		Link link = link(gatt);
		if (link == null) {
			return;
		}
		if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
			link.connected = true;
			link.callback.onStateConnected();
			if (!gatt.discoverServices()) {
				discoveryFailed(link, BleError.GATT_FAILURE);
			}
		} else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
			// Closed before the callback: a client reconnecting from inside it creates a new Link
			// that a later close would otherwise remove.
			close(gatt.getDevice().getAddress());
			if (link.disconnecting) {
				link.callback.onStateDisconnected();
			} else if (link.connected) {
				link.callback.onUnexpectedStateChange(error(status));
			} else {
				link.callback.onStateConnectionFailed(error(status));
			}
		}
	}

	/**
	 * With auto-disconnect the ending is marked as requested, so the client later gets
	 * onStateDisconnected; without it the link stays up with discovered false, and every request
	 * is refused.
	 */
	private void discoveryFailed(Link link, BleError error) {
		if (link.autoDisconnect) {
			link.disconnecting = true;
			link.gatt.disconnect();
		}
		link.callback.onGattServicesDiscoveryFailed(error);
	}

	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			// Events arrive on a binder thread and are moved to the main thread in arrival order.
			main.post(() -> connectionChanged(gatt, status, newState));
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			main.post(() -> {
				Link link = link(gatt);
				if (link != null && status == BluetoothGatt.GATT_SUCCESS) {
					link.discovered = true;
					link.callback.onGattServicesDiscovered(gatt);
				} else if (link != null) {
					discoveryFailed(link, error(status));
				}
			});
		}

		// Below API 33 only the variants without value are called, from API 33 only those with it.
		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			// The older variant carries the value inside the characteristic, so it is read before
			// the post.
			finished(gatt, characteristic, characteristic.getValue(), status);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
			finished(gatt, characteristic, value, status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			// A write passes no value, so finished leaves the characteristic as it is.
			finished(gatt, characteristic, null, status);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			// A CCCD write completes a NOTIFICATION request, matched through the descriptor's
			// characteristic.
			finished(gatt, descriptor.getCharacteristic(), null, status);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			changed(gatt, characteristic, characteristic.getValue());
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
			changed(gatt, characteristic, value);
		}
	};

	/**
	 * Dropped unless the live link has a callback for that UUID; the value is put into the
	 * characteristic, where the callback reads it.
	 */
	private void changed(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
		main.post(() -> {
			Link link = link(gatt);
			BleGattCharacteristicChangeCallback callback = link != null ? link.notifications.get(characteristic.getUuid()) : null;
			if (callback != null) {
				characteristic.setValue(value);
				callback.onCharacteristicChanged(characteristic);
			}
		});
	}

	/*****************************************
	 **************** QUEUE ******************
	 *****************************************/

	boolean enqueue(UUID uuid, BleRequest request) {
		BluetoothGattCharacteristic characteristic;
		try {
			characteristic = find(links.get(request.getDevice().getAddress()), uuid);
		} catch (GattRetrieveException e) {
			Log.w(TAG, uuid + ": " + e.getMessage());
			// No Link or no discovery: false is returned and no callback is called.
			return false;
		}
		int type = request.getType().ordinal();
		BleError error = characteristic == null ? BleError.REQUESTED_UUID_NOT_SUPPORTED
				: (characteristic.getProperties() & PROPERTIES[type]) == 0 ? NOT_PERMITTED[type] : null;
		if (error != null) {
			main.post(() -> report(request, error));
			return false;
		}
		// Resolved now, so the queued request holds the exact object that completions are matched
		// against.
		request.setCharacteristic(characteristic);
		// The queue belongs to the main thread; a request from another thread (a program's worker)
		// joins it there.
		Runnable add = () -> {
			queue.add(request);
			next();
		};
		if (Looper.myLooper() == Looper.getMainLooper()) {
			add.run();
		} else {
			main.post(add);
		}
		return true;
	}

	/** Characteristic UUIDs are unique on the devices, so all services are searched. */
	private static BluetoothGattCharacteristic find(Link link, UUID uuid) throws GattRetrieveException {
		if (link == null || !link.discovered) {
			throw new GattRetrieveException("No GATT with discovered services for the device");
		}
		for (BluetoothGattService service : link.gatt.getServices()) {
			BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
			if (characteristic != null) {
				return characteristic;
			}
		}
		return null;
	}

	/** Starts queued requests until one is running; a request that cannot start fails at once. */
	private void next() {
		while (current == null && !queue.isEmpty()) {
			BleRequest request = queue.poll();
			// The Link exists, because close removes a device's requests together with its Link.
			if (start(links.get(request.getDevice().getAddress()).gatt, request)) {
				current = request;
			} else {
				main.post(() -> report(request, NOT_STARTED[request.getType().ordinal()]));
			}
		}
	}

	private boolean start(BluetoothGatt gatt, BleRequest request) {
		BluetoothGattCharacteristic characteristic = request.getCharacteristic();
		switch (request.getType()) {
		case READ:
			return gatt.readCharacteristic(characteristic);
		case WRITE:
			// Set only when the write starts, since a read or notification may change the same
			// characteristic object while the request waits.
			characteristic.setValue(request.getData());
			return gatt.writeCharacteristic(characteristic);
		default:
			BluetoothGattDescriptor cccd = characteristic.getDescriptor(CCCD);
			// Without a CCCD, or when local notification routing cannot be enabled, the request
			// fails with NOTIFICATION_REQUEST_FAILED.
			if (cccd == null || !gatt.setCharacteristicNotification(characteristic, true)) {
				return false;
			}
			// Notification is chosen when offered; otherwise the indication bit must be set,
			// because PROPERTIES let only these two through.
			cccd.setValue((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0
					? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
			return gatt.writeDescriptor(cccd);
		}
	}

	private void finished(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
		main.post(() -> {
			BleRequest request = current;
			// A completion for another characteristic or a closed client is ignored, and current
			// keeps waiting.
			if (request == null || request.getCharacteristic() != characteristic || link(gatt) == null) {
				return;
			}
			current = null;
			if (value != null) {
				// A read's value is copied into the characteristic the callback receives.
				characteristic.setValue(value);
			}
			report(request, status == BluetoothGatt.GATT_SUCCESS ? null : error(status));
			next();
		});
	}

	/**
	 * For a NOTIFICATION success it registers the change callback instead of calling it, so only
	 * later value changes reach it.
	 */
	private void report(BleRequest request, BleError error) {
		BluetoothGattCharacteristic characteristic = request.getCharacteristic();
		switch (request.getType()) {
		case READ:
			if (error == null) {
				request.getReadCallback().onCharacteristicReadSucceed(characteristic);
			} else {
				request.getReadCallback().onCharacteristicReadFailed(error);
			}
			break;
		case WRITE:
			if (error == null) {
				request.getWriteCallback().onCharacteristicWriteSucceed(characteristic);
			} else {
				request.getWriteCallback().onCharacteristicWriteFailed(error);
			}
			break;
		case NOTIFICATION:
			if (error == null) {
				// The Link exists: a success comes only from finished, which checked the live
				// link.
				links.get(request.getDevice().getAddress()).notifications.put(characteristic.getUuid(), request.getChangeCallback());
			} else {
				request.getChangeCallback().onCharacteristicChangedFailed(error);
			}
			break;
		}
	}

	/** GATT status codes the library names get their constant; others go as OTHER_FAILURE. */
	private static BleError error(int status) {
		for (BleError error : BleError.values()) {
			if (error.getStatusCode() == status && error != BleError.OTHER_FAILURE) {
				return error;
			}
		}
		BleError.OTHER_FAILURE.setStatusCode(status);
		return BleError.OTHER_FAILURE;
	}

}
