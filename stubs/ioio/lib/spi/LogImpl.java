// Stand-in for IOIOLib's PC logger (not served): IOIOLib's Log loads this class by name.
package ioio.lib.spi;

public class LogImpl implements Log.ILogger {
	private static final String LEVELS = "??VDIWEA";

	@Override
	public void write(int level, String tag, String message) {
		System.err.println(LEVELS.charAt(level) + "/" + tag + ": " + message);
	}
}
