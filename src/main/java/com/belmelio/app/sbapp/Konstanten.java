/*
 * Holds constants that the app shares: path strings that name messages, keys for intent extras,
 * preferences and bundles, temperature and timing bounds, type and error codes, and bit flags. It
 * also holds one mutable static version string. The private constructor stops anyone from creating
 * an instance, so every member is reached through the class. Most of these values act as keys, so
 * the string literal is what matters and the field name does not. Renaming a field is harmless,
 * but editing a literal changes which stored or sent data it matches.
 */
package com.belmelio.app.sbapp;

public class Konstanten {

    /**
     * Starts as "0" and keeps that value until setBleVersion runs. The field is public, so code
     * can also assign it directly without the setter. It is static, so one value is shared across
     * the whole process.
     */
    public static String bleVersion = "0";

    public static void setBleVersion(String version){
        bleVersion = version;
    };
    public static String getBleVersion(){
        return bleVersion;
    };

    /**
     * The values keep their declaration order. Inserting or reordering them changes ordinal() for
     * every value that follows.
     */
    public enum Source {
        VAP_DEVICE, HANDHELD_BUTTON, HANDHELD_SPEECH, PROGRAM, WEARABLE
    }

    /**
     * Private and empty, so the class cannot be instantiated.
     */
    private Konstanten() {
    }

    public static final String KEY_SAVED_TARGET_TEMPERATURE = "KEY_SAVED_TARGET_TEMPERATURE";

    /**
     * The values from the phone and from the watch differ in their last segment. For example, the
     * target temperature uses "targetTemp_changed" in one and "watchTargetTemp_changed" in the
     * other. Each direction needs its own exact string.
     */
    public static final String TARGET_TEMP_F_FROM_PHONE = "/sub-vap/targetTempF_changed";

    public static final String BOOSTER_TEMP_FROM_PHONE = "/sub-vap/boosterTemp_changed";

    public static final String CURRENT_TEMP_FROM_PHONE = "/sub-vap/currentTemp_changed";

    public static final String TARGET_TEMP_FROM_PHONE = "/sub-vap/targetTemp_changed";


    /**
     * "None" is a literal sentinel string. A real entry that happens to have this name could not
     * be told apart from it.
     */
    public static final String ALARM_NONE_FILENAME = "None";

    public static final String TARGET_FROM_WATCH = "/sub-vap/watchTargetTemp_changed";

    public static final String BOOSTER_FROM_WATCH = "/sub-vap/watchBoosterTemp_changed";

    public static final String VIBRATION_SWITCH_FROM_WATCH = "/sub-vap/watchVibrationSwitch_changed";

    public static final String VIBRATION_SWITCH_FROM_PHONE = "/sub-vap/vibrationSwitch_changed";

    public static final String LAMP_SWITCH_FROM_WATCH = "/sub-vap/watchLampSwitch_changed";

    public static final String LAMP_INDICATOR_SWITCH_FROM_PHONE = "/sub-vap/lampSwitch_changed";

    public static final String LED_BRIGHTNESS_CHANGED_FROM_WATCH = "/sub-vap/watchLedBrightness_changed";

    public static final String LED_BRIGHTNESS_FROM_PHONE = "/sub-vap/ledBrightness_changed";

    public static final String PATH_OFF_TIME_LEFT = "/sub-vap/off-time-left";

    public static final String PATH_BATTERY_CAPACITY = "/sub-vap/battery";

    public static final String BATTERY_CAPACITY = "/sub-vap/batteryCapacity";

    public static final String PATH_AIR_MODE = "/sub-vap/air";

    public static final String PATH_HEATER_MODE = "/sub-vap/heat";

    /**
     * This path is PATH_T_TARGET with "/plant" appended. A prefix test on PATH_T_TARGET would also
     * match this path.
     */
    public static final String PATH_T_TARGET = "/sub-vap/temperature/target";

    public static final String PATH_T_TARGET_PLANT = "/sub-vap/temperature/target/plant";

    public static final String PATH_T_CURRENT = "/sub-vap/temperature/current";

    public static final String PATH_T_UNIT_C = "/sub-vap/t/unit-c";

    /**
     * The write path does not come from the read path plus "/w". The read path has the
     * "/sub-vap/t/" root, and the write path has "/sbbs/t/". Copy both strings exactly.
     */
    public static final String PATH_T_UNIT_C_WRITE = "/sbbs/t/unit-c/w";

    public static final String PATH_STG_VIBRATION = "/sub-vap/setting/vibration";

    public static final String PATH_STG_CHARGE_IND_LAMP_OR_DISPLAY_WHILE_COOLING = "/sub-vap/setting/charge-indicator-lamp";

    public static final String PATH_STG_DISPLAY_WHILE_COOLING = "/sub-vap/display-cool";

    /**
     * Unlike the unit and temperature paths, this write path is the read path PATH_STG_VIBRATION
     * followed by "/w". The brightness, display-while-cooling and auto-off write paths follow the
     * same pattern.
     */
    public static final String PATH_STG_VIBRATION_WRITE = "/sub-vap/setting/vibration/w";

    public static final String PATH_STG_BRIGHTNESS = "/sub-vap/setting/brightness";

    public static final String PATH_STG_BRIGHTNESS_WRITE = "/sub-vap/setting/brightness/w";

    public static final String PATH_STG_DISPLAY_WHILE_COOLING_WRITE = "/sub-vap/display-cool/w";

    public static final String PATH_STG_AUTO_OFF_TIME = "/sub-vap/auto-off-sec";

    public static final String PATH_STG_AUTO_OFF_TIME_WRITE = "/sub-vap/auto-off-sec/w";

    public static final String PATH_T_BOOSTER = "/sub-vap/temperature/booster";

    /**
     * The read path spells out "/sub-vap/temperature/target", but the write path uses the short
     * form "/sbbs/t/target/w". The booster write path works the same way.
     */
    public static final String PATH_T_TARGET_WRITE = "/sbbs/t/target/w";

    public static final String PATH_T_BOOSTER_WRITE = "/sbbs/t/boost/w";

    public static final String PATH_BOOST_MODE = "/sub-vap/boost-mode";

    public static final String PATH_AIR_WRITE = "/sbbs/air/w";

    public static final String PATH_HEATER_WRITE = "/sbbs/heat/w";

    public static final String PATH_HEATER_OP_MIN = "/sbbs/heat/op-min";

    public static final String PATH_HEATER_OP_H = "/sbbs/heat/op-h";

    public static final String PATH_NAV_TAB_TITLE = "/sbbs/navtabtitle";

    public static final String PATH_NAV_TO_TAB = "/sbbs/navtotab";

    public static final String PATH_NAV_SHOW_EDIT_ICON = "/sbbs/navediticon";

    public static final String PATH_SHOW_NAV_HEADER_HOME = "/sbbs/navhomeicon";

    public static final String PATH_FIRMWARE = "/sbbs/firmware";

    public static final String PATH_ERROR = "/sub-vap/error";

    public static final String PATH_DEVICE_TYPE = "/sub-vap/device/type";

    public static final String PATH_SERIAL_NO = "/sbbs/serialno";

    public static final String PATH_FIRMWARE_BLE = "/sbbs/firmware-ble";

    public static final String PATH_BLUETOOTH_ADR = "/sbbs/ble-adr";

    public static final String PATH_OP_TIME = "/sbbs/op-time";

    /**
     * From here to PATH_SCAN_FAILED, every path except PATH_FLOW_ERROR and PATH_WEAR_INIT_DATA
     * uses the "/sbbs/" root. The exceptions are the two flow paths under "/subs/",
     * PATH_FLOW_ELEMENT_ID under "/sub/", and a few under "/sub-vap/".
     */
    public static final String PATH_DISCONNECT_DEVICE = "/sbbs/disconnect";

    public static final String PATH_CONNECTION_LOST = "/sbbs/connectlost";

    public static final String PATH_BLE_SERVICE_CONNECTED = "/sbbs/sconn";

    public static final String PATH_BLE_SERVICE_DISCONNECTED = "/sbbs/sdiscon";

    public static final String PATH_CONNECTED = "/sbbs/conn";

    public static final String PATH_CONNECTION_CLOSE = "/sbbs/conclose";

    public static final String PATH_BLUETOOTH_TURNED_OFF = "/sbbs/btoff";

    public static final String PATH_CONNECT_ERROR = "/sbbs/confail";

    public static final String PATH_SIGNAL = "/sbbs/signal";

    public static final String PATH_RESET = "/sbbs/reset";

    public static final String PATH_RESET_SUCCESS = "/sbbs/reset-success";

    public static final String PATH_BOOT_MODE = "/sbbs/fw/opmode";

    public static final String PATH_FIRMWARE_UPDATING = "/sbbs/fw/isupdating";

    /**
     * Three roots look alike here. PATH_FLOW_ERROR and PATH_FLOW_ELEMENT_ID use "/sub/", while the
     * complete and rename paths use "/subs/". Mixing them up gives a path that matches nothing.
     */
    public static final String PATH_FLOW_ERROR = "/sub/flow/error";

    public static final String PATH_FLOW_ELEMENT_ID = "/sub/flow/elemi";
    public static final String PATH_FLOW_COMPLETE = "/subs/flow/complete";
    public static final String PATH_FLOW_RENAME_PROGRAM = "/subs/flow/rename";

    public static final String PATH_SCAN_STARTED = "/sbbs/scanstart";

    public static final String PATH_SCAN_FINISHED = "/sbbs/scanfin";

    public static final String PATH_DEVICE_FOUND = "/sbbs/devfound";

    public static final String PATH_SCAN_FAILED = "/sbbs/scanfail";

    public static final String PATH_WEAR_INIT_DATA = "/sub-vap/init-data";

    // DataPath Key
    public static final String EXTRA_KEY_PATH = "path";

    /**
     * Only some of the extra keys carry the "sub." prefix. "path", "message", "value" and
     * "startanim" are bare words, so write each one exactly as it appears.
     */
    public static final String EXTRA_KEY_MSG = "message";
    public static final String EXTRA_KEY_NAME = "sub.name";
    public static final String EXTRA_KEY_BOOLEAN = "sub.extra.bool";
    public static final String EXTRA_KEY_SOURCE = "sub.src";
    public static final String EXTRA_KEY_FLOW = "sub.flow";
    public static final String EXTRA_KEY_VALUE = "value";
    public static final String EXTRA_KEY_START_ANIM = "startanim";

    /**
     * The general minimum is 60 and the Volcano minimum is 300. Code that chooses between them
     * must pick the Volcano value when it handles that device.
     */
    public static final int AUTO_OFF_MIN = 60;
    public static final int AUTO_OFF_MIN_VOLCANO = 300;

    public static final int AUTO_OFF_RANGE = 240;

    /**
     * The two minimums describe the same temperature: 40 × 9/5 + 32 = 104.
     */
    public static final int T_MIN_CELSIUS = 40;
    public static final int T_MIN_FAHRENHEIT = 104;

    /**
     * The maximums use the same conversion: 230 × 9/5 = 414, and 414 + 32 = 446. Change the
     * Celsius and Fahrenheit values together.
     */
    public static final int T_MAX_CELSIUS_VOLCANO = 230;
    public static final int T_MAX_FAHRENHEIT_VOLCANO = 446;

    public static final String CY = "CY";
    public static final String VH = "VH";

    public static final String VERBINDEN_BTN = "0";

    public static final int SERIAL_NUMBER_LENGTH = 8;

    /**
     * The two notification ids have different values, so one is not mistaken for the other.
     */
    public static final int NOTIFICATION_ID_ALARM = 1337;
    public static final int NOTIFICATION_ID_FLOW = 13;

    /**
     * The error codes run from 1 to 3, and so do the TYPE_ codes below. A bare int from one set
     * can be read as a member of the other, so the caller must know which set it holds.
     */
    public static final int ERROR_SCAN = 1;
    public static final int ERROR_CHARACTERISTIC_READ = 2;
    public static final int ERROR_CONNECTION_STATE = 3;

    public static final int TYPE_CRAFTY1 = 1;
    public static final int TYPE_VOLCANO_HY = 2;
    public static final int TYPE_WATCH = 3;

    /**
     * Both public names begin with BT_DEVICE_NAME_VOLCANO. A startsWith check against that private
     * prefix accepts the M name and the H name.
     */
    public static final String BT_DEVICE_NAME_VOLCANO_M = "S&B VOLCANO M";
    public static final String BT_DEVICE_NAME_VOLCANO_H = "S&B VOLCANO H";
    private static final String BT_DEVICE_NAME_VOLCANO = "S&B VOLCANO";

    public static final String INTEGRATED_FW_VERSION = "V01.03.00.00";
    /**
     * This string currently equals INTEGRATED_FW_VERSION, so comparing a version against either
     * one gives the same result.
     */
    public static final String UNSTABLE_VOLCANO_FW_VERSION = "V01.03.00.00";
    public static final String INTEGRATED_FW_FILE = "222_" + INTEGRATED_FW_VERSION;

    public static final String LEGACY_PREF_KEY_KNOWN_SERIAL_NUMBERS = "knownSerialNumbers";
    /**
     * The Crafty keys are unprefixed words, while the Volcano keys start with "volcano.". Stored
     * preferences are found only under the exact string used when they were written.
     */
    public static final String PREF_KEY_SERIAL_NO_CRAFTY1 = "serialNumber";
    public static final String PREF_KEY_VIBRATION_PHONE = "vibrationPhone";
    public static final String PREF_KEY_KNOWN_CRAFTYS = "knownCraftys";
    public static final String PREF_KEY_SERIAL_NO_VOLCANO = "volcano.serialNumber";
    public static final String PREF_KEY_TEMPERATURE_UNIT = "temperatureUnitType";
    public static final String PREF_KEY_AUTO_CONNECT = "autoConnect";

    public static final String PREF_KEY_VIBRATION_CRAFTY = "vibrationCrafty";
    public static final String PREF_KEY_LED_BRIGHTNESS = "ledBrightness";
    public static final String PREF_KEY_LAMP_INDICATOR = "lampIndicator";
    public static final String PREF_KEY_ALARM_TONE_VOLCANO = "volcano.alarmTone";
    public static final String PREF_KEY_ALARM_TONE_CUSTOM_VOLCANO = "volcano.alarmToneCustom";
    public static final String PREF_KEY_KNOWN_VOLCANOS = "knownVolcanos";
    public static final String PREF_KEY_BLUETOOTH_PERMANENT = "bluetoothPermanent";
    public static final String PREF_KEY_ALARM_TONE_CUSTOM = "alarmToneCustom";
    public static final String PREF_KEY_ALARM_TONE = "alarmTone";
    public static final String PREF_KEY_AUTO_SHUTOFF = "autoShutOff";
    public static final String PREF_KEY_AIR_VOL = "air.vol";
    public static final String PREF_KEY_T_FLOW = "tempr.flow";
    public static final String PREF_KEY_AUTOSTART_TYPE = "autostart.type";
    public static final String PREF_KEY_CURRENT_TYPE = "current.type";

    /**
     * The preference key is "lastHintOpHours", which does not match the field name. Keep the
     * literal as it is so stored values can still be found.
     */
    public static final String PREF_KEY_LAST_REMINDER_OP_HOURS = "lastHintOpHours";


    /**
     * These keys use dotted names, unlike the camelCase preference keys above.
     */
    public static final String PREF_KEY_FORCE_RECONNECT = "com.firmware.reconnect";
    public static final String PREF_KEY_TRACKING = "analytics.tracking";
    public static final String PREF_KEY_TRACKING_FIRST_TIME = "analytics.tracking.first_time";

    /**
     * The bundle keys are capitalized words, and the BLE firmware key contains an underscore. They
     * must match exactly wherever a bundle is filled and wherever it is read.
     */
    public static final String BUNDLE_KEY_INDICATOR_LAMP = "IndicatorLamp";
    public static final String BUNDLE_KEY_VIBRATION_VAP = "VibrationVap";
    public static final String BUNDLE_KEY_AUTO_OFF_TIME = "AutoOffTime";
    public static final String BUNDLE_KEY_DISPLAY_WHILE_COOLING = "DisplayWhileCooling";
    public static final String BUNDLE_KEY_PUMP_POWER = "PumpPower";
    public static final String BUNDLE_KEY_SELECTED_PROGRAM_ID = "SelectedProgramID";
    public static final String BUNDLE_KEY_HEATER_ON = "HeaterOn";
    public static final String BUNDLE_KEY_SELECTED_PROGRAM_TYPE = "SelectedProgramType";

    public static final String BUNDLE_KEY_DESIRED_PROGRAM_LIST = "DesiredProgramList";
    public static final String BUNDLE_KEY_INSTRUCTIONS_FILENAME = "InstructionsFilename";
    public static final String BUNDLE_KEY_QUICK_START_FILENAME = "QuickStartFilename";

    public static final String BUNDLE_KEY_BRIGHTNESS = "Brightness";
    public static final String BUNDLE_KEY_DEVICE_NAME = "DeviceName";
    public static final String BUNDLE_KEY_DEVICE_TYPE = "DeviceType";
    public static final String BUNDLE_KEY_SERIAL_NO = "SerialNumber";
    public static final String BUNDLE_KEY_FIRMWARE = "Firmware";
    public static final String BUNDLE_KEY_FIRMWARE_BLE = "BLE_Firmware";
    public static final String BUNDLE_KEY_BLUETOOTH_PERMANENT = "BluetoothPermanently";
    public static final String BUNDLE_KEY_VIBRATION_FROM_WATCH = "WatchVibration";
    public static final String BUNDLE_KEY_VIBRATION_CRAFTY = "VibrationCrafty";

    public static final String CAPABILITY_PHONE_APP = "com.belmelio.verify_remote_vaporizer_phone_app";

    /**
     * Each REGISTER_ flag is a different single bit: 0x1, 0x2, 0x8 and 0x1000. No two overlap, so
     * flags combine with | and test with &. For example, 0x1 | 0x8 = 0x9, and 0x9 & 0x2 = 0, which
     * means the indicator lamp bit is not set.
     */
    public static final int REGISTER_VIBRATION_CRAFTY = 0x1;

    public static final int REGISTER_INDICATOR_LAMP = 0x2;

    public static final int REGISTER_BT_PERMANENTLY = 0x1000;

    public static final int REGISTER_FIND_MODE = 0x8;

    /**
     * These two values are marker strings. Their keys are told apart only by the "iteration" or
     * "workflow" at the start.
     */
    public static final String ITERATION_DELETED_BY_USER = "iterationDeletedByUser";

    public static final String WORKFLOW_DELETED_BY_USER = "workflowDeletedByUser";

    /**
     * The workflow key and the iteration key share the "com.sub." root but end in different words.
     */
    public static final String PREF_KEY_WORKFLOW_IDS = "com.sub.workflow.names";

    public static final String PREF_KEY_ITERATION_IDS = "com.sub.iteration.names";


    /**
     * The prefix ends in a dot. Anything joined to it is added directly after that dot.
     */
    public static final String PREF_KEY_PREFIX_FLOW = "com.sub.flow.";
    /**
     * Each program type is marked by a single letter, "E" or "I". A comparison must use these
     * exact strings.
     */
    public static final String FLOW_PROGTYPE_ELEM = "E";
    public static final String FLOW_PROGTYPE_ITER = "I";
    /**
     * The two separators are different characters. Any text stored between them and later split on
     * them must not itself contain ";" or ":".
     */
    public static final String FLOW_PROP_PREF_SEPARATOR = ";";
    public static final String FLOW_ELEMENT_PREF_SEPARATOR = ":";
    /**
     * The iteration limit is given in minutes and the air-hold limit in seconds. The air-hold
     * limit of 600 seconds equals 10 minutes.
     */
    public static final int FLOW_MAX_ITERATION_MINS = 30;
    public static final int FLOW_MAX_AIR_HOLD_SECS = 600;
    /**
     * The bounds are a difference of degrees, so the Fahrenheit pair is the Celsius pair times 9/5
     * with no 32 offset (1.8 rounds to 2, 10 gives 18); edit both together.
     */
    public static final int FLOW_MIN_HEAT_INCREMENT_F = 2;
    public static final int FLOW_MAX_HEAT_INCREMENT_F = 18;
    public static final int FLOW_MIN_HEAT_INCREMENT_C = 1;
    public static final int FLOW_MAX_HEAT_INCREMENT_C = 10;
}
