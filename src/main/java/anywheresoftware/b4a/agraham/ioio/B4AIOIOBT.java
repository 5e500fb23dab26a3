/*
 * Connects B4A programs to an IOIO board through one object that owns a single IOIO instance, plus
 * static nested wrappers for the pin and bus objects that instance opens. Initialize registers a
 * connection bootstrap and creates the instance, either from a Bluetooth connection factory or
 * from the library default. The connection, reset, version and Open methods all act on that one
 * instance. The Open methods turn pin numbers and mode constants into IOIO specs and return
 * library objects. The nested classes hold these through AbsObjectWrapper, and the SPI and TWI
 * wrappers keep the last asynchronous result so a status call can poll it later.
 */
package anywheresoftware.b4a.agraham.ioio;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.BA;

import ioio.lib.api.AnalogInput;
import ioio.lib.api.DigitalInput;
import ioio.lib.api.DigitalOutput;
import ioio.lib.api.IOIO;
import ioio.lib.api.IOIOFactory;
import ioio.lib.api.PulseInput;
import ioio.lib.api.PwmOutput;
import ioio.lib.api.SpiMaster;
import ioio.lib.api.TwiMaster;
import ioio.lib.api.Uart;
import ioio.lib.api.exception.ConnectionLostException;
import ioio.lib.api.exception.IncompatibilityException;
import ioio.lib.spi.IOIOConnectionFactory;
import ioio.lib.util.IOIOConnectionRegistry;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;

/**
 * The VER_ fields are the values GetIOIOVersion accepts, passed in from B4A code to choose which
 * version string comes back.
 */
@BA.ShortName("IOIOBT")
@BA.Version (1.61f)
@BA.Author("Example Author, mod by Sample Modder")
public class B4AIOIOBT {
	// The value matches the BA.Version annotation above, and getVersion reports this field rather
	// than the annotation.
	private static final double version = 1.61;
    // Set only by Initialize. Every outer method except getVersion and LIBRARY_DOC dereferences
    // it, so Initialize has to run first or those calls throw NullPointerException.
    private IOIO ioio;
    public final IOIO.VersionType VER_HARDWARE = IOIO.VersionType.HARDWARE_VER;
    public final IOIO.VersionType VER_BOOTLOADER = IOIO.VersionType.BOOTLOADER_VER;
    public final IOIO.VersionType VER_FIRMWARE = IOIO.VersionType.APP_FIRMWARE_VER;
    public final IOIO.VersionType VER_IOIOLIB = IOIO.VersionType.IOIOLIB_VER;

    public void LIBRARY_DOC() {


    }

    public double getVersion() {
        return version;
    }

    // Registers one bootstrap class by name, then creates the IOIO instance; the Bluetooth flag
    // chooses both the bootstrap and how the instance is created.
    public void Initialize(boolean Bluetooth) throws Exception {

        if (Bluetooth) {
            // Registering the bootstrap adds its connection factories to the list that
            // getConnectionFactories returns on the next line.
            IOIOConnectionRegistry.addBootstraps(new String[] {"ioio.lib.android.bluetooth.BluetoothIOIOConnectionBootstrap"});

            // Walks every registered factory and keeps those whose type string contains bluetooth.
            // Each match creates a new instance that overwrites the last one, so with two matching
            // factories the later one in the list is used.
            for (IOIOConnectionFactory factory : IOIOConnectionRegistry.getConnectionFactories()) {
            	if (factory.getType().contains("bluetooth")){
            		 ioio = IOIOFactory.create(factory.createConnection());
            	}
            }

        } else {
            // With Bluetooth false, IOIOLib's TCP connection (port 4545) is registered and taken
            // as the library default rather than through the registry filter above.
            IOIOConnectionRegistry.addBootstraps(new String[] {"ioio.lib.impl.SocketIOIOConnectionBootstrap"});
            ioio = IOIOFactory.create();
        }


    }

    // Blocks until the board answers; IncompatibilityException means the board firmware does not
    // match the library.
    public void WaitForConnect() throws ConnectionLostException, IncompatibilityException {
        ioio.waitForConnect();
    }

    // Starts closing the connection and returns; WaitForDisconnect is the call that blocks until
    // the connection is fully down.
    public void Disconnect() {
        ioio.disconnect();
    }

    public void WaitForDisconnect() throws InterruptedException {
        ioio.waitForDisconnect();
    }

    // Returns the board to its initial pin state while keeping the connection open.
    public void SoftReset() throws ConnectionLostException {
        ioio.softReset();
    }

    // Resets the board as at power-up, which drops the connection.
    public void HardReset() throws ConnectionLostException {
        ioio.hardReset();
    }

    // Pass one of the VER_ fields; for example VER_FIRMWARE asks for the application firmware
    // version reported by the connected board.
    public String GetIOIOVersion(IOIO.VersionType which) throws ConnectionLostException {

        return ioio.getImplVersion(which);

    }

    // helper functions

    public IOIO.State getState() {
        // Reports the instance's connection state, which callers can check before opening pins.
        return ioio.getState();
    }

    // Commands issued between beginBatch and endBatch are held and sent together, so each
    // beginBatch needs a matching endBatch.
    public void beginBatch() throws ConnectionLostException {
        ioio.beginBatch();
    }
    public void endBatch() throws ConnectionLostException {
        ioio.endBatch();
    }

    // pin open functions

    public AnalogInput OpenAnalogInput(int pin) throws ConnectionLostException {
        return ioio.openAnalogInput(pin);
    }

    // The mode is one of the IP_ constants that the DigitalInput wrapper exposes.
    public DigitalInput OpenDigitalInput(int pin, DigitalInput.Spec.Mode mode) throws ConnectionLostException {
        return ioio.openDigitalInput(pin, mode);
    }

    // startValue is the level the pin takes as soon as it opens, before any Write.
    public DigitalOutput OpenDigitalOutput(int pin, DigitalOutput.Spec.Mode mode, boolean startValue) throws ConnectionLostException {
        return ioio.openDigitalOutput(pin, mode, startValue);
    }

    public PulseInput OpenPulseInput(int pin, DigitalInput.Spec.Mode ipmode, PulseInput.ClockRate rate, PulseInput.PulseMode pulsemode, boolean doublePrecision) throws ConnectionLostException {
        return ioio.openPulseInput(new DigitalInput.Spec(pin, ipmode), rate, pulsemode, doublePrecision);
    }

    public PwmOutput OpenPwmOutput(int pin, DigitalOutput.Spec.Mode mode, int freqHz) throws ConnectionLostException {
        // freqHz fixes the PWM period; the duty cycle or pulse width is set afterwards through the
        // PwmOutput wrapper.
        return ioio.openPwmOutput(new DigitalOutput.Spec(pin, mode), freqHz);
    }

    public Uart OpenUart(int rx, DigitalInput.Spec.Mode rxmode, int tx, DigitalOutput.Spec.Mode txmode, int baud, Uart.Parity parity, Uart.StopBits stopbits) throws ConnectionLostException {
        // A pin number below 1 becomes a null spec, so that direction is left unused. For example,
        // rx = NO_PIN (-1) with tx = 5 gives a transmit-only UART, and pin 0 is treated the same
        // as -1.
        return ioio.openUart( rx < 1 ? null : new DigitalInput.Spec(rx, rxmode), tx >= 1 ? new DigitalOutput.Spec(tx, txmode) : null, baud, parity, stopbits);
    }

    public TwiMaster OpenTwiMaster(int twiNum, TwiMaster.Rate rate, boolean smbus) throws ConnectionLostException {
        // twiNum picks which of the board's TWI modules to use; smbus selects SMBus voltage levels
        // for it.
        return ioio.openTwiMaster(twiNum, rate, smbus);
    }

    public SpiMaster OpenSpiMaster(int misopin, DigitalInput.Spec.Mode misomode, int mosipin, DigitalOutput.Spec.Mode mosimode, int clkpin, DigitalOutput.Spec.Mode clkmode, int[] slaveselectpins, Object[] slaveselectmodes, SpiMaster.Rate rate, boolean invertClk, boolean sampleOnTrailing ) throws ConnectionLostException {
        DigitalInput.Spec miso = new DigitalInput.Spec(misopin, misomode);
        DigitalOutput.Spec mosi = new DigitalOutput.Spec(mosipin, mosimode);
        DigitalOutput.Spec clk = new DigitalOutput.Spec(clkpin, clkmode);
        // One output spec is built per slave-select pin, pairing slaveselectpins[i] with
        // slaveselectmodes[i]. The modes array must be at least as long and hold
        // DigitalOutput.Spec.Mode values, or the cast throws. For example, pins {10, 11} with two
        // OP_NORMAL modes give two specs, and the slave index in WriteRead refers to positions in
        // this array.
        DigitalOutput.Spec[] slaveselectspecs = new DigitalOutput.Spec[slaveselectpins.length];
        for (int i=0; i<slaveselectspecs.length; i++) {
            slaveselectspecs[i] = new DigitalOutput.Spec(slaveselectpins[i], (DigitalOutput.Spec.Mode)slaveselectmodes[i]);
        }
        // invertClk and sampleOnTrailing set the clock polarity and the sampling edge, shared by
        // all slaves.
        SpiMaster.Config config = new SpiMaster.Config(rate, invertClk, sampleOnTrailing);

        return ioio.openSpiMaster(miso, mosi, clk, slaveselectspecs, config);
    }

    // Each method forwards to the AnalogInput from getObject, so the wrapper must hold an object
    // returned by OpenAnalogInput before use.
    @BA.ShortName("AnalogInput")
    public static class B4AAnalogueInputWrapperBT extends AbsObjectWrapper<AnalogInput> {
    	
    	public void Close(){
    		getObject().close();
    	}
    	/**
    	 * getVoltage returns volts, while Read returns the same sample scaled 0 to 1 against
    	 * getReference. For example, with a 3.3 V reference, a Read of 0.5 corresponds to about
    	 * 1.65 V.
    	 */
    	public float getVoltage() throws InterruptedException, ConnectionLostException{
    		return getObject().getVoltage();
    	}
    	public float getReference(){
    		return getObject().getReference();
    	}
    	public float Read() throws InterruptedException, ConnectionLostException{
    		return getObject().read();
    	}
    	/**
    	 * Creates a sample queue of the given capacity; readBuffered, getVoltageBuffered,
    	 * available and getOverflowCount work from that queue, so call this first.
    	 */
    	public void setBuffer(int capacity) throws ConnectionLostException{
    		getObject().setBuffer(capacity);
    	}
    	/**
    	 * Counts samples dropped because the queue was full. A rising count means buffered reads
    	 * are not keeping up with getSampleRate.
    	 */
    	public int getOverflowCount() throws ConnectionLostException {
            return getObject().getOverflowCount();
        }

        public int available() throws ConnectionLostException {
            return getObject().available();
        }

        public float readBuffered() throws InterruptedException, ConnectionLostException {
            return getObject().readBuffered();
        }

        public float getVoltageBuffered() throws InterruptedException, ConnectionLostException {
            return getObject().getVoltageBuffered();
        }

        public float getSampleRate() throws ConnectionLostException {
            return getObject().getSampleRate();
        }    	
    }
    
    // The IP_ fields let B4A code pass input modes to the outer class's Open methods.
    @BA.ShortName("DigitalInput")
    public static class B4ADigitalInputWrapperBT extends AbsObjectWrapper<DigitalInput> {
    	public final DigitalInput.Spec.Mode IP_FLOATING = DigitalInput.Spec.Mode.FLOATING;
    	public final DigitalInput.Spec.Mode IP_PULL_DOWN = DigitalInput.Spec.Mode.PULL_DOWN;
    	public final DigitalInput.Spec.Mode IP_PULL_UP = DigitalInput.Spec.Mode.PULL_UP;
    	
    	public void Close(){
    		getObject().close();
    	}
    	/**
    	 * Returns the current pin level, with true meaning high.
    	 */
    	public boolean Read() throws InterruptedException, ConnectionLostException {
    		return getObject().read();
    	}
    }
    
    @BA.ShortName("DigitalOutput")
    public static class B4ADigitalOutputWrapperBT extends AbsObjectWrapper<DigitalOutput> {
    	public final DigitalOutput.Spec.Mode OP_NORMAL = DigitalOutput.Spec.Mode.NORMAL;
    	public final DigitalOutput.Spec.Mode OP_OPEN_DRAIN = DigitalOutput.Spec.Mode.OPEN_DRAIN;
    	
    	public void Close(){
    		getObject().close();
    	}
    	/**
    	 * The Boolean is unboxed when passed to write, so a null value throws
    	 * NullPointerException.
    	 */
    	public void Write(Boolean val) throws ConnectionLostException {
    		getObject().write(val);
    	}
    }
    
    // NO_PIN is -1, which OpenUart treats as no pin because it is below 1.
    @BA.ShortName("Uart")
    public static class B4APUartWrapperBT extends AbsObjectWrapper<Uart> {
    		public final int NO_PIN = -1;
    		public final DigitalOutput.Spec.Mode OP_NORMAL = DigitalOutput.Spec.Mode.NORMAL;
            public final DigitalOutput.Spec.Mode OP_OPEN_DRAIN = DigitalOutput.Spec.Mode.OPEN_DRAIN;
            public final DigitalInput.Spec.Mode IP_FLOATING = DigitalInput.Spec.Mode.FLOATING;
            public final DigitalInput.Spec.Mode IP_PULL_DOWN = DigitalInput.Spec.Mode.PULL_DOWN;
            public final DigitalInput.Spec.Mode IP_PULL_UP = DigitalInput.Spec.Mode.PULL_UP;
            public final Uart.Parity PARITY_EVEN = Uart.Parity.EVEN;
            public final Uart.Parity PARITY_ODD = Uart.Parity.ODD;
            public final Uart.Parity PARITY_NONE = Uart.Parity.NONE;
            public final Uart.StopBits STOPBIT_ONE = Uart.StopBits.ONE;
            public final Uart.StopBits STOPBITS_TWO = Uart.StopBits.TWO;
            
    		public void Close(){
        		getObject().close();
        	}
            /**
             * Bytes travel through these streams rather than through wrapper methods; reading from
             * the input stream blocks until data arrives.
             */
            public InputStream getInputStream() {
                return getObject().getInputStream();
            }

            public OutputStream getOutputStream() {
                return getObject().getOutputStream();
            }
    }
    
    // The constants supply the ClockRate and PulseMode values that OpenPulseInput takes.
    @BA.ShortName("PulseInput")
    public static class B4APulseInputWrapperBT extends AbsObjectWrapper<PulseInput> {
    	public final DigitalInput.Spec.Mode IP_FLOATING = DigitalInput.Spec.Mode.FLOATING;
    	public final DigitalInput.Spec.Mode IP_PULL_DOWN = DigitalInput.Spec.Mode.PULL_DOWN;
    	public final DigitalInput.Spec.Mode IP_PULL_UP = DigitalInput.Spec.Mode.PULL_UP;
    	public final PulseInput.ClockRate RATE_16MHZ = PulseInput.ClockRate.RATE_16MHz;
    	public final PulseInput.ClockRate RATE_2MHZ = PulseInput.ClockRate.RATE_2MHz;
    	public final PulseInput.ClockRate RATE_625KHZ = PulseInput.ClockRate.RATE_62KHz;
    	public final PulseInput.ClockRate RATE_250KHZ = PulseInput.ClockRate.RATE_250KHz;
    	public final PulseInput.PulseMode POSITIVE = PulseInput.PulseMode.POSITIVE;
    	public final PulseInput.PulseMode NEGATIVE = PulseInput.PulseMode.NEGATIVE;
    	public final PulseInput.PulseMode FREQ = PulseInput.PulseMode.FREQ;
    	public final PulseInput.PulseMode FREQ_SCALE_4 = PulseInput.PulseMode.FREQ_SCALE_4;
    	public final PulseInput.PulseMode FREQ_SCALE_16 = PulseInput.PulseMode.FREQ_SCALE_16;

		public void Close(){
    		getObject().close();
    	}	
        /**
         * getDuration returns the last measured pulse length in seconds and is for the POSITIVE
         * and NEGATIVE modes. getFrequency is for the FREQ modes, and WaitPulseGetDuration blocks
         * until a new pulse arrives.
         */
        public float getDuration() throws ConnectionLostException, InterruptedException {
            return getObject().getDuration();
        }
        public float getFrequency() throws ConnectionLostException, InterruptedException {
        	return getObject().getFrequency();
        }
        public float WaitPulseGetDuration() throws ConnectionLostException, InterruptedException {
        	return getObject().waitPulseGetDuration();
        }
    }
    
    @BA.ShortName("PwmOutput")
    public static class B4APwmOutputWrapperBT extends AbsObjectWrapper<PwmOutput> {
    	public final DigitalOutput.Spec.Mode OP_NORMAL = DigitalOutput.Spec.Mode.NORMAL;
    	public final DigitalOutput.Spec.Mode OP_OPEN_DRAIN = DigitalOutput.Spec.Mode.OPEN_DRAIN;

		public void Close(){
    		getObject().close();
    	}
    	/**
    	 * dutyCycle is a fraction from 0 to 1. For example, 0.25 at 1000 Hz keeps the pin high for
    	 * 250 microseconds of each 1000-microsecond period.
    	 */
    	public void setDutyCycle(float dutyCycle) throws ConnectionLostException {
    		getObject().setDutyCycle(dutyCycle);
    	}
        /**
         * Sets the high time directly in microseconds instead of as a fraction of the period.
         */
        public void setPulseWidth(int pulseWidthUs) throws ConnectionLostException {
        	getObject().setPulseWidth(pulseWidthUs);
        }
    }
    
    @BA.ShortName("SpiMaster")
    public static class B4ASpiMasterBT extends AbsObjectWrapper<SpiMaster> {
    	/**
    	 * Holds only the most recent WriteReadAsync result. getStatus reads it, so it must follow
    	 * at least one WriteReadAsync call or this field is null.
    	 */
    	private SpiMaster.Result result;
    	public SpiMaster.Rate RATE_125K = SpiMaster.Rate.RATE_125K;
    	public SpiMaster.Rate RATE_142K = SpiMaster.Rate.RATE_142K;
    	public SpiMaster.Rate RATE_166K = SpiMaster.Rate.RATE_166K;
    	public SpiMaster.Rate RATE_1_3M = SpiMaster.Rate.RATE_1_3M;
    	public SpiMaster.Rate RATE_1M = SpiMaster.Rate.RATE_1M;
    	public SpiMaster.Rate RATE_200K = SpiMaster.Rate.RATE_200K;
    	public SpiMaster.Rate RATE_250K = SpiMaster.Rate.RATE_250K;
    	public SpiMaster.Rate RATE_2_2M = SpiMaster.Rate.RATE_2_2M;
    	public SpiMaster.Rate RATE_2_6M = SpiMaster.Rate.RATE_2_6M;
    	public SpiMaster.Rate RATE_2M = SpiMaster.Rate.RATE_2M;
    	public SpiMaster.Rate RATE_31K = SpiMaster.Rate.RATE_31K;
    	public SpiMaster.Rate RATE_333K = SpiMaster.Rate.RATE_333K;
    	public SpiMaster.Rate RATE_35K = SpiMaster.Rate.RATE_35K;
    	public SpiMaster.Rate RATE_3_2M = SpiMaster.Rate.RATE_3_2M;
    	public SpiMaster.Rate RATE_41K = SpiMaster.Rate.RATE_41K;
    	public SpiMaster.Rate RATE_4M = SpiMaster.Rate.RATE_4M;
    	public SpiMaster.Rate RATE_500K = SpiMaster.Rate.RATE_500K;
    	public SpiMaster.Rate RATE_50K = SpiMaster.Rate.RATE_50K;
    	public SpiMaster.Rate RATE_571K = SpiMaster.Rate.RATE_571K;
    	public SpiMaster.Rate RATE_5_3M = SpiMaster.Rate.RATE_5_3M;
    	public SpiMaster.Rate RATE_62K = SpiMaster.Rate.RATE_62K;
    	public SpiMaster.Rate RATE_666K = SpiMaster.Rate.RATE_666K;
    	public SpiMaster.Rate RATE_800K = SpiMaster.Rate.RATE_800K;
    	public SpiMaster.Rate RATE_83K = SpiMaster.Rate.RATE_83K;
    	public SpiMaster.Rate RATE_8M = SpiMaster.Rate.RATE_8M;
        public final DigitalOutput.Spec.Mode OP_NORMAL = DigitalOutput.Spec.Mode.NORMAL;
        public final DigitalOutput.Spec.Mode OP_OPEN_DRAIN = DigitalOutput.Spec.Mode.OPEN_DRAIN;
        public final DigitalInput.Spec.Mode IP_FLOATING = DigitalInput.Spec.Mode.FLOATING;
        public final DigitalInput.Spec.Mode IP_PULL_DOWN = DigitalInput.Spec.Mode.PULL_DOWN;
        public final DigitalInput.Spec.Mode IP_PULL_UP = DigitalInput.Spec.Mode.PULL_UP;          
		
    	public void Close(){
    		getObject().close();
    	}
    	/**
    	 * Blocks until the transfer is done. totalSize is the number of bytes clocked in all; for
    	 * example, writing 2 bytes and then reading 3 gives totalSize 5.
    	 */
    	public void WriteRead(int slave, byte[] writeData, int writeSize, int totalSize, byte[] readData, int readSize) throws ConnectionLostException, InterruptedException {
            getObject().writeRead(slave, writeData, writeSize, totalSize, readData, readSize);
    	}
    	/**
    	 * Omits the slave index, so the first slave-select pin is used.
    	 */
    	public void WriteRead(byte [] writeData, int writeSize, int totalSize, byte[] readData, int readSize)throws ConnectionLostException, InterruptedException {
      	     getObject().writeRead(writeData, writeSize, totalSize, readData, readSize);  	
    	}
    	/**
    	 * Returns as soon as the transfer is queued; readData is filled only once it completes,
    	 * which getStatus reports.
    	 */
    	public void WriteReadAsync(int slave, byte[] writeData, int writeSize, int totalSize, byte[] readData, int readSize) throws ConnectionLostException {
    		result = getObject().writeReadAsync(slave, writeData, writeSize, totalSize, readData, readSize);
    	}
    	public boolean getStatus() throws SecurityException, NoSuchFieldException, IllegalArgumentException, IllegalAccessException{  		
    		// Reads the ready flag by reflection, because the wrapper has no other access to it;
    		// it is a private field of the result's own class, which setAccessible opens.
    		Field f = result.getClass().getDeclaredField("ready_");
    		f.setAccessible(true);
    		// True once the transfer has finished; only then does readData hold the received
    		// bytes.
    		return f.getBoolean(result);
    	}  
    }
    
    @BA.ShortName("TwiMaster")
    public static class B4ATwiMasterBT extends AbsObjectWrapper<TwiMaster> {
    	/**
    	 * Holds only the latest WriteReadAsync result, which getStatus inspects; it is null until
    	 * the first asynchronous call.
    	 */
    	private TwiMaster.Result result;
    	public TwiMaster.Rate RATE_100KHZ = TwiMaster.Rate.RATE_100KHz;
    	public TwiMaster.Rate RATE_1MHz = TwiMaster.Rate.RATE_1MHz;
    	public TwiMaster.Rate RATE_400KHZ = TwiMaster.Rate.RATE_400KHz;
    	
    	public void Close(){
    		getObject().close();
    	}
    	/**
    	 * Blocks until the transaction ends and returns whether it succeeded.
    	 */
    	public boolean WriteRead(int address, boolean tenBitAddr, byte[] writeData, int writeSize, byte[] readData, int readSize) throws ConnectionLostException, InterruptedException {
            return getObject().writeRead(address, tenBitAddr, writeData, writeSize, readData, readSize);
    	}
    	public void WriteReadAsync(int address, boolean tenBitAddr, byte[] writeData, int writeSize, byte[] readData, int readSize) throws ConnectionLostException {
    		result = getObject().writeReadAsync(address, tenBitAddr, writeData, writeSize, readData, readSize);
    	}
    	/**
    	 * Returns {ready, success}. For example, a transfer still running gives {false, false},
    	 * and one that finished but was not acknowledged gives {true, false}.
    	 */
    	public boolean[] getStatus() throws SecurityException, NoSuchFieldException, IllegalArgumentException, IllegalAccessException{
    		boolean[] res = new boolean[2];	
      		Field f = result.getClass().getDeclaredField("ready_");
    		f.setAccessible(true);
    		res[0] = f.getBoolean(result);
    		// success_ is read only once ready_ is true, because there is no outcome to report
    		// before then; until that point res[1] stays false.
    		if (res[0]){
    			f = result.getClass().getDeclaredField("success_");
    			f.setAccessible(true);
    			res[1] = f.getBoolean(result);
    		}
    		return res;
    	}
    }   
}
