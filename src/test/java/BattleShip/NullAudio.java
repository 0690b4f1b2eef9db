/*
 * As a MixerProvider it offers one mixer, a proxy whose calls go to a Device with no line; that
 * mixer's getLine builds a new proxy SourceDataLine with its own Device, so each line keeps its
 * own format, buffer size and open flag. Device answers calls by method name, falls back to false,
 * zero or null by return type, and makes write take the playing time of its bytes.
 */
package BattleShip;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

// Stand-in for a sound card, for the tests only: this machine has no audio device, so Java Sound
// gets a mixer whose output line takes the samples at the pace of playback and drops them. With
// it MicroEmulator's MIDI player can open its synthesizer and play the game's tune.
public class NullAudio extends MixerProvider {
	/**
	 * The empty body is needed because Mixer.Info's constructor is protected.
	 */
	static final Mixer.Info INFO = new Mixer.Info("Null audio", "tests", "an output that drops its samples", "1") {
	};
	static final Mixer MIXER = (Mixer) Proxy.newProxyInstance(NullAudio.class.getClassLoader(), new Class[] {Mixer.class}, new Device(null));

	public Mixer.Info[] getMixerInfo() {
		return new Mixer.Info[] {INFO};
	}

	public Mixer getMixer(Mixer.Info info) {
		return MIXER;
	}

	// The mixer (line == null) and its output lines.
	static final class Device implements InvocationHandler {
		final DataLine.Info line;
		/**
		 * 44100 Hz, 16-bit, stereo, signed, little-endian: 4 bytes a frame, until open passes
		 * another format.
		 */
		AudioFormat format = new AudioFormat(44100, 16, 2, true, false);
		/**
		 * Given by both getBufferSize and available, so a writer always finds the whole buffer
		 * free.
		 */
		int bufferSize = 44100;
		boolean open;

		Device(DataLine.Info line) {
			this.line = line;
		}

		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			String name = method.getName();
			// Built from the current format at each call, so it follows a format set by open.
			DataLine.Info output = new DataLine.Info(SourceDataLine.class, format);
			if (name.equals("getMixerInfo"))
				return INFO;
			if (name.equals("getSourceLineInfo"))
				return new Line.Info[] {output};
			if (name.equals("getTargetLineInfo") | name.equals("getSourceLines") | name.equals("getTargetLines"))
				return name.endsWith("Info") ? new Line.Info[0] : new Line[0];
			if (name.equals("isLineSupported"))
				return Boolean.valueOf(((Line.Info) args[0]).getLineClass() == SourceDataLine.class);
			// A fresh Device per line keeps a line's open and close apart from the mixer's flag.
			if (name.equals("getLine"))
				return Proxy.newProxyInstance(NullAudio.class.getClassLoader(), new Class[] {SourceDataLine.class}, new Device(output));
			if (name.equals("getMaxLines"))
				return Integer.valueOf(-1);
			if (name.equals("getLineInfo"))
				return line != null ? line : new Line.Info(Mixer.class);
			if (name.equals("open")) {
				if (args != null && args.length > 0)
					format = (AudioFormat) args[0];
				if (args != null && args.length > 1)
					bufferSize = ((Integer) args[1]).intValue();
				open = true;
				return null;
			}
			if (name.equals("close") | name.equals("stop")) {
				// Stop leaves the flag as it is; only close clears it.
				open &= !name.equals("close");
				return null;
			}
			if (name.equals("isOpen") | name.equals("isRunning") | name.equals("isActive"))
				return Boolean.valueOf(open);
			if (name.equals("write")) {
				int length = ((Integer) args[2]).intValue();
				// With the default format 17640 bytes sleep 1000*17640/(4*44100) = 100 ms, then
				// all of them count as written.
				Thread.sleep((long) (1000 * length / (format.getFrameSize() * format.getFrameRate())));
				return Integer.valueOf(length);
			}
			if (name.equals("getFormat"))
				return format;
			if (name.equals("getBufferSize") | name.equals("available"))
				return Integer.valueOf(bufferSize);
			if (name.equals("getControls"))
				return new Control[0];
			if (name.equals("getControl"))
				throw new IllegalArgumentException("no controls");
			// Identity equality and hash keep each proxy distinct in collections.
			if (name.equals("equals"))
				return Boolean.valueOf(proxy == args[0]);
			if (name.equals("hashCode"))
				return Integer.valueOf(System.identityHashCode(proxy));
			if (name.equals("toString"))
				return "Null audio";
			// Any other method gets false, zero or null by its return type.
			Class type = method.getReturnType();
			if (type == boolean.class)
				return Boolean.FALSE;
			if (type == int.class)
				return Integer.valueOf(0);
			if (type == long.class)
				return Long.valueOf(0);
			if (type == float.class)
				return Float.valueOf(0);
			return null;
		}
	}
}
