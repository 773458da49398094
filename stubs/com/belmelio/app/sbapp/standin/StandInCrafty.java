// Stand-in device: a simulated Crafty on Robolectric's Bluetooth shadows (see StandInDevice). It
// advertises under the name "CRAFTY" with the serial at offset 15 of the scan record and serves
// the characteristics BLEConnectorCrafty reads, writes and watches, in the formats it parses:
// temperatures SINT16 in tenths of a degree, counters and registers UINT16, strings for firmware.
// Heater commands set bit 0x10 of ProjectStatusRegister, ProjectStatusRegister2 keeps what the
// app writes without notifying it back (vibration 0x1, lamp 0x2 and Bluetooth 0x1000 are set when
// off, find mode 0x8 when on) and gets bit 0x4 for a second when the target temperature is
// reached. A find mode ends by the device's button (0x8 cleared) or unanswered (0x10 for a
// moment). AccuStatusRegister has bit 0x80 while charging, DeviceError reports error bits.
package com.belmelio.app.sbapp.standin;

import static com.belmelio.app.sbapp.ble.BLECharacteristics.*;

import java.util.UUID;

public class StandInCrafty extends StandInDevice {

	private static final int HEATER_ON = 0x10, TARGET_REACHED = 0x04, FIND_MODE = 0x08, FIND_TIMEOUT = 0x10;

	public static StandInCrafty create(String serial) {
		return new StandInCrafty(serial);
	}

	private StandInCrafty(String serial) {
		super(serial, "CRAFTY", 15);
		add(HeaterOnUUID, W, null);
		add(HeaterOffUUID, W, null);
		add(CurrentTemperatureUUID, R | N, le(AMBIENT, 2));
		add(TargetTemperatureUUID, R | W, null);
		add(BoosterTemperatureUUID, R | W, null);
		add(BatteryCapacityUUID, R | N, le(80, 2));
		add(LEDBrightnessUUID, R | W, null);
		add(AutoOffTimeUUID, R | W, null);
		add(StandbyCountdownUUID, R | N, le(0, 2));
		add(ModellUUID, R, text("Crafty"));
		add(FirmwareUUID, R, text("V2.20"));
		add(BleFirmwareUUID, R, new byte[] { 1, 0, 2 });
		add(SerialNumberUUID, R, text(serial + "\0\0"));
		add(SerialNumberHardwareUUID, R, text(serial));
		add(DeviceFieldUUID, R, text("1"));
		add(HardwareIDUUID, R, text("H1"));
		add(PCBVersionUUID, R, text("P1"));
		String[] address = device.getAddress().split(":");
		byte[] reversed = new byte[6];
		for (int i = 0; i < 6; i++) {
			reversed[5 - i] = (byte) Integer.parseInt(address[i], 16);
		}
		add(BluetoothUUID, R, reversed);
		add(PowerOnTimeUUID, R | N, le(12, 2));
		add(PowerOnTimeMinutesUUID, R | N, le(0, 2));
		add(OperatingTimeAccuUUID, R, le(40, 2));
		add(OperatingTimeAccuMinutesUUID, R, le(25, 2));
		add(ProjectStatusRegisterUUID, R | N, le(0, 2));
		add(ProjectStatusRegister2UUID, R | W | N, null);
		add(AccuStatusRegisterUUID, R | N, le(0, 2));
		for (UUID zero : new UUID[] { AccuStatusRegister2UUID, SystemStatusRegisterUUID, ChargerStatusRegisterUUID,
				VoltageMainsUUID, VoltageHeatingUUID, CurrentAccuUUID }) {
			add(zero, R, le(0, 2));
		}
		add(VoltageAccuUUID, R, le(3900, 2));
		add(TemperaturePT1000UUID, R, le(AMBIENT, 2));
		add(TemperaturePT1000ControlledUUID, R, le(AMBIENT, 2));
		add(TemperatureNTCUUID, R, le(250, 2));
		add(TemperatureNTCMinUUID, R, le(150, 2));
		add(TemperatureNTCMaxUUID, R, le(380, 2));
		add(FullChargeCapacityUUID, R, le(2900, 2));
		add(RemainChargeCapacityUUID, R, le(2300, 2));
		add(DischargeCyclesUUID, R, le(30, 2));
		add(ChargeCyclesUUID, R, le(31, 2));
		add(DesignCapacityAccuUUID, R, le(3000, 2));
		add(SecurityCodeUUID, W, null);
		add(ResetToDefaultValuesUUID, W, null);
		add(DeviceErrorUUID, R | N, le(0, 1));
		reset();
	}

	/** The service of a characteristic ends in the last digit of the characteristic's first group. */
	private void add(UUID uuid, int properties, byte[] value) {
		String text = uuid.toString();
		add(UUID.fromString("0000000" + text.charAt(7) + text.substring(8)), uuid, properties, value);
	}

	private void reset() {
		update(TargetTemperatureUUID, le(1800, 2));
		update(BoosterTemperatureUUID, le(100, 2));
		update(LEDBrightnessUUID, le(100, 2));
		update(AutoOffTimeUUID, le(120, 2));
		update(ProjectStatusRegister2UUID, le(0, 2));
	}

	/** The device's button is pressed: a running find mode ends. */
	public void pressButton() {
		update(ProjectStatusRegister2UUID, le(value(ProjectStatusRegister2UUID) & ~FIND_MODE, 2));
	}

	/** A running find mode ends unanswered. */
	public void findModeTimeout() {
		int status = value(ProjectStatusRegister2UUID) & ~FIND_MODE;
		update(ProjectStatusRegister2UUID, le(status | FIND_TIMEOUT, 2));
		store(ProjectStatusRegister2UUID, le(status, 2));
	}

	/** The charging cable is plugged in or out (AccuStatusRegister bit 0x80: charging). */
	public void charge(boolean on) {
		update(AccuStatusRegisterUUID, le(on ? 0x80 : 0, 2));
	}

	/** Reports errors, e.g. 0x04 bad charging cable, 0x08 device error, 0x10 communication failure. */
	public void error(int bits) {
		update(DeviceErrorUUID, le(bits, 1));
	}

	@Override
	protected void written(UUID uuid, byte[] value) {
		if (uuid.equals(HeaterOnUUID) || uuid.equals(HeaterOffUUID)) {
			setHeater(uuid.equals(HeaterOnUUID));
		} else if (uuid.equals(ResetToDefaultValuesUUID)) {
			reset();
		} else if (uuid.equals(ProjectStatusRegister2UUID)) {
			store(uuid, value);
		} else {
			super.written(uuid, value);
			if (uuid.equals(TargetTemperatureUUID) && heater) {
				countdown = autoOff();
			}
		}
	}

	@Override
	protected int target() {
		return value(TargetTemperatureUUID);
	}

	@Override
	protected int autoOff() {
		return value(AutoOffTimeUUID);
	}

	@Override
	protected void heaterChanged() {
		int status = value(ProjectStatusRegisterUUID);
		update(ProjectStatusRegisterUUID, le(heater ? status | HEATER_ON : status & ~HEATER_ON, 2));
	}

	@Override
	protected void temperatureChanged() {
		update(CurrentTemperatureUUID, le(temperature, 2));
		update(TemperaturePT1000UUID, le(temperature, 2));
	}

	@Override
	protected void countdownChanged() {
		update(StandbyCountdownUUID, le(countdown, 2));
	}

	@Override
	protected void signal(boolean on) {
		int status = value(ProjectStatusRegister2UUID);
		update(ProjectStatusRegister2UUID, le(on ? status | TARGET_REACHED : status & ~TARGET_REACHED, 2));
	}

	@Override
	protected void minuteHeated() {
		int minutes = value(PowerOnTimeMinutesUUID) + 1;
		if (minutes == 60) {
			minutes = 0;
			update(PowerOnTimeUUID, le(value(PowerOnTimeUUID) + 1, 2));
		}
		update(PowerOnTimeMinutesUUID, le(minutes, 2));
		update(BatteryCapacityUUID, le(Math.max(0, value(BatteryCapacityUUID) - 1), 2));
	}

}
