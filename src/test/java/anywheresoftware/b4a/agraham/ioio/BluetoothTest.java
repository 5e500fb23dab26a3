/*
 * Connects the wrapper through IOIOLib's Bluetooth path, served by a shadow socket in place of a
 * radio link. An enabled shadow adapter gets one bonded device named like an IOIO. The board then
 * serves that device's socket pipes on a daemon thread before the wrapper connects. After the
 * handshake the test drives pin 0 high, checks it on the board, then disconnects and waits for
 * DEAD.
 */
package anywheresoftware.b4a.agraham.ioio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import board.IOIOBoard;
import ioio.lib.api.IOIO;

import java.io.IOException;
import java.util.Collections;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

// Initialize(true) with IOIOLib's real Bluetooth connection, under Robolectric; the board stand-in
// serves the shadow socket's pipes in place of the radio link.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BluetoothTest.ShadowIOIODevice.class)
public class BluetoothTest {
	// IOIOLib asks for an insecure socket, which Robolectric doesn't shadow: it gets the shared one.
	@Implements(BluetoothDevice.class)
	public static class ShadowIOIODevice extends ShadowBluetoothDevice {
		@Implementation
		protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
			return createRfcommSocketToServiceRecord(uuid);
		}
	}

	@Test
	public void connectOverBluetooth() throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		// IOIOLib's Bluetooth bootstrap tries bonded devices whose names begin with IOIO.
		shadowOf(device).setName("IOIO (00:11)");
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));
		// Fetched before Initialize so the board can be serving its pipes by the time the wrapper
		// connects.
		ShadowBluetoothSocket socket = shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID()));
		IOIOBoard board = new IOIOBoard();
		Thread thread = new Thread(() -> {
			try {
				// The sink carries what IOIOLib writes, so it is the board's input. The feeder
				// becomes IOIOLib's input, so it is the board's output.
				board.serve(socket.getOutputStreamSink(), socket.getInputStreamFeeder());
			} catch (IOException e) {
				e.printStackTrace();
			}
		});
		thread.setDaemon(true);
		thread.start();

		B4AIOIOBT ioio = new B4AIOIOBT();
		ioio.Initialize(true);
		ioio.WaitForConnect();
		assertEquals(IOIO.State.CONNECTED, ioio.getState());
		assertEquals("SPRK0020", ioio.GetIOIOVersion(ioio.VER_HARDWARE));
		B4AIOIOBT.B4ADigitalOutputWrapperBT led = new B4AIOIOBT.B4ADigitalOutputWrapperBT();
		led.setObject(ioio.OpenDigitalOutput(0, led.OP_NORMAL, false));
		led.Write(true);
		B4AIOIOBTTest.await(true, () -> board.outputs.get(0));
		ioio.Disconnect();
		socket.getInputStreamFeeder().close(); // the shadow socket's close leaves its pipes open
		// Closing the feeder gives the wrapper's reader end of stream, letting the connection
		// finish and this wait return.
		ioio.WaitForDisconnect();
		assertEquals(IOIO.State.DEAD, ioio.getState());
	}
}
