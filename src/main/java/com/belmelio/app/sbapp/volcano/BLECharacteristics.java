/*
 * Defines the BLE UUIDs the app uses to address the device's characteristics, parsed once when the
 * class loads. Most are formed from a four-character service prefix, a four-character
 * characteristic id and a shared suffix, giving the 8-4-4-4-12 UUID layout. The last two use their
 * own suffix with a fixed eight-character first group. UUID.fromString throws
 * IllegalArgumentException on a malformed string, so a bad edit fails as soon as the class is
 * first used.
 */
package com.belmelio.app.sbapp.volcano;

import java.util.UUID;

/**
 * These represent the main BLE service UUIDs that are exposed by the Volcano for various functions.
 */
public class BLECharacteristics {
    private static final String UUID_PREFIX_SERVICE_VAPORIZER = "1011";
    private static final String UUID_PREFIX_SERVICE_DEVICE_INFO = "1010";
    private static final String UUID_PREFIX_SERVICE_DIAGNOSTIC = "1013";
    /**
     * Shared by all three service prefixes; joined to "1011" and "0001" it yields a UUID whose
     * first group is "10110001".
     */
    private static final String UUID_SUFFIX = "-5354-4F52-5A26-4249434B454C";
    /**
     * Used only by FSMCommand and FSMResponse.
     */
    private static final String UUID_FSM_SUFFIX = "-1989-0108-1234-123456789abc";

    /**
     * Vaporizer service group. The ids are hexadecimal, so "000F" is 15 and comes right before
     * "0010", which is 16.
     */
    public static final UUID CurrentTemperatureUUID = UUID.fromString(UUID_PREFIX_SERVICE_VAPORIZER + "0001" + UUID_SUFFIX);
    public static final UUID TargetTemperatureUUID = UUID.fromString(UUID_PREFIX_SERVICE_VAPORIZER + "0003" + UUID_SUFFIX);
    public static final UUID BoosterTemperatureUUID  = UUID.fromString(UUID_PREFIX_SERVICE_VAPORIZER + "0004" + UUID_SUFFIX);
    public static final UUID LEDBrightnessUUID = UUID.fromString(UUID_PREFIX_SERVICE_VAPORIZER + "0005" + UUID_SUFFIX);
    public static final UUID HeaterOnUUID  = UUID.fromString(UUID_PREFIX_SERVICE_VAPORIZER + "000F" + UUID_SUFFIX);
    public static final UUID HeaterOffUUID = UUID.fromString(UUID_PREFIX_SERVICE_VAPORIZER + "0010" + UUID_SUFFIX);
    public static final UUID BoostOnUUID   = UUID.fromString(UUID_PREFIX_SERVICE_VAPORIZER + "0011" + UUID_SUFFIX);
    public static final UUID BoostOffUUID  = UUID.fromString(UUID_PREFIX_SERVICE_VAPORIZER + "0012" + UUID_SUFFIX);
    public static final UUID AirOnUUID     = UUID.fromString(UUID_PREFIX_SERVICE_VAPORIZER + "0013" + UUID_SUFFIX);
    public static final UUID AirOffUUID    = UUID.fromString(UUID_PREFIX_SERVICE_VAPORIZER + "0014" + UUID_SUFFIX);
    public static final UUID StandbyCountdownUUID  = UUID.fromString(UUID_PREFIX_SERVICE_VAPORIZER + "000C" + UUID_SUFFIX);
    public static final UUID AutoOffTimeSettingUUID  = UUID.fromString(UUID_PREFIX_SERVICE_VAPORIZER + "000D" + UUID_SUFFIX);
    public static final UUID PowerOnTimeUUID  = UUID.fromString(UUID_PREFIX_SERVICE_VAPORIZER + "0015" + UUID_SUFFIX);
    public static final UUID PowerOnTimeMinutesUUID  = UUID.fromString(UUID_PREFIX_SERVICE_VAPORIZER + "0016" + UUID_SUFFIX);
    /**
     * Device-info service group with prefix "1010". Each id must be unique within its prefix, or
     * two constants would address the same characteristic.
     */
    public static final UUID OperationModeUUID = UUID.fromString(UUID_PREFIX_SERVICE_DEVICE_INFO + "0001" + UUID_SUFFIX);
    public static final UUID ProjectStatusRegisterUUID  = UUID.fromString(UUID_PREFIX_SERVICE_DEVICE_INFO + "000C" + UUID_SUFFIX);
    public static final UUID ProjectStatusRegister2UUID  = UUID.fromString(UUID_PREFIX_SERVICE_DEVICE_INFO + "000D" + UUID_SUFFIX);
    public static final UUID ProjectStatusRegister3UUID  = UUID.fromString(UUID_PREFIX_SERVICE_DEVICE_INFO + "000E" + UUID_SUFFIX);
    public static final UUID ProjectStatusRegister4UUID  = UUID.fromString(UUID_PREFIX_SERVICE_DEVICE_INFO + "000F" + UUID_SUFFIX);
    public static final UUID FirmwareUUID = UUID.fromString(UUID_PREFIX_SERVICE_DEVICE_INFO + "0005" + UUID_SUFFIX);
    public static final UUID BLEFirmwareUUID = UUID.fromString(UUID_PREFIX_SERVICE_DEVICE_INFO + "0004" + UUID_SUFFIX);
    public static final UUID SetOperationMode = UUID.fromString(UUID_PREFIX_SERVICE_DEVICE_INFO + "0011" + UUID_SUFFIX);
    public static final UUID ResetToDefaultValuesUUID = UUID.fromString(UUID_PREFIX_SERVICE_DEVICE_INFO + "0014" + UUID_SUFFIX);

    /**
     * Diagnostic service group with prefix "1013".
     */
    public static final UUID PumpCyclesUUID = UUID.fromString(UUID_PREFIX_SERVICE_DIAGNOSTIC + "0001" + UUID_SUFFIX);
    public static final UUID PumpPowerOnHoursUUID = UUID.fromString(UUID_PREFIX_SERVICE_DIAGNOSTIC + "0004" + UUID_SUFFIX);
    /**
     * These two differ only in the last digit of the first group, "00000002" versus "00000003".
     */
    public static final UUID FSMCommand = UUID.fromString("00000002" + UUID_FSM_SUFFIX);
    public static final UUID FSMResponse = UUID.fromString("00000003" + UUID_FSM_SUFFIX);
}
