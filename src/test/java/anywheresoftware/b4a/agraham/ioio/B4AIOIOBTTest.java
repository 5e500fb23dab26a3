/*
 * Runs the B4A IOIO wrapper end to end against an IOIOBoard served on a daemon thread, which
 * retries its socket connection until Initialize(false) has IOIOLib listening. Each test starts on
 * a fresh connection made in connect and ends in disconnect. Tests check either what the wrapper
 * returns or the board's public outputs, openDrain and pwm maps, which the board fills as commands
 * arrive. The board applies commands on its own thread, so its state is polled through await
 * rather than read once.
 */
package anywheresoftware.b4a.agraham.ioio;

import static org.junit.Assert.*;

import board.IOIOBoard;
import ioio.lib.api.DigitalInput;
import ioio.lib.api.DigitalOutput;
import ioio.lib.api.IOIO;
import ioio.lib.impl.Version;

import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// The board stand-in on a thread, served over IOIOLib's own socket connection.
public class B4AIOIOBTTest {
	/**
	 * Pins 3 and 4 get levels high and low, 31 and 32 get 1.5 V and 3.3 V, pins 10 and 11 get 500
	 * µs and 2000 µs pulses, and a TWI device answers at 0x50. JUnit builds a new instance for
	 * each test, so every test gets a fresh board with no pins open.
	 */
	private final IOIOBoard board = new IOIOBoard("3=1", "4=0", "31=1.5", "32=3.3", "10=500", "11=2000", "twi=0x50");
	private final B4AIOIOBT ioio = new B4AIOIOBT();
	private final B4AIOIOBT.B4ADigitalOutputWrapperBT out1 = new B4AIOIOBT.B4ADigitalOutputWrapperBT();
	private final B4AIOIOBT.B4ADigitalOutputWrapperBT out2 = new B4AIOIOBT.B4ADigitalOutputWrapperBT();

	@Before
	public void connect() throws Exception {
		// The board's connect keeps retrying every 100 ms until the wrapper listens, so it can
		// start before Initialize. As a daemon it can't keep the JVM alive if it is still blocked
		// on a read.
		Thread thread = new Thread(() -> {
			try {
				board.connect();
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		thread.setDaemon(true);
		thread.start();
		ioio.Initialize(false);
		ioio.WaitForConnect();
	}

	@After
	public void disconnect() throws Exception {
		ioio.Disconnect();
		ioio.WaitForDisconnect();
	}

	/**
	 * Polls up to 100 times, 20 ms apart (about 2 s), then asserts once more so a timeout fails
	 * showing the expected and last values. The expected value must not be null, since equals is
	 * called on it.
	 */
	static void await(Object expected, Callable<Object> actual) throws Exception {
		for (int i = 0; i < 100 && !expected.equals(actual.call()); i++) {
			Thread.sleep(20);
		}
		assertEquals(expected, actual.call());
	}

	@Test
	public void connectThenDisconnect() throws Exception {
		assertEquals(IOIO.State.CONNECTED, ioio.getState());
		ioio.Disconnect();
		ioio.WaitForDisconnect();
		assertEquals(IOIO.State.DEAD, ioio.getState());
	}

	@Test
	public void versions() throws Exception {
		assertEquals(1.61, ioio.getVersion(), 0);
		// The three ids are the 8-character pieces of the board's handshake string
		// SPRK0020BOOT0001APPL0001.
		assertEquals("SPRK0020", ioio.GetIOIOVersion(ioio.VER_HARDWARE));
		assertEquals("BOOT0001", ioio.GetIOIOVersion(ioio.VER_BOOTLOADER));
		assertEquals("APPL0001", ioio.GetIOIOVersion(ioio.VER_FIRMWARE));
		assertEquals(Version.get(), ioio.GetIOIOVersion(ioio.VER_IOIOLIB));
	}

	@Test
	public void softResetReturnsPinsToInputs() throws Exception {
		// The board records the pin as high when the open command arrives. Its soft-reset handler
		// clears outputs but keeps the connection, so the state stays CONNECTED.
		ioio.OpenDigitalOutput(1, out1.OP_NORMAL, true);
		await(true, () -> board.outputs.get(1));
		ioio.SoftReset();
		await(true, board.outputs::isEmpty);
		assertEquals(IOIO.State.CONNECTED, ioio.getState());
	}

	@Test
	public void hardResetEndsConnection() throws Exception {
		// On hard reset the board reads the command's 4 bytes and stops serving, which ends the
		// connection from its side.
		ioio.HardReset();
		ioio.WaitForDisconnect();
		assertEquals(IOIO.State.DEAD, ioio.getState());
	}

	@Test
	public void batchReachesBoardAtEndBatch() throws Exception {
		out1.setObject(ioio.OpenDigitalOutput(2, out1.OP_NORMAL, false));
		await(false, () -> board.outputs.get(2));
		ioio.beginBatch();
		out1.Write(true);
		// Gives a write that had been sent time to reach the board, so the false that follows
		// shows the batch held it back.
		Thread.sleep(200);
		assertEquals(false, board.outputs.get(2));
		ioio.endBatch();
		await(true, () -> board.outputs.get(2));
	}

	@Test
	public void digitalOutput() throws Exception {
		out1.setObject(ioio.OpenDigitalOutput(1, out1.OP_NORMAL, false));
		// The board puts a pin in openDrain when the open command's low bit is set, and takes it
		// out otherwise.
		out2.setObject(ioio.OpenDigitalOutput(2, out2.OP_OPEN_DRAIN, true));
		out1.Write(true);
		out2.Write(false);
		await(true, () -> board.outputs.get(1));
		await(false, () -> board.outputs.get(2));
		assertTrue(board.openDrain.contains(2));
	}

	@Test
	public void digitalInputLevelsAndPullModes() throws Exception {
		B4AIOIOBT.B4ADigitalInputWrapperBT in = new B4AIOIOBT.B4ADigitalInputWrapperBT();
		boolean[] levels = new boolean[4];
		// Pins 3 and 4 have levels from the board's arguments, so their mode doesn't matter. Pins
		// 5 and 6 have none, so the board reports the level of their pull: high for pull-up, low
		// for pull-down.
		DigitalInput.Spec.Mode[] modes = {in.IP_FLOATING, in.IP_FLOATING, in.IP_PULL_UP, in.IP_PULL_DOWN};
		for (int i = 0; i < 4; i++) {
			in.setObject(ioio.OpenDigitalInput(3 + i, modes[i]));
			levels[i] = in.Read();
		}
		assertArrayEquals(new boolean[] {true, false, true, false}, levels);
	}

	@Test
	public void analogInput() throws Exception {
		B4AIOIOBT.B4AAnalogueInputWrapperBT a31 = new B4AIOIOBT.B4AAnalogueInputWrapperBT();
		B4AIOIOBT.B4AAnalogueInputWrapperBT a32 = new B4AIOIOBT.B4AAnalogueInputWrapperBT();
		a31.setObject(ioio.OpenAnalogInput(31));
		a32.setObject(ioio.OpenAnalogInput(32));
		// One step of the board's 10-bit sample. For example, 1.5 / 3.3 × 1023 rounds to 465, and
		// 465 / 1023 × 3.3 is about 1.5 V.
		float lsb = 3.3f / 1023;
		assertEquals(1.5f, a31.getVoltage(), lsb);
		assertEquals(3.3f, a32.getVoltage(), lsb);
		assertEquals(1.5f / 3.3f, a31.Read(), 1f / 1023);
		assertEquals(3.3f, a31.getReference(), 0);
		// The board sends an analog frame about every millisecond, so 50 ms brings far more than 4
		// samples. The buffer holds only 4, and the rest count as overflow.
		a31.setBuffer(4);
		assertEquals(1.5f, a31.getVoltageBuffered(), lsb);
		assertEquals(1.5f / 3.3f, a31.readBuffered(), 1f / 1023);
		Thread.sleep(50);
		assertEquals(4, a31.available());
		assertTrue(a31.getOverflowCount() > 0);
		assertEquals(1000f, a31.getSampleRate(), 0);
	}

	@Test
	public void pulseInput() throws Exception {
		B4AIOIOBT.B4APulseInputWrapperBT pulse = new B4AIOIOBT.B4APulseInputWrapperBT();
		B4AIOIOBT.B4APulseInputWrapperBT freq = new B4AIOIOBT.B4APulseInputWrapperBT();
		// Pin 10's 500 µs pulse at 2 MHz is 1000 ticks, read back as 1000 / 2e6 = 500e-6 s. Pin
		// 11's 2000 µs period is 1 / 2000 µs = 500 Hz.
		pulse.setObject(ioio.OpenPulseInput(10, pulse.IP_FLOATING, pulse.RATE_2MHZ, pulse.POSITIVE, true));
		freq.setObject(ioio.OpenPulseInput(11, freq.IP_PULL_UP, freq.RATE_16MHZ, freq.FREQ_SCALE_4, true));
		assertEquals(500e-6f, pulse.getDuration(), 1e-9f);
		assertEquals(500e-6f, pulse.WaitPulseGetDuration(), 1e-9f);
		assertEquals(500f, freq.getFrequency(), 0.01f);
	}

	@Test
	public void pwmOutput() throws Exception {
		B4AIOIOBT.B4APwmOutputWrapperBT pwm = new B4AIOIOBT.B4APwmOutputWrapperBT();
		pwm.setObject(ioio.OpenPwmOutput(12, pwm.OP_NORMAL, 1000));
		ioio.OpenPwmOutput(13, pwm.OP_OPEN_DRAIN, 50);
		// The board formats periods and pulses as floats in µs. At 50 Hz the period is 20000 µs,
		// and the pulse stays 0 until a duty cycle is set.
		await("period 20000.0us, pulse 0.0us", () -> board.pwm.get(13));
		pwm.setDutyCycle(0.5f);
		// At 1000 Hz the period is 1000 µs. Duty 0.5 gives 500 µs, and setPulseWidth(250) sets 250
		// µs directly.
		await("period 1000.0us, pulse 500.0us", () -> board.pwm.get(12));
		pwm.setPulseWidth(250);
		await("period 1000.0us, pulse 250.0us", () -> board.pwm.get(12));
	}

	@Test
	public void uartLoopsTxToRx() throws Exception {
		B4AIOIOBT.B4APUartWrapperBT uart = new B4AIOIOBT.B4APUartWrapperBT();
		// The board echoes each UART data command from TX back as RX, so each read blocks until
		// its byte comes back.
		uart.setObject(ioio.OpenUart(6, uart.IP_FLOATING, 7, uart.OP_NORMAL, 9600, uart.PARITY_NONE, uart.STOPBIT_ONE));
		uart.getOutputStream().write("hello".getBytes());
		InputStream in = uart.getInputStream();
		byte[] read = new byte[5];
		for (int i = 0; i < 5; i++) {
			read[i] = (byte) in.read();
		}
		assertEquals("hello", new String(read));
	}

	@Test
	public void uartPinBelowOneIsNoPin() throws Exception {
		B4AIOIOBT.B4APUartWrapperBT uart = new B4AIOIOBT.B4APUartWrapperBT();
		ioio.OpenUart(uart.NO_PIN, uart.IP_FLOATING, 7, uart.OP_NORMAL, 9600, uart.PARITY_ODD, uart.STOPBITS_TWO);
		ioio.OpenUart(6, uart.IP_FLOATING, 0, uart.OP_NORMAL, 9600, uart.PARITY_EVEN, uart.STOPBIT_ONE);
		// Succeeds only because the tx of 0 above left pin 0 free; an already open pin throws, as
		// pinAlreadyOpenThenFreedByClose shows.
		ioio.OpenDigitalOutput(0, out1.OP_NORMAL, true);
	}

	private B4AIOIOBT.B4ASpiMasterBT openSpi() throws Exception {
		B4AIOIOBT.B4ASpiMasterBT spi = new B4AIOIOBT.B4ASpiMasterBT();
		// MISO 27, MOSI 28 and clock 29, with slave selects 30 (open drain) and 34 (normal) at 1
		// MHz.
		spi.setObject(ioio.OpenSpiMaster(27, spi.IP_PULL_UP, 28, spi.OP_NORMAL, 29, spi.OP_NORMAL,
				new int[] {30, 34}, new Object[] {spi.OP_OPEN_DRAIN, spi.OP_NORMAL}, spi.RATE_1M, false, false));
		return spi;
	}

	@Test
	public void spiLoopsMosiToMiso() throws Exception {
		B4AIOIOBT.B4ASpiMasterBT spi = openSpi();
		byte[] read = new byte[4];
		// The board returns the last read-count bytes of what it clocked out. Here 3 of 3 come
		// back as {1, 2, 3}, and read[3] stays 0. In the next call, 2 bytes are written in a
		// 4-byte transfer, so the padding comes back as 0xFF, which is -1.
		spi.WriteRead(1, new byte[] {1, 2, 3}, 3, 3, read, 3);
		assertArrayEquals(new byte[] {1, 2, 3, 0}, read);
		spi.WriteRead(new byte[] {4, 5}, 2, 4, read, 4);
		assertArrayEquals(new byte[] {4, 5, -1, -1}, read);
	}

	@Test
	public void spiSlaveSelectSpecsTakeTheirModes() throws Exception {
		openSpi();
		// Both slave selects are driven high once the SPI module opens.
		await(true, () -> board.outputs.get(30));
		await(true, () -> board.outputs.get(34));
		assertTrue(board.openDrain.contains(30));
		assertFalse(board.openDrain.contains(34));
	}

	@Test
	public void spiStatusAfterAsync() throws Exception {
		B4AIOIOBT.B4ASpiMasterBT spi = openSpi();
		assertThrows(NullPointerException.class, spi::getStatus);
		byte[] read = new byte[2];
		// Returns before the board answers, so the status is polled, and only then does read hold
		// the echoed bytes.
		spi.WriteReadAsync(0, new byte[] {9, 8}, 2, 2, read, 2);
		await(true, spi::getStatus);
		assertArrayEquals(new byte[] {9, 8}, read);
	}

	@Test
	public void twiDeviceAnswersWhatWasWrittenAndAbsentOneFails() throws Exception {
		B4AIOIOBT.B4ATwiMasterBT twi = new B4AIOIOBT.B4ATwiMasterBT();
		twi.setObject(ioio.OpenTwiMaster(1, twi.RATE_100KHZ, false));
		byte[] read = new byte[2];
		// A read length of 0 only stores 7, 8 on the board for 0x50. The next call writes nothing,
		// which leaves them stored, and reads them back. Address 0x51 has no device, so the board
		// answers 0xFF and the call returns false.
		assertTrue(twi.WriteRead(0x50, false, new byte[] {7, 8}, 2, read, 0));
		assertTrue(twi.WriteRead(0x50, false, null, 0, read, 2));
		assertArrayEquals(new byte[] {7, 8}, read);
		assertFalse(twi.WriteRead(0x51, false, new byte[] {1}, 1, read, 1));
	}

	@Test
	public void twiStatusAfterAsync() throws Exception {
		B4AIOIOBT.B4ATwiMasterBT twi = new B4AIOIOBT.B4ATwiMasterBT();
		twi.setObject(ioio.OpenTwiMaster(2, twi.RATE_400KHZ, true));
		twi.WriteReadAsync(0x50, false, new byte[] {1}, 1, new byte[1], 1);
		// The status array is compared as text so await can poll it. Its second element turns
		// false for 0x51, where no device answers.
		await("[true, true]", () -> Arrays.toString(twi.getStatus()));
		twi.WriteReadAsync(0x51, false, new byte[] {1}, 1, new byte[1], 1);
		await("[true, false]", () -> Arrays.toString(twi.getStatus()));
	}

	@Test
	public void pinAlreadyOpenThenFreedByClose() throws Exception {
		out1.setObject(ioio.OpenDigitalOutput(1, out1.OP_NORMAL, false));
		// Opening a pin that is still open throws; Close frees it for the reopen below.
		assertThrows(IllegalArgumentException.class, () -> ioio.OpenDigitalOutput(1, out1.OP_NORMAL, false));
		out1.Close();
		ioio.OpenDigitalOutput(1, out1.OP_NORMAL, true);
	}
}
