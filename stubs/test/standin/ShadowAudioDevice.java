package standin;

import com.taltabex.common.AudioDevice;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/**
 * Engine stand-in (not the real native engine) for AudioDevice: starting and stopping audio only
 * keeps a running flag and the stream it was opened with, recorded in EngineLog as
 * AudioStart(in,out,rate,frames,buffers,inputs,outputs) and AudioStop(). The latency it estimates
 * is the round trip of that stream's input and output buffers.
 */
@Implements(AudioDevice.class)
public class ShadowAudioDevice {
    public static boolean running;
    static int sampleRate, bufferedFrames, inputs;

    @Implementation
    protected static boolean NativeStart(String in, String out, int sampleRate, int framesPerBuffer, int numBuffers, int inputs, int outputs) {
        running = true;
        ShadowAudioDevice.sampleRate = sampleRate;
        bufferedFrames = framesPerBuffer * numBuffers;
        ShadowAudioDevice.inputs = inputs;
        EngineLog.Record("AudioStart", in, out, sampleRate, framesPerBuffer, numBuffers, inputs, outputs);
        return true;
    }

    @Implementation
    protected static void NativeStop() {
        running = false;
        EngineLog.Record("AudioStop");
    }

    /** The frames buffered on the way in and on the way out of the running stream, in ms; none without inputs. */
    @Implementation
    protected static int NativeEstimateLatency() {
        int ms = running && inputs > 0 ? Math.round(2000f * bufferedFrames / sampleRate) : -1;
        EngineLog.Record("EstimateLatency", ms);
        return ms;
    }

    /** The audio state lives in static fields; each test starts from a fresh device. */
    @Resetter
    public static void reset() {
        running = false;
        for (String f : new String[]{"active", "next", "usbDevice"})
            ReflectionHelpers.setStaticField(AudioDevice.class, f, null);
        for (String f : new String[]{"started", "backgroundAudio", "hasFocus"})
            ReflectionHelpers.setStaticField(AudioDevice.class, f, false);
        ((List<?>) ReflectionHelpers.getStaticField(AudioDevice.class, "listeners")).clear();
        ReflectionHelpers.setStaticField(com.taltabex.common.Configuration.class, "midiPolyphonyVoices", -1);
        ReflectionHelpers.setStaticField(com.taltabex.studio.BackgroundService.class, "instance", null);
    }
}
