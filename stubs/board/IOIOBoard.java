// Stand-in for the IOIO board (a device, here an IOIO-OTG): serves IOIOLib's wire protocol over
// one input and one output stream. Pin inputs come from its command line, one PIN=VALUE each
// (digital level 0/1, analog volts, pulse length or period in microseconds), and twi=ADDRESS for
// each TWI address where a device answers. UART TX is wired to RX and SPI MISO to MOSI.
package board;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class IOIOBoard {
	static final int BUFFER = 256; // transmit buffer granted to each UART, SPI and TWI module
	static final int[] CLOCK_HZ = {16000000, 2000000, 250000, 62500};
	static final int[] PWM_SCALE = {1, 256, 64, 8};
	static final int[] INCAP_SCALE = {0, 1, 1, 1, 4, 16};

	private final Map<Integer, Double> inputs = new HashMap<>();
	private final Set<Integer> twiDevices = new HashSet<>();
	private final Map<Integer, byte[]> twiWritten = new HashMap<>();
	public final Map<Integer, Boolean> outputs = new ConcurrentHashMap<>();
	public final Set<Integer> openDrain = ConcurrentHashMap.newKeySet();
	public final Map<Integer, String> pwm = new ConcurrentHashMap<>();
	private final int[] pulls = new int[64];
	private final int[] pwmPins = new int[16], pwmScales = new int[16], incapPins = new int[16];
	private final float[] pwmPeriods = new float[16], pwmPulses = new float[16];
	private final List<Integer> analogPins = new ArrayList<>();
	private final Map<Integer, Integer> incaps = new HashMap<>();
	private InputStream in;
	private OutputStream out;

	public IOIOBoard(String... args) {
		for (String arg : args) {
			String[] kv = arg.split("=");
			if (kv[0].equals("twi")) {
				twiDevices.add(Integer.decode(kv[1]));
			} else {
				inputs.put(Integer.parseInt(kv[0]), Double.parseDouble(kv[1]));
			}
		}
	}

	public static void main(String[] args) throws Exception {
		new IOIOBoard(args).connect();
	}

	// Connects to IOIOLib's socket connection on this machine, trying again until it listens.
	public void connect() throws IOException, InterruptedException {
		while (true) {
			try (Socket socket = new Socket("localhost", 4545)) {
				serve(socket.getInputStream(), socket.getOutputStream());
				return;
			} catch (ConnectException e) {
				Thread.sleep(100);
			}
		}
	}

	public void serve(InputStream in, OutputStream out) throws IOException {
		this.in = in;
		this.out = new BufferedOutputStream(out);
		synchronized (this) {
			send(0x00, 'I', 'O', 'I', 'O');
			send("SPRK0020BOOT0001APPL0001".getBytes());
			this.out.flush();
		}
		Thread sampler = new Thread(this::sample);
		sampler.setDaemon(true);
		sampler.start();
		try {
			boolean more;
			do {
				int cmd = in.read();
				synchronized (this) {
					more = command(cmd);
					this.out.flush();
				}
			} while (more);
		} finally {
			sampler.interrupt();
		}
	}

	// Handles one command from IOIOLib, its answers written whole; false when the connection ends.
	private boolean command(int cmd) throws IOException {
		int a, b, n;
		switch (cmd) {
		case 0x00: // hard reset: the board restarts
			read(4);
			return false;
		case 0x01: // soft reset: every pin back to an input
			outputs.clear();
			openDrain.clear();
			pwm.clear();
			analogPins.clear();
			incaps.clear();
			send(0x01);
			break;
		case 0x02:
			send(0x02, new String(read(8)).equals("IOIO0005") ? 1 : 0);
			break;
		case 0x03:
			a = read();
			if ((a & 1) != 0) {
				openDrain.add(a >> 2);
			} else {
				openDrain.remove(a >> 2);
			}
			setOutput(a >> 2, (a & 2) != 0);
			break;
		case 0x04:
			a = read();
			setOutput(a >> 2, (a & 1) != 0);
			break;
		case 0x05:
			a = read();
			pulls[a >> 2] = a & 3;
			outputs.remove(a >> 2);
			break;
		case 0x06: // change notify, then the pin's level
			a = read();
			send(0x06, a);
			if ((a & 1) != 0) {
				send(0x04, (a & ~3) | (level(a >> 2) ? 1 : 0));
			}
			break;
		case 0x08:
			a = read();
			pwmPins[read() & 0x0F] = a;
			break;
		case 0x09:
			a = read();
			b = read2();
			n = a >> 2;
			pwmPulses[n] = b == 0 && (a & 3) == 0 ? 0 : (b + 1 + (a & 3) / 4f) * pwmScales[n] / 16;
			showPwm(n);
			break;
		case 0x0A:
			a = read();
			b = read2();
			n = (a >> 1) & 0x0F;
			pwmScales[n] = PWM_SCALE[((a >> 6) & 2) | (a & 1)];
			if (b == 0) {
				pwm.remove(pwmPins[n]);
			} else {
				pwmPeriods[n] = (b + 1f) * pwmScales[n] / 16;
				pwmPulses[n] = 0;
				showPwm(n);
			}
			break;
		case 0x0B:
			read();
			break;
		case 0x0C: // analog sampling on or off: report the new frame format
			a = read();
			analogPins.remove(Integer.valueOf(a & 0x3F));
			if ((a & 0x80) != 0) {
				analogPins.add(a & 0x3F);
			}
			send(0x0C, analogPins.size());
			for (int pin : analogPins) {
				send(pin);
			}
			break;
		case 0x0D:
			a = read();
			open(0x0D, 0x0F, a >> 6, read2() != 0);
			break;
		case 0x0E: // UART data, looped back from TX to RX
			a = read();
			send(0x0E, a);
			send(read((a & 0x3F) + 1));
			grant(0x0F, a >> 6, (a & 0x3F) + 1);
			break;
		case 0x0F:
		case 0x12:
			read(2);
			break;
		case 0x10:
			a = read();
			read();
			open(0x10, 0x12, a >> 5, (a & 0x1F) != 0);
			break;
		case 0x11: // SPI transfer: the bytes clocked out on MOSI come back on MISO
			a = read();
			b = read();
			int total = (b & 0x3F) + 1;
			int size = (b & 0x80) != 0 ? read() : total;
			int reply = (b & 0x40) != 0 ? read() : total;
			byte[] clocked = new byte[total];
			Arrays.fill(clocked, (byte) 0xFF);
			System.arraycopy(read(size), 0, clocked, 0, size);
			if (reply > 0) {
				send(0x11, (a & 0xC0) | (reply - 1), a & 0x3F);
				send(Arrays.copyOfRange(clocked, total - reply, total));
			}
			grant(0x12, a >> 6, size + 4);
			break;
		case 0x13:
			a = read();
			open(0x13, 0x15, a & 3, (a & 0x60) != 0);
			break;
		case 0x14: // TWI write-read: a device answers with the bytes last written to it
			a = read();
			int address = ((a >> 6) << 8) | read();
			size = read();
			reply = read();
			byte[] data = read(size);
			if (!twiDevices.contains(address)) {
				send(0x14, a & 3, 0xFF);
			} else {
				if (size > 0) {
					twiWritten.put(address, data);
				}
				send(0x14, a & 3, reply);
				send(Arrays.copyOf(twiWritten.getOrDefault(address, new byte[0]), reply));
			}
			grant(0x15, a & 3, size + 4);
			break;
		case 0x1B:
			n = read();
			a = read();
			if ((a & 0x38) == 0) {
				incaps.remove(n);
			} else {
				incaps.put(n, a);
			}
			send(0x1B, (a & 0x38) == 0 ? n : 0x80 | n);
			break;
		case 0x1C:
			a = read();
			incapPins[read() & 0x0F] = a;
			break;
		case 0x1D: // soft close: answered, then the connection ends
			send(0x1D);
			return false;
		case 0x23:
			send(0x23);
			break;
		case -1:
			return false;
		default:
			throw new IOException("Unknown command: 0x" + Integer.toHexString(cmd));
		}
		return true;
	}

	// Every millisecond: a frame of the sampled analog pins, a report of each input capture.
	private void sample() {
		try {
			while (true) {
				Thread.sleep(1);
				synchronized (this) {
					if (!analogPins.isEmpty()) {
						send(0x0B);
					}
					int[] samples = analogPins.stream().mapToInt(this::sample).toArray();
					for (int i = 0; i < samples.length; i++) {
						if (i % 4 == 0) { // the low two bits of the next four samples
							int header = 0;
							for (int j = i; j < Math.min(i + 4, samples.length); j++) {
								header |= (samples[j] & 3) << (2 * (j - i));
							}
							send(header);
						}
						send(samples[i] >> 2);
					}
					for (Map.Entry<Integer, Integer> incap : incaps.entrySet()) {
						int config = incap.getValue(), size = (config & 0x80) != 0 ? 4 : 2;
						long ticks = Math.round(inputs.getOrDefault(incapPins[incap.getKey()], 0.0)
								* CLOCK_HZ[config & 7] / 1e6 * INCAP_SCALE[(config >> 3) & 7]);
						if (ticks > 0) {
							send(0x1C, ((size & 3) << 6) | incap.getKey());
							for (int i = 0; i < size; i++) {
								send((int) (ticks >> (8 * i)) & 0xFF);
							}
						}
					}
					out.flush();
				}
			}
		} catch (InterruptedException | IOException e) {
			// the connection has ended
		}
	}

	private int sample(int pin) {
		return (int) Math.max(0, Math.min(1023, Math.round(inputs.getOrDefault(pin, 0.0) / 3.3 * 1023)));
	}

	private boolean level(int pin) {
		return inputs.containsKey(pin) ? inputs.get(pin) != 0 : pulls[pin] == 1;
	}

	private void setOutput(int pin, boolean level) {
		if (!Boolean.valueOf(level).equals(outputs.put(pin, level))) {
			System.out.println("pin " + pin + " = " + level);
		}
	}

	private void showPwm(int n) {
		pwm.put(pwmPins[n], "period " + pwmPeriods[n] + "us, pulse " + pwmPulses[n] + "us");
		System.out.println("pwm pin " + pwmPins[n] + ": " + pwm.get(pwmPins[n]));
	}

	// A module's open or close status; once open, its whole transmit buffer is granted.
	private void open(int status, int txStatus, int num, boolean open) throws IOException {
		send(status, open ? 0x80 | num : num);
		if (open) {
			grant(txStatus, num, BUFFER);
		}
	}

	private void grant(int txStatus, int num, int bytes) throws IOException {
		send(txStatus, ((bytes << 2) | num) & 0xFF, bytes >> 6);
	}

	private void send(int... bytes) throws IOException {
		for (int b : bytes) {
			out.write(b);
		}
	}

	private void send(byte[] bytes) throws IOException {
		out.write(bytes);
	}

	private int read() throws IOException {
		int b = in.read();
		if (b < 0) {
			throw new IOException("Connection ended");
		}
		return b;
	}

	private int read2() throws IOException {
		return read() | read() << 8;
	}

	private byte[] read(int size) throws IOException {
		byte[] data = new byte[size];
		for (int i = 0; i < size; i++) {
			data[i] = (byte) read();
		}
		return data;
	}
}
