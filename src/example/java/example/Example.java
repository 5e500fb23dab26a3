package example;

import anywheresoftware.b4a.agraham.ioio.B4AIOIOBT;

// Does the B4A host's part: connects to the board, prints its ids, blinks the LED pin once.
public class Example {
	public static void main(String[] args) throws Exception {
		B4AIOIOBT ioio = new B4AIOIOBT();
		ioio.Initialize(false);
		ioio.WaitForConnect();
		System.out.println("hardware " + ioio.GetIOIOVersion(ioio.VER_HARDWARE));
		System.out.println("bootloader " + ioio.GetIOIOVersion(ioio.VER_BOOTLOADER));
		System.out.println("firmware " + ioio.GetIOIOVersion(ioio.VER_FIRMWARE));
		System.out.println("IOIOLib " + ioio.GetIOIOVersion(ioio.VER_IOIOLIB));
		B4AIOIOBT.B4ADigitalOutputWrapperBT led = new B4AIOIOBT.B4ADigitalOutputWrapperBT();
		led.setObject(ioio.OpenDigitalOutput(0, led.OP_NORMAL, false));
		led.Write(true);
		Thread.sleep(500);
		led.Write(false);
		ioio.Disconnect();
		ioio.WaitForDisconnect();
	}
}
