/*
 * Robolectric tests of BleService through its binder, run against two devices from
 * StandInDevice.install, one per serial in the list. Recorder implements every callback interface:
 * each callback appends a short string to events, and a read keeps its characteristic in last.
 * Each test calls the binder, runs the main looper with idle, then compares the event list.
 * connect checks the connecting, connected, discovered sequence and clears events, so later checks
 * see only the test's own callbacks.
 */
package com.valsato.lib.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;

import com.belmelio.app.sbapp.ble.BLECharacteristics;
import com.belmelio.app.sbapp.standin.StandInDevice;
import com.valsato.lib.ble.callbacks.BleBluetoothCallback;
import com.valsato.lib.ble.callbacks.BleDevicesScanCallback;
import com.valsato.lib.ble.callbacks.BleGattCharacteristicChangeCallback;
import com.valsato.lib.ble.callbacks.BleGattCharacteristicReadCallback;
import com.valsato.lib.ble.callbacks.BleGattCharacteristicWriteCallback;
import com.valsato.lib.ble.callbacks.BleGattConnectionCallback;
import com.valsato.lib.ble.exceptions.GattScanException;
import com.valsato.lib.ble.objects.AdvertisingData;
import com.valsato.lib.ble.objects.BleError;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static com.belmelio.app.sbapp.volcano.BLECharacteristics.ProjectStatusRegister3UUID;
import static com.belmelio.app.sbapp.volcano.BLECharacteristics.TargetTemperatureUUID;

@RunWith(RobolectricTestRunner.class)
public class BleServiceTest {

	private final List<String> events = new ArrayList<>();
	private final Recorder recorder = new Recorder();
	private BluetoothGattCharacteristic last;
	private BleServiceBinder ble;
	private StandInDevice crafty, volcano;

	@Before
	public void setUp() {
		// install returns devices in the order of the serials: index 0 is the CY serial, index 1
		// the VH one.
		List<StandInDevice> devices = StandInDevice.install("CY000001,VH000002");
		crafty = devices.get(0);
		volcano = devices.get(1);
		ble = (BleServiceBinder) Robolectric.setupService(BleService.class).onBind(new Intent());
	}

	private void idle(int seconds) {
		// Results reach Recorder as the main looper runs, so each binder call is followed by idle
		// before anything is checked.
		ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
	}

	private void connect(StandInDevice device) {
		assertTrue(ble.connectToGattServer(device.device, recorder));
		idle(1);
		assertEquals(Arrays.asList("connecting", "connected", "discovered"), events);
		events.clear();
	}

	@Test
	public void scanWindowsFollowEachOtherAndCancelFinishesOnce() {
		// A 2500 ms window ends inside the 3 s idled, so finished is the last event.
		ble.scanForBleDevicesWithTimeout(recorder, 2500);
		idle(3);
		assertEquals("started", events.get(0));
		assertTrue(events.containsAll(Arrays.asList("found CRAFTY CY000001", "found S&B VOLCANO H VH000002")));
		assertEquals("finished", events.get(events.size() - 1));
		events.clear();
		ble.scanForBleDevicesWithTimeout(recorder, 2500);
		idle(2);
		// Cancelled 2 s into the second window, before its timeout. The count shows that cancel
		// and timeout together report finished only once.
		ble.cancelBleDevicesScan();
		idle(1);
		assertTrue(events.contains("found CRAFTY CY000001"));
		assertEquals(1, Collections.frequency(events, "finished"));
	}

	@Test
	public void connectsDiscoversAndDisconnects() {
		connect(crafty);
		assertTrue(ble.disconnectFromGattServer(crafty.device, recorder));
		idle(1);
		assertEquals(Arrays.asList("disconnecting", "disconnected"), events);
	}

	@Test
	public void readsCharacteristic() {
		connect(crafty);
		assertTrue(ble.readGattCharacteristicWithUUID(crafty.device, BLECharacteristics.FirmwareUUID, recorder));
		idle(1);
		assertEquals("V2.20", last.getStringValue(0));
	}

	@Test
	public void writtenValuesAreReadBack() {
		connect(volcano);
		// Two writes and two reads are queued before any idle, and their results arrive in call
		// order.
		ble.writeValueOfGattCharacteristicWithUuid(volcano.device, TargetTemperatureUUID, new byte[] { 0x6C, 0x07, 0, 0 }, recorder);
		ble.writeValueOfGattCharacteristicWithUuid(volcano.device, ProjectStatusRegister3UUID, new byte[] { 0, 4, 1, 0 }, recorder);
		ble.readGattCharacteristicWithUUID(volcano.device, TargetTemperatureUUID, recorder);
		idle(1);
		// The written bytes 0x6C, 0x07 read as a little-endian signed 16-bit value give 0x076C,
		// which is 1900.
		assertEquals(1900, (int) last.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, 0));
		ble.readGattCharacteristicWithUUID(volcano.device, ProjectStatusRegister3UUID, recorder);
		idle(1);
		assertEquals(Arrays.asList("written", "written", "read", "read"), events);
		// The second byte written to register 3 is read back.
		assertEquals(4, last.getValue()[1]);
	}

	@Test
	public void heaterNotifiesRisingTemperature() {
		connect(crafty);
		// Notifications are enabled before the heater write. Within 3 s the raw current
		// temperature passes 250, 300 and 350.
		ble.enableNotificationsForCharacteristicWithUUID(crafty.device, BLECharacteristics.CurrentTemperatureUUID, recorder);
		ble.writeValueOfGattCharacteristicWithUuid(crafty.device, BLECharacteristics.HeaterOnUUID, new byte[] { 0, 0 }, recorder);
		idle(3);
		assertTrue(events.containsAll(Arrays.asList("changed 250", "changed 300", "changed 350")));
	}

	@Test
	public void bluetoothOffDropsTheLinkAndOnIsReported() {
		connect(crafty);
		ble.registerForBluetoothCallback(recorder);
		StandInDevice.setBluetoothEnabled(false);
		idle(1);
		StandInDevice.setBluetoothEnabled(true);
		idle(1);
		// Switching Bluetooth off drops the connected link, reported as an unexpected
		// OTHER_FAILURE between turningOff and off.
		assertEquals(Arrays.asList("turningOff", "unexpected OTHER_FAILURE", "off", "turningOn", "on"), events);
	}

	@Test
	public void failuresCallersRelyOn() {
		// A write before any connection returns false and records nothing: connect below expects
		// exactly its own three events.
		assertFalse(ble.writeValueOfGattCharacteristicWithUuid(crafty.device, BLECharacteristics.HeaterOnUUID, new byte[1], recorder));
		connect(crafty);
		// An unsupported UUID returns false and also calls readFailed.
		assertFalse(ble.readGattCharacteristicWithUUID(crafty.device, BLECharacteristics.RSSIUUID, recorder));
		crafty.dropLink();
		idle(1);
		// After the link drops, a read returns false with no further callback.
		assertFalse(ble.readGattCharacteristicWithUUID(crafty.device, BLECharacteristics.FirmwareUUID, recorder));
		assertEquals(Arrays.asList("readFailed REQUESTED_UUID_NOT_SUPPORTED", "unexpected OTHER_FAILURE"), events);
	}

	private class Recorder implements BleDevicesScanCallback, BleGattConnectionCallback, BleBluetoothCallback,
			BleGattCharacteristicReadCallback, BleGattCharacteristicWriteCallback, BleGattCharacteristicChangeCallback {
		public void onScanStarted() { events.add("started"); }
		public void onScanFinished() { events.add("finished"); }
		public void onScanFailed(GattScanException exception) { events.add("scanFailed"); }
		public void onBleDeviceFound(BluetoothDevice device, AdvertisingData data) {
			// The serial's 8 bytes sit at offset 15 of the raw advertising message for CRAFTY and
			// at offset 7 for the other name.
			int offset = device.getName().equals("CRAFTY") ? 15 : 7;
			events.add("found " + device.getName() + " " + new String(data.getRawAdvertisingMessage(), offset, 8));
		}
		public void onStateConnecting() { events.add("connecting"); }
		public void onStateConnected() { events.add("connected"); }
		public void onStateDisconnecting() { events.add("disconnecting"); }
		public void onStateDisconnected() { events.add("disconnected"); }
		public void onUnexpectedStateChange(BleError e) { events.add("unexpected " + e.name()); }
		public void onStateConnectionFailed(BleError e) { events.add("connectionFailed " + e.name()); }
		public void onStateDisconnectionFailed(BleError e) { events.add("disconnectionFailed " + e.name()); }
		public void onGattServicesDiscovered(BluetoothGatt gatt) { events.add("discovered"); }
		public void onGattServicesDiscoveryFailed(BleError e) { events.add("discoveryFailed " + e.name()); }
		public void onStateTurnedOn() { events.add("on"); }
		public void onStateTurningOn() { events.add("turningOn"); }
		public void onStateTurnedOff() { events.add("off"); }
		public void onStateTurningOff() { events.add("turningOff"); }
		public void onCharacteristicReadSucceed(BluetoothGattCharacteristic c) { events.add("read"); last = c; }
		public void onCharacteristicReadFailed(BleError e) { events.add("readFailed " + e.name()); }
		public void onCharacteristicWriteSucceed(BluetoothGattCharacteristic c) { events.add("written"); }
		public void onCharacteristicWriteFailed(BleError e) { events.add("writeFailed " + e.name()); }
		public void onCharacteristicChanged(BluetoothGattCharacteristic c) {
			// Logged as a signed 16-bit value from offset 0.
			events.add("changed " + c.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, 0));
		}
		public void onCharacteristicChangedFailed(BleError e) { events.add("changeFailed " + e.name()); }
	}

}
