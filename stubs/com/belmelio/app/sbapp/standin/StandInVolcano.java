// Stand-in device: a simulated Volcano on Robolectric's Bluetooth shadows (see StandInDevice). It
// advertises as "S&B VOLCANO H" with the scan record 02 01 06 | 0B FF FF FF S1..S8 (serial at
// offset 7) and serves the GATT table BLEConnectorVolcano uses: temperatures SINT32 in tenths,
// brightness, auto-off and countdown UINT16, hours UINT32, minutes UINT8, firmware strings and the
// status registers (register 1: b0 0x02 heat, b1 0x10 air; register 2: b1 0x02 Fahrenheit, 0x10
// display off while cooling; register 3: b1 0x04 vibration off, 0x08 / 0x10 the signal when the
// target is reached). Register writes are [mask byte 0, mask byte 1, set 1 / clear 0, 0].
// The boot-mode code 4711 written to the operation mode restarts it as its bootloader ("222 BL"):
// it drops the link, advertises again and takes the firmware over the FSM command characteristic
// (frames FE FA 7F len <ASCII> <XOR> FD, a segment arriving in 20-byte writes), answers on the
// FSM response with "W> " (ACK), "W?" + code (NACK) or the value asked for, and keeps a flash of
// 112 pages of 2048 bytes whose CRCs (CRC-32/MPEG-2 over byte-reversed 4-byte words) it computes
// from what it stored. "Wl " restarts it with the version the new image holds in its first bytes.
package com.belmelio.app.sbapp.standin;

import static com.belmelio.app.sbapp.volcano.BLECharacteristics.*;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class StandInVolcano extends StandInDevice {

	private static final int PAGE = 2048, PAGES = 112;

	private final byte[] flash = new byte[PAGES * PAGE], buffer = new byte[PAGE];
	private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
	private int page;
	private boolean verified;
	/** Faults of the next page stores, one a store: 'R' fails it with a NACK, 'F' flips a bit unnoticed. */
	private String storeFaults = "";
	/** One-off replies: the next command starting with a key is answered with its value instead. */
	private final Map<String, String> answers = new HashMap<>();
	private int fsmWrites;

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
		add(FSMCommand, W, null);
		add(FSMResponse, N, new byte[0]);
		Arrays.fill(flash, (byte) 0xFF);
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

	/** The booster temperature as the device answers it, e.g. shorter than its four bytes. */
	public StandInVolcano setBoosterBytes(byte... value) {
		update(BoosterTemperatureUUID, value);
		return this;
	}

	/** The next page stores of the bootloader fail, one a letter: 'R' with a NACK, 'F' by a flipped bit. */
	public StandInVolcano failStores(String faults) {
		storeFaults = faults;
		return this;
	}

	/** The next bootloader command starting with this text gets this reply, e.g. a garbled value or a NACK. */
	public StandInVolcano answerOnce(String command, String reply) {
		answers.put(command, reply);
		return this;
	}

	/** How many writes the FSM command characteristic has taken so far. */
	public int fsmWrites() {
		return fsmWrites;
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
		} else if (uuid.equals(SetOperationMode) && (value[0] & 0xFF | (value[1] & 0xFF) << 8) == 4711) {
			restart("222 BL", null);
		} else if (uuid.equals(FSMCommand)) {
			fsmWrites++;
			frame.write(value, 0, value.length);
			if (value[value.length - 1] == (byte) 0xFD) {
				byte[] bytes = frame.toByteArray();
				frame.reset();
				command(bytes);
			}
		} else {
			super.written(uuid, value);
			if (uuid.equals(TargetTemperatureUUID) && heater) {
				countdown = autoOff();
			}
		}
	}

	/** The device restarts in an operation mode: the link drops and it advertises again. */
	private void restart(String mode, String firmware) {
		update(OperationModeUUID, text(mode));
		if (firmware != null) {
			update(FirmwareUUID, text(firmware));
		}
		dropLink();
	}

	/*****************************************
	 *************** BOOTLOADER **************
	 *****************************************/

	private void command(byte[] bytes) {
		int xor = 0;
		for (int i = 4; i < bytes.length - 2; i++) {
			xor ^= bytes[i];
		}
		String command = new String(bytes, 4, bytes.length - 6, StandardCharsets.US_ASCII);
		String answer = answers.keySet().stream().filter(command::startsWith).findFirst().map(answers::remove).orElse(null);
		if ((byte) xor != bytes[bytes.length - 2]) {
			reply("W?N");
		} else if (answer != null) {
			reply(answer);
		} else if (command.startsWith("Wd")) {
			int at = Character.digit(command.charAt(2), 16) * 128;
			for (int i = 0; i < 128; i++) {
				buffer[at + i] = (byte) Integer.parseInt(command.substring(4 + 2 * i, 6 + 2 * i), 16);
			}
			reply("W> ");
		} else if (command.equals("Ra1")) {
			reply(String.format("Ra1 %05d", PAGES));
		} else if (command.equals("Rp ")) {
			reply(String.format("Rp  %03d", page));
		} else if (command.equals("We ")) {
			Arrays.fill(flash, (byte) 0xFF);
			reply("W> ");
		} else if (command.equals("Wep")) {
			Arrays.fill(flash, page * PAGE, (page + 1) * PAGE, (byte) 0xFF);
			reply("W> ");
		} else if (command.startsWith("Wp  ")) {
			page = Integer.parseInt(command.substring(4));
			reply("W> ");
		} else if (command.equals("Wfp")) {
			char fault = storeFaults.isEmpty() ? ' ' : storeFaults.charAt(0);
			storeFaults = storeFaults.substring(Math.min(1, storeFaults.length()));
			if (fault != 'R') {
				System.arraycopy(buffer, 0, flash, page * PAGE, PAGE);
				flash[page * PAGE] ^= fault == 'F' ? 1 : 0;
			}
			reply(fault == 'R' ? "W?R" : "W> ");
		} else if (command.equals("Rfc")) {
			reply(String.format("Rfc 0x%08X", crc(page * PAGE, (page + 1) * PAGE)));
		} else if (command.equals("Rc ")) {
			reply(String.format("Rc  0x%08X", crc(0, flash.length)));
		} else if (command.startsWith("Wc  0x")) {
			verified = (int) Long.parseLong(command.substring(6), 16) == crc(0, flash.length);
			reply(verified ? "W> " : "W?C");
		} else if (command.equals("Wl ")) {
			reply("W> ");
			restart("222     ", verified ? new String(flash, 0, 12, StandardCharsets.US_ASCII) : null);
		} else {
			reply("W?B");
		}
	}

	private void reply(String text) {
		byte[] payload = text(text), bytes = new byte[payload.length + 6];
		bytes[0] = (byte) 0xFE;
		bytes[1] = (byte) 0xFA;
		bytes[2] = (byte) 0x7F;
		bytes[3] = (byte) bytes.length;
		System.arraycopy(payload, 0, bytes, 4, payload.length);
		for (byte b : payload) {
			bytes[bytes.length - 2] ^= b;
		}
		bytes[bytes.length - 1] = (byte) 0xFD;
		update(FSMResponse, bytes);
	}

	/** CRC-32/MPEG-2 of the flash range, each 4-byte word read from its last byte. */
	private int crc(int from, int to) {
		int crc = 0xFFFFFFFF;
		for (int i = from; i < to; i++) {
			crc ^= (flash[i ^ 3] & 0xFF) << 24;
			for (int bit = 0; bit < 8; bit++) {
				crc = crc < 0 ? crc << 1 ^ 0x04C11DB7 : crc << 1;
			}
		}
		return crc;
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
