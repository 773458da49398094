/*
 * Describes each diagnostic reading the app shows for a device. Each constant holds the BLE
 * characteristic UUID or UUIDs the reading is read from, kept as strings, along with a unit string
 * and a MVapDiagnosticType, which is STRING, UINT or SINT here. Each constant also holds the last
 * value set for it. Enum constants are single instances, so that value is shared by every part of
 * the app that uses the constant. Until a value is set, getCurrentValue returns "N/A".
 */
package com.belmelio.app.sbapp.ble;

import java.util.UUID;

public enum MVapDiagnosticUUID {

	DeviceFieldUUID(BLECharacteristics.DeviceFieldUUID, "", MVapDiagnosticType.STRING),
	/**
	 * Entries with two UUIDs use the varargs constructor, so the unit and type come before the
	 * UUIDs, and the first UUID listed is the one getUuidString returns.
	 */
	PowerOnTimeUUID(" h", MVapDiagnosticType.UINT, BLECharacteristics.PowerOnTimeUUID, BLECharacteristics.PowerOnTimeMinutesUUID),
	OperatingTimeAccuUUID(" h", MVapDiagnosticType.UINT, BLECharacteristics.OperatingTimeAccuUUID, BLECharacteristics.OperatingTimeAccuMinutesUUID),
	FirmwareUUID(BLECharacteristics.FirmwareUUID, "", MVapDiagnosticType.STRING),
	BleFirmwareUUID(BLECharacteristics.BleFirmwareUUID, "", MVapDiagnosticType.STRING),
	HardwareIDUUID(BLECharacteristics.HardwareIDUUID, "", MVapDiagnosticType.STRING),
	PCBVersionUUID(BLECharacteristics.PCBVersionUUID, "", MVapDiagnosticType.STRING),
	BluetoothUUID(BLECharacteristics.BluetoothUUID, "", MVapDiagnosticType.STRING),
	SerialNumberUUID(BLECharacteristics.SerialNumberUUID, "", MVapDiagnosticType.STRING),
	SerialNumberHardwareUUID(BLECharacteristics.SerialNumberHardwareUUID, "", MVapDiagnosticType.STRING),

	AccuStatusRegisterUUID(BLECharacteristics.AccuStatusRegisterUUID, " hex", MVapDiagnosticType.UINT),
	AccuStatusRegister2UUID(BLECharacteristics.AccuStatusRegister2UUID, " hex", MVapDiagnosticType.UINT),
	SystemStatusRegisterUUID(BLECharacteristics.SystemStatusRegisterUUID, " hex", MVapDiagnosticType.UINT),
	ProjectStatusRegisterUUID(BLECharacteristics.ProjectStatusRegisterUUID, " hex", MVapDiagnosticType.UINT),
	ProjectStatusRegister2UUID(BLECharacteristics.ProjectStatusRegister2UUID, " hex", MVapDiagnosticType.UINT),
	ChargerStatusRegisterUUID(BLECharacteristics.ChargerStatusRegisterUUID, " hex", MVapDiagnosticType.UINT),
	VoltageAccuUUID(BLECharacteristics.VoltageAccuUUID, " mV", MVapDiagnosticType.UINT),
	VoltageMainsUUID(BLECharacteristics.VoltageMainsUUID, " mV", MVapDiagnosticType.UINT),
	VoltageHeatingUUID(BLECharacteristics.VoltageHeatingUUID, " mV", MVapDiagnosticType.UINT),
	CurrentAccuUUID(BLECharacteristics.CurrentAccuUUID, " mA", MVapDiagnosticType.SINT),

	TargetTemperatureUUID(BLECharacteristics.TargetTemperatureUUID, " \u00B0C", MVapDiagnosticType.SINT),
	BoosterTemperatureUUID(BLECharacteristics.BoosterTemperatureUUID, " \u00B0C", MVapDiagnosticType.SINT),
	TemperaturePT1000UUID(BLECharacteristics.TemperaturePT1000UUID, " \u00B0C", MVapDiagnosticType.SINT),
	TemperaturePT1000ControlledUUID(BLECharacteristics.TemperaturePT1000ControlledUUID, " \u00B0C", MVapDiagnosticType.SINT),
	TemperatureNTCUUID(BLECharacteristics.TemperatureNTCUUID, " \u00B0C", MVapDiagnosticType.SINT),
	TemperatureNTCMinUUID(BLECharacteristics.TemperatureNTCMinUUID, " \u00B0C", MVapDiagnosticType.SINT),
	TemperatureNTCMaxUUID(BLECharacteristics.TemperatureNTCMaxUUID, " \u00B0C", MVapDiagnosticType.SINT),	
	FullChargeCapacityUUID(BLECharacteristics.FullChargeCapacityUUID, " mAh", MVapDiagnosticType.UINT),
	
	RemainChargeCapacityUUID(BLECharacteristics.RemainChargeCapacityUUID, " mAh", MVapDiagnosticType.UINT),
	DischargeCyclesUUID(BLECharacteristics.DischargeCyclesUUID, "", MVapDiagnosticType.UINT),
	ChargeCyclesUUID(BLECharacteristics.ChargeCyclesUUID, "", MVapDiagnosticType.UINT),
	DesignCapacityAccuUUID(BLECharacteristics.DesignCapacityAccuUUID, " mAh", MVapDiagnosticType.UINT),
	RelativeRestCapacity(BLECharacteristics.BatteryCapacityUUID, " %", MVapDiagnosticType.UINT),
	CurrentTemperature(BLECharacteristics.CurrentTemperatureUUID, " \u00B0C", MVapDiagnosticType.SINT),
	LEDBrightness(BLECharacteristics.LEDBrightnessUUID, " %", MVapDiagnosticType.UINT),
	RSSI(BLECharacteristics.RSSIUUID, "", MVapDiagnosticType.UINT);

	// values

	private String[] uuids;
	private String unitOfMeasurement;
	private MVapDiagnosticType type;
	/**
	 * This is mutable state on a shared enum constant, where null means no value has been set.
	 * Setting null again brings back "N/A" from getCurrentValue.
	 */
	private String currentValue;

	/**
	 * Wraps the single UUID into the varargs constructor, so these entries end up with a uuids
	 * array of length one.
	 */
	MVapDiagnosticUUID(UUID uuid, String unitOfMeasurement, MVapDiagnosticType type) {
		this(unitOfMeasurement, type, uuid);
	}

	MVapDiagnosticUUID(String unitOfMeasurement, MVapDiagnosticType type, UUID... uuids) {
		// Each UUID is turned into its string form once here. Every constant above passes at least
		// one UUID, so index 0 always exists for getUuidString.
		this.uuids = new String[uuids.length];

		for (int i = 0; i < uuids.length; i++) {
			this.uuids[i] = uuids[i].toString();
		}

		this.unitOfMeasurement = unitOfMeasurement;
		this.type = type;
		this.currentValue = null;
	}

	public String getUuidString() {
		return this.uuids[0];
	}

	/**
	 * Returns the internal array itself, so writing into it changes the UUIDs this constant
	 * reports to every caller.
	 */
	public String[] getUuids() {
		return this.uuids;
	}

	public String getUnitOfMeasurement() {
		return this.unitOfMeasurement;
	}

	public MVapDiagnosticType getType() {
		return  this.type;
	}

	/**
	 * Nothing here synchronises access, so every reader of this constant sees whichever value was
	 * written last.
	 */
	public void setCurrentValue(String currentValue) {
		this.currentValue = currentValue;
	}

	public String getCurrentValue() {
		if (this.currentValue != null)
			return this.currentValue;
		else
			return "N/A";
	}
}
