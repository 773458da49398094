// Stand-in device: a simulated Volcano on Robolectric's Bluetooth shadows (see StandInDevice). It
// advertises as "S&B VOLCANO H" with the scan record 02 01 06 | 0B FF FF FF S1..S8 (serial at
// offset 7) and serves the GATT table BLEConnectorVolcano uses: temperatures SINT32 in tenths,
// brightness, auto-off and countdown UINT16, hours UINT32, minutes UINT8, firmware strings and the
// status registers (register 1: b0 0x02 heat, b1 0x10 air; register 2: b1 0x02 Fahrenheit, 0x10
// display off while cooling; register 3: b1 0x04 vibration off, 0x08 / 0x10 the signal when the
// target is reached). Register writes are [mask byte 0, mask byte 1, set 1 / clear 0, 0].
package com.belmelio.app.sbapp.standin;

import static com.belmelio.app.sbapp.volcano.BLECharacteristics.*;

import java.util.UUID;

public class StandInVolcano extends StandInDevice {

	public static StandInVolcano create(String serial) {
		return new StandInVolcano(serial);
	}

	private StandInVolcano(String serial) {
		super(serial, "S&B VOLCANO H", 7);
		add(CurrentTemperatureUUID, R | N, le(AMBIENT, 4));
		add(TargetTemperatureUUID, R | W | N, null);
		add(BoosterTemperatureUUID, R | W | N, le(0, 4));
		add(LEDBrightnessUUID, R | W, null);
		add(AutoOffTimeSettingUUID, R | W, null);
		add(StandbyCountdownUUID, R | N, le(0, 2));
		for (UUID command : new UUID[] { HeaterOnUUID, HeaterOffUUID, AirOnUUID, AirOffUUID, SetOperationMode,
				ResetToDefaultValuesUUID }) {
			add(command, W, null);
		}
		add(PowerOnTimeUUID, R | N, le(120, 4));
		add(PowerOnTimeMinutesUUID, R | N, le(0, 1));
		add(OperationModeUUID, R, text("222     "));
		add(FirmwareUUID, R, text("V01.03.00.00"));
		add(BLEFirmwareUUID, R, text("V01.00.02"));
		add(ProjectStatusRegisterUUID, R | N, le(0, 2));
		add(ProjectStatusRegister2UUID, R | W | N, le(0, 2));
		add(ProjectStatusRegister3UUID, R | W | N, le(0, 2));
		add(ProjectStatusRegister4UUID, R | N, le(0, 2));
		add(PumpCyclesUUID, R, le(500, 4));
		add(PumpPowerOnHoursUUID, R, le(20, 4));
		reset();
	}

	/** Services are named by the first four digits of their characteristics. */
	private void add(UUID uuid, int properties, byte[] value) {
		String text = uuid.toString();
		add(UUID.fromString(text.substring(0, 4) + "0000" + text.substring(8)), uuid, properties, value);
	}

	/** The firmware version the device reports, e.g. an older one to get the update alert. */
	public StandInVolcano setFirmware(String version) {
		update(FirmwareUUID, text(version));
		return this;
	}

	private void reset() {
		update(TargetTemperatureUUID, le(1800, 4));
		update(LEDBrightnessUUID, le(70, 2));
		update(AutoOffTimeSettingUUID, le(1800, 2));
	}

	@Override
	protected void written(UUID uuid, byte[] value) {
		if (uuid.equals(HeaterOnUUID) || uuid.equals(HeaterOffUUID)) {
			setHeater(uuid.equals(HeaterOnUUID));
		} else if (uuid.equals(AirOnUUID) || uuid.equals(AirOffUUID)) {
			setBit(ProjectStatusRegisterUUID, 1, 0x10, uuid.equals(AirOnUUID));
		} else if (uuid.equals(ProjectStatusRegister2UUID) || uuid.equals(ProjectStatusRegister3UUID)) {
			byte[] bytes = bytes(uuid);
			for (int i = 0; i < 2; i++) {
				bytes[i] = (byte) (value[2] == 1 ? bytes[i] | value[i] : bytes[i] & ~value[i]);
			}
			update(uuid, bytes);
		} else if (uuid.equals(ResetToDefaultValuesUUID)) {
			reset();
		} else {
			super.written(uuid, value);
			if (uuid.equals(TargetTemperatureUUID) && heater) {
				countdown = autoOff();
			}
		}
	}

	private void setBit(UUID register, int index, int mask, boolean set) {
		byte[] bytes = bytes(register);
		bytes[index] = (byte) (set ? bytes[index] | mask : bytes[index] & ~mask);
		update(register, bytes);
	}

	@Override
	protected int target() {
		return value(TargetTemperatureUUID);
	}

	@Override
	protected int autoOff() {
		return value(AutoOffTimeSettingUUID);
	}

	@Override
	protected void heaterChanged() {
		setBit(ProjectStatusRegisterUUID, 0, 0x02, heater);
	}

	@Override
	protected void temperatureChanged() {
		update(CurrentTemperatureUUID, le(temperature, 4));
	}

	@Override
	protected void countdownChanged() {
		update(StandbyCountdownUUID, le(countdown, 2));
	}

	@Override
	protected void signal(boolean on) {
		boolean vibrationOn = (bytes(ProjectStatusRegister3UUID)[1] & 0x04) == 0;
		setBit(ProjectStatusRegister3UUID, 1, on && vibrationOn ? 0x08 : on ? 0x10 : 0x18, on);
	}

	@Override
	protected void minuteHeated() {
		int minutes = value(PowerOnTimeMinutesUUID) + 1;
		if (minutes == 60) {
			minutes = 0;
			update(PowerOnTimeUUID, le(value(PowerOnTimeUUID) + 1, 4));
		}
		update(PowerOnTimeMinutesUUID, le(minutes, 1));
	}

}
