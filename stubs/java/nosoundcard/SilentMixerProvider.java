/* STAND-IN FOR A SOUND CARD
   No machine that builds HELIX here has one. This Java Sound mixer provider hands Minim a
   SourceDataLine that discards the samples, but whose write() blocks until the written frames
   are due at the format's frame rate: the music, and music.position() that the game keeps time
   by, advance in real time. Only the members that Java Sound and Minim call are answered.
   Added to the build by the Maven profile "stubs"; without it the machine's own sound card plays. */
package nosoundcard;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.BooleanControl;
import javax.sound.sampled.Control;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

public class SilentMixerProvider extends MixerProvider {

  static final Mixer.Info INFO = new Mixer.Info("Silent mixer", "HELIX", "stand-in for a sound card", "1.0") {};

  public Mixer.Info[] getMixerInfo() {
    return new Mixer.Info[] { INFO };
  }

  public Mixer getMixer(Mixer.Info info) {
    if(info != null && info != INFO) {
      throw new IllegalArgumentException("no such mixer: " + info);
    }
    return (Mixer) Proxy.newProxyInstance(Mixer.class.getClassLoader(), new Class<?>[] { Mixer.class }, (proxy, method, args) -> {
      switch(method.getName()) {
        case "getMixerInfo":
          return INFO;
        case "isLineSupported":
          return ((Line.Info) args[0]).getLineClass() == SourceDataLine.class;
        case "getMaxLines":
          return AudioSystem.NOT_SPECIFIED;
        case "getLine":
          return new SilentLine().line;
        default:
          return objectMethod(proxy, method, args);
      }
    });
  }

  static Object objectMethod(Object proxy, Method method, Object[] args) {
    switch(method.getName()) {
      case "hashCode":
        return System.identityHashCode(proxy);
      case "equals":
        return proxy == args[0];
      case "toString":
        return INFO.getName();
      default:
        throw new UnsupportedOperationException(method.getName());
    }
  }

  static class SilentLine implements InvocationHandler {

    final SourceDataLine line = (SourceDataLine) Proxy.newProxyInstance(SourceDataLine.class.getClassLoader(), new Class<?>[] { SourceDataLine.class }, this);
    final BooleanControl mute = new BooleanControl(BooleanControl.Type.MUTE, false) {};

    AudioFormat format;
    int bufferSize;
    boolean open;
    long frames;
    long startNanos;

    public Object invoke(Object proxy, Method method, Object[] args) throws InterruptedException {
      switch(method.getName()) {
        case "open":
          format = (AudioFormat) args[0];
          bufferSize = (Integer) args[1];
          open = true;
          return null;
        case "isOpen":
          return open;
        case "close":
          open = false;
          return null;
        case "start":
          startNanos = System.nanoTime() - nanos(frames);
          return null;
        case "stop":
        // drain and flush do nothing here, unlike a real SourceDataLine, where drain blocks until
        // the buffered data has played and flush discards it.
        case "drain":
        case "flush":
          return null;
        case "write":
          return write((Integer) args[2]);
        case "getFormat":
          return format;
        case "getBufferSize":
        // available always gives the whole buffer here, while a real line gives only the bytes
        // that can be written without blocking.
        case "available":
          return bufferSize;
        case "getControls":
          return new Control[] { mute };
        case "getLongFramePosition":
          return frames;
        case "getFramePosition":
          return (int) frames;
        case "getMicrosecondPosition":
          return nanos(frames) / 1000;
        default:
          return objectMethod(proxy, method, args);
      }
    }

    int write(int length) throws InterruptedException {
      frames += length / format.getFrameSize();
      long wait = startNanos + nanos(frames) - System.nanoTime();
      if(wait > 0) {
        Thread.sleep(wait / 1000000, (int) (wait % 1000000));
      }
      return length;
    }

    long nanos(long frames) {
      return (long) (frames * 1e9 / format.getFrameRate());
    }
  }
}
