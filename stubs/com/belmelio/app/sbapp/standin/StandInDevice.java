// Stand-in device: base of the simulated BLE peripherals (StandInCrafty, StandInVolcano) on
// Robolectric's Bluetooth shadows. A device advertises its serial to running scans every second
// while it has no link, answers the app's GATT client (ShadowBluetoothGatt), keeps the values of
// its characteristics, notifies changes once the app wrote the CCCD, and runs a heater that moves
// the current temperature toward the target with a standby countdown. A second client while
// linked (an RSSI read) gets the link and the signal strength only.
package com.belmelio.app.sbapp.standin;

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
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.valsato.lib.ble.BleService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public abstract class StandInDevice {

	protected static final int R = BluetoothGattCharacteristic.PROPERTY_READ;
	protected static final int W = BluetoothGattCharacteristic.PROPERTY_WRITE;
	protected static final int N = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
	/** Temperatures are kept in tenths of a degree Celsius. */
	protected static final int AMBIENT = 200;
	private static final int HEAT_STEP = 50, COOL_STEP = 10;
	private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	/** GATT status of a link lost by a supervision timeout, and of a link ended by the local host. */
	private static final int LINK_TIMEOUT = 0x08, LOCAL_HOST = 0x16;
	/** Signal strength in dBm, in the scan results and for a read of the remote RSSI. */
	private static final int RSSI = -60;

	private static final List<StandInDevice> devices = new ArrayList<>();

	private final Handler handler = new Handler(Looper.getMainLooper());
	public final String serial;
	public final BluetoothDevice device;
	private final byte[] scanRecord;
	private final Map<UUID, BluetoothGattService> services = new LinkedHashMap<>();
	private final Map<UUID, BluetoothGattCharacteristic> characteristics = new HashMap<>();
	private final Map<UUID, byte[]> values = new HashMap<>();
	private final Set<UUID> notifying = new HashSet<>();
	private BluetoothGatt gatt;
	private BluetoothGattCallback client;
	private boolean advertising, signalled;
	/** While set, the device does not answer the app's connection requests. */
	public boolean silent;

	protected boolean heater;
	protected int temperature = AMBIENT, countdown;
	private int heatedSeconds;

	/**
	 * Sets up the phone: Bluetooth on, a BleService whose binder bindService hands out (Robolectric
	 * creates no bound services itself), and advertising stand-ins replacing the present ones, e.g.
	 * "CY000001,VH000001": serials starting with VH are Volcanos, the others Craftys. Returns the
	 * devices in that order.
	 */
	public static List<StandInDevice> install(String serials) {
		for (StandInDevice device : devices) {
			device.handler.removeCallbacksAndMessages(null);
		}
		devices.clear();
		ShadowBluetoothAdapter shadow = Shadow.extract(adapter());
		shadow.setEnabled(true);
		Application app = RuntimeEnvironment.getApplication();
		// As on a phone, unbinding does not call the client's onServiceDisconnected.
		Shadows.shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
		Shadows.shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BleService.class),
				Robolectric.setupService(BleService.class).onBind(null));
		for (String serial : serials.split(",")) {
			(serial.startsWith("VH") ? StandInVolcano.create(serial) : StandInCrafty.create(serial)).advertise();
		}
		return new ArrayList<>(devices);
	}

	/** Turns the phone's Bluetooth off or on as the system does: state broadcasts, links dropped. */
	public static void setBluetoothEnabled(boolean on) {
		stateBroadcast(on ? BluetoothAdapter.STATE_TURNING_ON : BluetoothAdapter.STATE_TURNING_OFF);
		if (!on) {
			for (StandInDevice device : devices) {
				device.drop(LOCAL_HOST);
			}
		}
		ShadowBluetoothAdapter shadow = Shadow.extract(adapter());
		shadow.setEnabled(on);
		stateBroadcast(on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF);
	}

	private static void stateBroadcast(int state) {
		// Only EXTRA_STATE goes with the broadcast here; the system's ACTION_STATE_CHANGED
		// broadcast always carries EXTRA_PREVIOUS_STATE as well.
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
	}

	private static BluetoothAdapter adapter() {
		return ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
	}

	/** The serial is advertised as 8 ASCII bytes at serialOffset of the raw scan record. */
	protected StandInDevice(String serial, String name, int serialOffset) {
		this.serial = serial;
		int id = serial.hashCode();
		device = adapter().getRemoteDevice(String.format("02:%02X:%02X:%02X:%02X:%02X",
				devices.size(), id >>> 24, (id >> 16) & 0xFF, (id >> 8) & 0xFF, id & 0xFF));
		ShadowBluetoothDevice shadow = Shadow.extract(device);
		shadow.setName(name);
		shadow.setGattConnectionInterceptor(this::connecting);
		// Flags, then manufacturer data (company 0xFFFF) ending with the serial.
		scanRecord = new byte[serialOffset + 8];
		byte[] head = { 2, 1, 6, (byte) (serialOffset + 4), (byte) 0xFF, (byte) 0xFF, (byte) 0xFF };
		System.arraycopy(head, 0, scanRecord, 0, head.length);
		System.arraycopy(serial.getBytes(StandardCharsets.US_ASCII), 0, scanRecord, serialOffset, 8);
		devices.add(this);
	}

	/** Starts advertising (and the device's clock); it pauses while the app is connected. */
	public StandInDevice advertise() {
		advertising = true;
		handler.removeCallbacks(second);
		handler.post(second);
		return this;
	}

	/** The link breaks as when the device goes out of range; the device advertises again. */
	public void dropLink() {
		drop(LINK_TIMEOUT);
	}

	private void drop(int status) {
		if (gatt != null) {
			BluetoothGatt lost = gatt;
			gatt = null;
			client.onConnectionStateChange(lost, status, BluetoothProfile.STATE_DISCONNECTED);
		}
	}

	/*****************************************
	 ********** CHARACTERISTICS **************
	 *****************************************/

	protected void add(UUID service, UUID uuid, int properties, byte[] value) {
		if (!services.containsKey(service)) {
			services.put(service, new BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY));
		}
		BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties,
				BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
		if ((properties & N) != 0) {
			characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD,
					BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
		}
		services.get(service).addCharacteristic(characteristic);
		characteristics.put(uuid, characteristic);
		update(uuid, value);
	}

	/**
	 * Sets a value and notifies it if the app enabled notifications for it. The map keeps it apart
	 * from the shared characteristic, into which the app puts what it writes.
	 */
	protected void update(UUID uuid, byte[] value) {
		values.put(uuid, value);
		characteristics.get(uuid).setValue(value);
		if (gatt != null && notifying.contains(uuid)) {
			// The app's callback runs on the caller's thread here, which is the main looper or the
			// test itself; Android delivers BluetoothGattCallback calls on a Binder thread unless
			// connectGatt was given a Handler.
			client.onCharacteristicChanged(gatt, characteristics.get(uuid), value.clone());
		}
	}

	/** Sets a value without notifying it. */
	protected void store(UUID uuid, byte[] value) {
		values.put(uuid, value);
		characteristics.get(uuid).setValue(value);
	}

	/** Little-endian unsigned value of a characteristic. */
	public int value(UUID uuid) {
		byte[] bytes = values.get(uuid);
		int result = 0;
		for (int i = bytes.length - 1; i >= 0; i--) {
			result = result << 8 | (bytes[i] & 0xFF);
		}
		return result;
	}

	protected byte[] bytes(UUID uuid) {
		return values.get(uuid).clone();
	}

	protected static byte[] le(int value, int length) {
		byte[] bytes = new byte[length];
		for (int i = 0; i < length; i++) {
			bytes[i] = (byte) (value >> (8 * i));
		}
		return bytes;
	}

	protected static byte[] text(String text) {
		return text.getBytes(StandardCharsets.US_ASCII);
	}

	/** A value written by the app; by default it becomes the value and is notified back. */
	protected void written(UUID uuid, byte[] value) {
		update(uuid, value);
	}

	/*****************************************
	 ************** GATT SERVER **************
	 *****************************************/

	private void connecting(BluetoothGatt newGatt) {
		// A silent device leaves the client with no callback at all here; Android ends an
		// unanswered direct connection attempt with a disconnect callback after a timeout.
		if (silent) {
			return;
		}
		ShadowBluetoothGatt shadow = Shadow.extract(newGatt);
		// This client discovers no services here, although on Android every GATT client sharing a
		// link can discover them.
		if (gatt != null) {
			// Another client while linked (the app reading the signal strength): the link and RSSI only.
			shadow.setRssi(RSSI);
			handler.post(() -> shadow.notifyConnection(device.getAddress()));
			return;
		}
		for (BluetoothGattService service : services.values()) {
			shadow.addDiscoverableService(service);
		}
		for (BluetoothGattCharacteristic characteristic : characteristics.values()) {
			shadow.allowCharacteristicNotification(characteristic);
		}
		BluetoothGattCallback app = shadow.getGattCallback();
		shadow.setGattCallback(new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
				if (newState == BluetoothProfile.STATE_DISCONNECTED && g == gatt) {
					gatt = null;
				}
				app.onConnectionStateChange(g, status, newState);
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt g, int status) {
				// Listed in the order the device declares them, as a device does; the shadow keeps a set.
				List<BluetoothGattService> listed = ReflectionHelpers.getField(shadow, "services");
				listed.sort(Comparator.comparingInt(new ArrayList<>(services.values())::indexOf));
				app.onServicesDiscovered(g, status);
			}

			@Override
			public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
				// Answered from the device's value, as Android 13 and later deliver it.
				app.onCharacteristicRead(g, c, bytes(c.getUuid()), status);
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
				app.onCharacteristicWrite(g, c, status);
				written(c.getUuid(), c.getValue());
			}

			@Override
			public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
				if (Arrays.equals(d.getValue(), BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) {
					notifying.remove(d.getCharacteristic().getUuid());
				} else {
					notifying.add(d.getCharacteristic().getUuid());
				}
				app.onDescriptorWrite(g, d, status);
			}
		});
		// The link comes up a moment later, as over the air.
		handler.post(() -> {
			gatt = newGatt;
			client = app;
			notifying.clear();
			shadow.notifyConnection(device.getAddress());
		});
	}

	/*****************************************
	 **************** CLOCK ******************
	 *****************************************/

	private final Runnable second = new Runnable() {
		@Override
		public void run() {
			if (gatt == null && advertising) {
				advertiseOnce();
			}
			if (signalled) {
				signalled = false;
				signal(false);
			}
			int goal = heater ? target() : AMBIENT;
			if (temperature != goal) {
				temperature += Math.max(-COOL_STEP, Math.min(HEAT_STEP, goal - temperature));
				temperatureChanged();
				if (heater && temperature == goal) {
					signalled = true;
					signal(true);
				}
			}
			if (heater) {
				if (++heatedSeconds % 60 == 0) {
					minuteHeated();
				}
				if (--countdown <= 0) {
					setHeater(false);
				} else {
					countdownChanged();
				}
			}
			handler.postDelayed(this, 1000);
		}
	};

	private void advertiseOnce() {
		BluetoothLeScanner scanner = adapter().getBluetoothLeScanner();
		// In this stub, scans that were started before Bluetooth went off get results again once
		// it is back on; on Android, turning Bluetooth off ends running scans.
		if (scanner == null || !adapter().isEnabled()) {
			return;
		}
		ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(scanRecord), RSSI, SystemClock.elapsedRealtimeNanos());
		ShadowBluetoothLeScanner shadow = Shadow.extract(scanner);
		// Every registered callback gets the result whatever filters and settings its scan was
		// started with, whereas Android reports only results that pass the scan's ScanFilters.
		for (ScanCallback callback : shadow.getScanCallbacks()) {
			callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
		}
	}

	/** Switches the heater, as a command or the device's own button does. */
	public void setHeater(boolean on) {
		heater = on;
		countdown = on ? autoOff() : 0;
		heaterChanged();
		countdownChanged();
	}

	/** Target temperature in tenths of a degree. */
	protected abstract int target();

	/** Seconds from switching the heater on to the automatic switch-off. */
	protected abstract int autoOff();

	protected abstract void heaterChanged();

	protected abstract void temperatureChanged();

	protected abstract void countdownChanged();

	/** Set when the target temperature is reached, cleared a second later. */
	protected abstract void signal(boolean on);

	protected abstract void minuteHeated();

}
