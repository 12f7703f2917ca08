import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Stand-in for the sound device, which this machine lacks: a Java Sound mixer whose clips and
 * lines accept any format and keep what the phone's players do with them, in events: "open
 * <sample rate>", "loop <count>", "start", "stop", each also printed to standard error. The tests
 * play through it, and so does the README's start on a machine without a sound device.
 */
public class AudioDevice extends MixerProvider {

	static final Vector events = new Vector();

	private static final Mixer.Info INFO = new Mixer.Info("stand-in", "tests", "audio device stand-in", "1") {
	};

	public Mixer.Info[] getMixerInfo() {
		return new Mixer.Info[] { INFO };
	}

	public Mixer getMixer(Mixer.Info info) {
		return (Mixer) device(Mixer.class);
	}

	private static Object device(final Class type) {
		return Proxy.newProxyInstance(AudioDevice.class.getClassLoader(), new Class[] { type }, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) {
				String name = method.getName();
				if (name.equals("getMixerInfo"))
					return INFO;
				if (name.equals("isLineSupported"))
					return ((Line.Info) args[0]).getLineClass() == Clip.class
							|| ((Line.Info) args[0]).getLineClass() == SourceDataLine.class;
				if (name.equals("getLine"))
					return device(((Line.Info) args[0]).getLineClass());
				if (name.equals("write")) {
					try {
						Thread.sleep(10); // a device takes sound at its own pace
					} catch (InterruptedException e) {
					}
					return args[2];
				}
				if (name.equals("getSourceLineInfo") || name.equals("getTargetLineInfo"))
					return new Line.Info[0];
				String event = null;
				if (name.equals("open") && args != null && args[0] instanceof AudioInputStream)
					event = "open " + (int) ((AudioInputStream) args[0]).getFormat().getSampleRate();
				else if (name.equals("loop"))
					event = "loop " + args[0];
				else if (name.equals("start") || name.equals("stop"))
					event = name;
				if (event != null) {
					events.addElement(event);
					System.err.println("audio device: " + event);
				}
				Class result = method.getReturnType();
				if (result == boolean.class)
					return Boolean.FALSE;
				if (result == int.class || result == long.class || result == float.class)
					return result == int.class ? (Object) 0 : result == long.class ? (Object) 0L : (Object) 0f;
				return result.isArray() ? java.lang.reflect.Array.newInstance(result.getComponentType(), 0) : null;
			}
		});
	}
}
