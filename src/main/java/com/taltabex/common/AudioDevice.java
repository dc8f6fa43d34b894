package com.taltabex.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConstants;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;

import com.taltabex.diapason.DiapasonApp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The audio device: the active settings (those the engine runs with) and the pending ones that the
 * audio settings dialog edits ("selected for activation"), kept here and saved through PrefManager.
 * The interfaces are the built-in device through OpenSL ES or AAudio and a USB audio device opened by
 * UsbHandler; each serves both directions, so an input and an output are compatible when they are
 * the same interface. The AAudio sub-devices come from AudioManager. The engine is reached only to
 * start and stop audio; it keeps no underrun count or MMAP state here, so those report none.
 */
public class AudioDevice {
    public interface AudioDeviceListener {
        /** 1 = the active interface changed, 0 = the list of devices changed. Any thread. */
        void OnDeviceChanged(int change);
    }

    static final String OPENSL = "Android (OpenSL ES)";
    static final String AAUDIO = "Android [AAudio]";
    static final String USB = "USB: ";
    static final int DEFAULT_ID = -999;

    static class Settings implements Cloneable {
        String in, out;
        int sampleRate, framesPerBuffer, numBuffers, maxDrift, maxIn, maxOut;
        int bitDepthStreaming, bitDepthRecording, recPreset, compositeMode;
        int inDeviceId, outDeviceId;
        boolean fastPath, earpiece, mix64, affinity, maxCpu, tuneBuffers, perfMode;
        double effectTail;

        Settings Copy() {
            try {
                return (Settings) clone();
            } catch (CloneNotSupportedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static Settings active, next;
    static boolean started, backgroundAudio, hasFocus;
    static int startedInputs;
    static UsbHandler.UsbDeviceBundle usbDevice;
    static final List<AudioDeviceListener> listeners = new CopyOnWriteArrayList<>();
    static final AudioManager.OnAudioFocusChangeListener focusListener = change -> hasFocus = change > 0;

    private static native boolean NativeStart(String in, String out, int sampleRate, int framesPerBuffer, int numBuffers, int inputs, int outputs);
    private static native void NativeStop();
    /** The engine measures the recording latency of the running audio, in ms; negative when it can't. */
    static native int NativeEstimateLatency();

    static synchronized Settings Active() {
        if (active == null) {
            active = Load();
            next = active.Copy();
        }
        return active;
    }

    static Settings Next() {
        Active();
        return next;
    }

    static Settings Get(boolean isActive) {
        return isActive ? Active() : Next();
    }

    static Context Ctx() {
        return DiapasonApp.GetInstance();
    }

    static AudioManager Manager() {
        return (AudioManager) Ctx().getSystemService(Context.AUDIO_SERVICE);
    }

    static String DefaultInterface() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1 ? AAUDIO : OPENSL;
    }

    static Settings Load() {
        Settings s = new Settings();
        s.in = PrefManager.LoadString("audio_in");
        s.out = PrefManager.LoadString("audio_out");
        // a saved USB interface that is not attached now gives way to the built-in one
        if (!IsListed(s.in, ListAvailableInputDevices()) || !IsListed(s.out, ListAvailableOutputDevices()))
            s.in = s.out = DefaultInterface();
        s.sampleRate = PrefManager.LoadInt("audio_samplerate", GetOptimalSampleRate());
        s.framesPerBuffer = PrefManager.LoadInt("audio_frames", GetOptimalFramesPerBuffer());
        s.numBuffers = PrefManager.LoadInt("audio_buffers", s.in.equals(AAUDIO) ? 3 : 2);
        s.maxDrift = PrefManager.LoadInt("audio_maxdrift", 4);
        s.maxIn = PrefManager.LoadInt("audio_maxin", 1);
        s.maxOut = PrefManager.LoadInt("audio_maxout", 2);
        s.bitDepthStreaming = PrefManager.LoadInt("audio_bitdepth_streaming", 16);
        s.bitDepthRecording = PrefManager.LoadInt("audio_bitdepth_recording", 16);
        s.recPreset = PrefManager.LoadInt("audio_recpreset", 1);
        s.compositeMode = PrefManager.LoadInt("audio_composite", 0);
        s.inDeviceId = PrefManager.LoadInt("audio_in_id", DEFAULT_ID);
        s.outDeviceId = PrefManager.LoadInt("audio_out_id", DEFAULT_ID);
        s.fastPath = PrefManager.LoadBool("audio_fastpath", false);
        s.earpiece = PrefManager.LoadBool("audio_earpiece", false);
        s.mix64 = PrefManager.LoadBool("audio_64bit", false);
        s.affinity = PrefManager.LoadBool("audio_affinity", false);
        s.maxCpu = PrefManager.LoadBool("audio_maxcpu", false);
        s.tuneBuffers = PrefManager.LoadBool("audio_tunebuffers", true);
        s.perfMode = PrefManager.LoadBool("audio_perfmode", true);
        String tail = PrefManager.LoadString("audio_effecttail");
        s.effectTail = tail.isEmpty() ? 2 : Double.parseDouble(tail);
        return s;
    }

    public static void SaveAudioSettings() {
        Settings s = Active();
        PrefManager.SaveString("audio_in", s.in);
        PrefManager.SaveString("audio_out", s.out);
        PrefManager.SaveInt("audio_samplerate", s.sampleRate);
        PrefManager.SaveInt("audio_frames", s.framesPerBuffer);
        PrefManager.SaveInt("audio_buffers", s.numBuffers);
        PrefManager.SaveInt("audio_maxdrift", s.maxDrift);
        PrefManager.SaveInt("audio_maxin", s.maxIn);
        PrefManager.SaveInt("audio_maxout", s.maxOut);
        PrefManager.SaveInt("audio_bitdepth_streaming", s.bitDepthStreaming);
        PrefManager.SaveInt("audio_bitdepth_recording", s.bitDepthRecording);
        PrefManager.SaveInt("audio_recpreset", s.recPreset);
        PrefManager.SaveInt("audio_composite", s.compositeMode);
        PrefManager.SaveInt("audio_in_id", s.inDeviceId);
        PrefManager.SaveInt("audio_out_id", s.outDeviceId);
        PrefManager.SaveBool("audio_fastpath", s.fastPath);
        PrefManager.SaveBool("audio_earpiece", s.earpiece);
        PrefManager.SaveBool("audio_64bit", s.mix64);
        PrefManager.SaveBool("audio_affinity", s.affinity);
        PrefManager.SaveBool("audio_maxcpu", s.maxCpu);
        PrefManager.SaveBool("audio_tunebuffers", s.tuneBuffers);
        PrefManager.SaveBool("audio_perfmode", s.perfMode);
        PrefManager.SaveString("audio_effecttail", Double.toString(s.effectTail));
        // a USB device used once is activated by itself when plugged in again
        if (IsUsb(s.in) && usbDevice != null) {
            String known = PrefManager.LoadString("audio_usb_known");
            String id = UsbId();
            if (!known.contains(id))
                PrefManager.SaveString("audio_usb_known", known + id);
        }
    }

    // Engine

    public static synchronized void Start() {
        Settings s = Active();
        if (started)
            return;
        int inputs = Inputs(s);
        started = NativeStart(s.in, s.out, s.sampleRate, s.framesPerBuffer, s.numBuffers, inputs, s.maxOut);
        startedInputs = inputs;
        if (!started)
            QuickAlert.Error("Audio device", "The audio device " + s.out + " could not be started.", "");
    }

    public static synchronized void Stop() {
        if (!started)
            return;
        NativeStop();
        started = false;
    }

    public static synchronized void RestartAudioEngine() {
        Stop();
        Start();
    }

    /** The engine opens the inputs only with the microphone permission. */
    static int Inputs(Settings s) {
        return DiapasonApp.GetAudioPermissionGranted() ? Math.min(s.maxIn, GetNumAvailableInputs(true)) : 0;
    }

    /** The microphone was granted: audio running without the inputs it now opens restarts with them. */
    public static synchronized void OnMicrophoneGranted() {
        if (started && startedInputs != Inputs(Active()))
            RestartAudioEngine();
    }

    public static void SetBackgroundAudio(boolean on) {
        backgroundAudio = on;
    }

    public static boolean AllowBackgroundAudio() {
        return backgroundAudio || PrefManager.LoadBool("BACKGROUND_AUDIO", false);
    }

    /** No app offers an audio-routing module here (see com.taltabex.audioroute), so never. */
    public static boolean IsAudiorouteAudioDevice() {
        return false;
    }

    public static boolean AudioFocusOk() {
        if (!hasFocus)
            hasFocus = Manager().requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        return hasFocus;
    }

    /** applyingSettings: the audio settings were being applied and stay as they were. */
    public static void AudioFocusErrorDialog(boolean applyingSettings) {
        QuickAlert.Info("Audio focus", "Another app is using the audio device. Close it and try again."
                + (applyingSettings ? " The audio settings were not changed." : ""));
    }

    /** Bytes needed to record that many seconds with the active settings. */
    public static long CalculateMinSpace(int seconds) {
        Settings s = Active();
        return (long) seconds * s.sampleRate * Math.max(1, s.maxIn) * (s.bitDepthRecording / 8);
    }

    public static void AddListener(AudioDeviceListener l) {
        listeners.add(l);
    }

    public static void RemoveListener(AudioDeviceListener l) {
        listeners.remove(l);
    }

    static void Notify(int change) {
        for (AudioDeviceListener l : listeners)
            l.OnDeviceChanged(change);
    }

    // USB

    static boolean IsUsb(String iface) {
        return iface.startsWith(USB);
    }

    static String UsbId() {
        return ";" + usbDevice.device.getVendorId() + ":" + usbDevice.device.getProductId() + ";";
    }

    static String UsbLabel() {
        if (usbDevice == null)
            return null;
        String name = usbDevice.device.getProductName();
        return USB + (name != null ? name : String.format("%04x:%04x", usbDevice.device.getVendorId(), usbDevice.device.getProductId()));
    }

    /** Called by UsbHandler when an audio device is opened (or null when it is gone). */
    static void SetUsbDevice(UsbHandler.UsbDeviceBundle d) {
        usbDevice = d;
        if (d == null && active != null && IsUsb(active.in)) {
            // the active USB device went away: back to the built-in one, not saved
            active.in = active.out = DefaultInterface();
            active.inDeviceId = active.outDeviceId = DEFAULT_ID;
            next = active.Copy();
            if (started)
                RestartAudioEngine();
        }
        Notify(0);
    }

    public static boolean IsUsbDeviceActive() {
        return IsUsb(Active().in);
    }

    public static boolean IsUsbDeviceSelectedForActivation() {
        return IsUsb(Next().in);
    }

    /** A USB device that was used before is made active at once; a new one is left to the user. */
    public static boolean AutomaticallyActivateDevice(int vendorId, int productId) {
        String label = UsbLabel();
        if (label == null || !PrefManager.LoadString("audio_usb_known").contains(";" + vendorId + ":" + productId + ";"))
            return false;
        InitializeNextSettings();
        Settings s = next;
        s.in = s.out = label;
        if (!Contains(GetAllowedSampleRates(false), s.sampleRate))
            s.sampleRate = 48000;
        if (!Contains(GetAllowedBufferSizes(false), s.framesPerBuffer))
            s.framesPerBuffer = 512;
        s.maxIn = GetNumInputsIdeal(false);
        s.maxOut = GetMaxNumOutputs(false);
        if (ApplyAudioSettingsChanges() != 0)
            return false;
        SaveAudioSettings();
        return true;
    }

    public static void SetSafeSettingsAfterOpeningError() {
        Settings s = Active();
        s.in = s.out = OPENSL;
        s.sampleRate = 44100;
        s.framesPerBuffer = 1024;
        s.numBuffers = 4;
        s.maxIn = 1;
        s.maxOut = 2;
        s.fastPath = false;
        s.inDeviceId = s.outDeviceId = DEFAULT_ID;
        next = s.Copy();
        SaveAudioSettings();
    }

    // Settings session

    public static synchronized void InitializeNextSettings() {
        next = Active().Copy();
    }

    /**
     * Applies the pending settings and restarts the engine with them. 0 ok, -1 interface not
     * available or not compatible, -2 sample rate refused, -3 buffer size refused, -4 channel count
     * refused, -5 the audio focus is held by another app (its own dialog says so).
     */
    public static int ApplyAudioSettingsChanges() {
        Settings s = Next();
        if (!IsListed(s.in, ListAvailableInputDevices()) || !IsListed(s.out, ListAvailableOutputDevices()) || !s.in.equals(s.out))
            return -1;
        if (SubDeviceGone(s.in, s.inDeviceId, AudioManager.GET_DEVICES_INPUTS) || SubDeviceGone(s.out, s.outDeviceId, AudioManager.GET_DEVICES_OUTPUTS))
            return -1;
        AudioDeviceInfo inDev = FindSubDevice(s.in, s.inDeviceId, AudioManager.GET_DEVICES_INPUTS);
        AudioDeviceInfo outDev = FindSubDevice(s.out, s.outDeviceId, AudioManager.GET_DEVICES_OUTPUTS);
        boolean optimalRate = IsFastPathAvailable() && s.sampleRate == GetOptimalSampleRate();
        if (!(optimalRate || Contains(GetAllowedSampleRates(false), s.sampleRate)) || !Takes(inDev, s.sampleRate) || !Takes(outDev, s.sampleRate))
            return -2;
        if (s.framesPerBuffer < 16 || s.framesPerBuffer > 8192 || (IsUsb(s.in) && !Contains(GetAllowedBufferSizes(false), s.framesPerBuffer)))
            return -3;
        if (s.maxIn < 0 || s.maxIn > Math.max(1, Math.min(GetNumAvailableInputs(false), MaxChannels(inDev)))
                || s.maxOut < 1 || s.maxOut > Math.min(GetNumAvailableOutputs(false), MaxChannels(outDev)))
            return -4;
        if (!AudioFocusOk()) {
            AudioFocusErrorDialog(true);
            return -5;
        }
        boolean newInterface = !s.in.equals(Active().in);
        synchronized (AudioDevice.class) {
            active = s.Copy();
        }
        RestartAudioEngine();
        if (newInterface)
            Notify(1);
        return 0;
    }

    static boolean Contains(long[] values, long v) {
        for (long x : values)
            if (x == v)
                return true;
        return false;
    }

    static boolean Contains(int[] values, int v) {
        for (int x : values)
            if (x == v)
                return true;
        return false;
    }

    /** A device without a list of rates (or no sub-device) takes any rate. */
    static boolean Takes(AudioDeviceInfo d, int rate) {
        return d == null || d.getSampleRates().length == 0 || Contains(d.getSampleRates(), rate);
    }

    static int MaxChannels(AudioDeviceInfo d) {
        if (d == null || d.getChannelCounts().length == 0)
            return Integer.MAX_VALUE;
        int max = 0;
        for (int c : d.getChannelCounts())
            max = Math.max(max, c);
        return max;
    }

    static boolean IsListed(String label, String[] list) {
        return Arrays.asList(list).contains(label);
    }

    /** The chosen AAudio sub-device; null for the default one, another interface or a device gone. */
    static AudioDeviceInfo FindSubDevice(String iface, int id, int direction) {
        if (!iface.equals(AAUDIO) || id == DEFAULT_ID)
            return null;
        for (AudioDeviceInfo d : Manager().getDevices(direction))
            if (d.getId() == id)
                return d;
        return null;
    }

    static boolean SubDeviceGone(String iface, int id, int direction) {
        return iface.equals(AAUDIO) && id != DEFAULT_ID && FindSubDevice(iface, id, direction) == null;
    }

    // Interfaces

    static List<String> Interfaces() {
        List<String> list = new ArrayList<>();
        list.add(OPENSL);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1)
            list.add(AAUDIO);
        if (UsbLabel() != null)
            list.add(UsbLabel());
        return list;
    }

    public static String[] ListAvailableInputDevices() {
        return Interfaces().toArray(new String[0]);
    }

    public static String[] ListAvailableOutputDevices() {
        return Interfaces().toArray(new String[0]);
    }

    public static String GetActiveAudioDevice(boolean isOutput) {
        return isOutput ? Active().out : Active().in;
    }

    public static String GetAudioDeviceSelectedForActivation(boolean isOutput) {
        return isOutput ? Next().out : Next().in;
    }

    /**
     * Selects the interface for one direction; 1 when the other direction already runs on a
     * compatible one. Every interface serves both directions as one device, so the last argument
     * (here and in FindCompatible*) finds the same counterpart either way.
     */
    public static int SelectDeviceForActivation(boolean isOutput, String label, boolean sameDevice) {
        Settings s = Next();
        if (isOutput)
            s.out = label;
        else
            s.in = label;
        if (!label.equals(AAUDIO)) {
            if (isOutput)
                s.outDeviceId = DEFAULT_ID;
            else
                s.inDeviceId = DEFAULT_ID;
        }
        return s.in.equals(s.out) ? 1 : 0;
    }

    public static String FindCompatibleOutDevice(String in, boolean sameDevice) {
        return IsListed(in, ListAvailableOutputDevices()) ? in : "";
    }

    public static String FindCompatibleInDevice(String out, boolean sameDevice) {
        return IsListed(out, ListAvailableInputDevices()) ? out : "";
    }

    // Sample rate and buffers

    static int Property(String key, int def) {
        String v = Manager().getProperty(key);
        try {
            return v != null ? Integer.parseInt(v) : def;
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static int GetOptimalSampleRate() {
        return Property(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE, 48000);
    }

    public static int GetOptimalFramesPerBuffer() {
        return Property(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER, 256);
    }

    /** The device's burst scaled to that rate, rounded up to 16 frames. */
    public static int ComputeOptimalFramesPerBuffer(int sampleRate) {
        int frames = (int) Math.ceil((double) GetOptimalFramesPerBuffer() * sampleRate / GetOptimalSampleRate());
        return Math.max(16, (frames + 15) / 16 * 16);
    }

    /** The rates both interfaces of the pair take; none when they differ. */
    public static long[] GetAllowedSampleRates(boolean isActive) {
        Settings s = Get(isActive);
        if (!s.in.equals(s.out))
            return new long[0];
        return s.in.equals(OPENSL) ? new long[]{44100, 48000} : new long[]{44100, 48000, 96000};
    }

    public static int GetSampleRate(boolean isActive) {
        return Get(isActive).sampleRate;
    }

    /** Stores the pending rate; true when the pending pair takes it. */
    public static boolean SetSampleRate(int rate) {
        Settings s = Next();
        s.sampleRate = rate;
        if (rate != GetOptimalSampleRate())
            s.fastPath = false;
        return Contains(GetAllowedSampleRates(false), rate) || (IsFastPathAvailable() && rate == GetOptimalSampleRate());
    }

    public static int[] GetAllowedBufferSizes(boolean isActive) {
        return IsUsb(Get(isActive).in) ? new int[]{64, 128, 256, 512, 1024, 2048}
                : new int[]{64, 128, 256, 512, 1024, 2048, 4096};
    }

    public static int GetFramesPerBuffer(boolean isActive) {
        return Get(isActive).framesPerBuffer;
    }

    public static void SetFramesPerBuffer(int frames) {
        Next().framesPerBuffer = frames;
        // the fast path takes whole bursts only
        if (frames % GetOptimalFramesPerBuffer() != 0)
            Next().fastPath = false;
    }

    public static int GetNumberOfBuffers(boolean isActive) {
        return Get(isActive).numBuffers;
    }

    public static void SetNumberOfBuffers(int n) {
        Next().numBuffers = n;
    }

    public static int GetMaxDriftInBuffers(boolean isActive) {
        return Get(isActive).maxDrift;
    }

    public static void SetMaxDriftInBuffers(int n) {
        Next().maxDrift = n;
    }

    // Channels

    static int Channels(String iface, int usbDirection) {
        if (IsUsb(iface))
            return usbDevice != null && iface.equals(UsbLabel()) ? UsbHandler.Channels(usbDevice.device, usbDirection) : 0;
        return 2;
    }

    public static int GetNumAvailableInputs(boolean isActive) {
        return Channels(Get(isActive).in, UsbConstants.USB_DIR_IN);
    }

    public static int GetNumAvailableOutputs(boolean isActive) {
        return Channels(Get(isActive).out, UsbConstants.USB_DIR_OUT);
    }

    public static int GetMaxNumInputs(boolean isActive) {
        return Get(isActive).maxIn;
    }

    public static int GetMaxNumOutputs(boolean isActive) {
        return Math.min(Get(isActive).maxOut, Math.max(2, GetNumAvailableOutputs(isActive)));
    }

    public static void SetMaxNumInputs(int n) {
        Next().maxIn = n;
    }

    public static void SetMaxNumOutputs(int n) {
        Next().maxOut = n;
    }

    /** Stereo when the interface has it, else what it has (at least one). */
    public static int GetNumInputsIdeal(boolean isActive) {
        return Math.max(1, Math.min(2, GetNumAvailableInputs(isActive)));
    }

    // AAudio sub-devices

    static List<AudioDeviceListEntry> Entries(int direction) {
        List<AudioDeviceListEntry> list = new ArrayList<>();
        for (AudioDeviceInfo d : Manager().getDevices(direction))
            list.add(new AudioDeviceListEntry(d));
        return list;
    }

    public static List<AudioDeviceListEntry> GetInputDevices() {
        return Entries(AudioManager.GET_DEVICES_INPUTS);
    }

    public static List<AudioDeviceListEntry> GetOutputDevices() {
        return Entries(AudioManager.GET_DEVICES_OUTPUTS);
    }

    public static int GetCurrentInputDeviceId() {
        return Next().inDeviceId;
    }

    public static int GetCurrentOutputDeviceId() {
        return Next().outDeviceId;
    }

    public static void SetCurrentInputDeviceId(int id) {
        Next().inDeviceId = id;
    }

    public static void SetCurrentOutputDeviceId(int id) {
        Next().outDeviceId = id;
    }

    /** The built-in microphone (direction 1) or speaker (0) that AAudio takes by default; -999 none. */
    public static int GetAAudioDefaultDeviceId(int direction) {
        int type = direction == 1 ? AudioDeviceInfo.TYPE_BUILTIN_MIC : AudioDeviceInfo.TYPE_BUILTIN_SPEAKER;
        for (AudioDeviceInfo d : Manager().getDevices(direction == 1 ? AudioManager.GET_DEVICES_INPUTS : AudioManager.GET_DEVICES_OUTPUTS))
            if (d.getType() == type)
                return d.getId();
        return DEFAULT_ID;
    }

    // Fast path and engine state

    public static boolean IsFastPathAvailable() {
        return Ctx().getPackageManager().hasSystemFeature(PackageManager.FEATURE_AUDIO_LOW_LATENCY);
    }

    public static boolean IsFastPathAvailablePro() {
        return Ctx().getPackageManager().hasSystemFeature(PackageManager.FEATURE_AUDIO_PRO);
    }

    public static boolean IsFastPathEnabled(boolean isActive) {
        return IsFastPathAvailable() && Get(isActive).fastPath && !IsUsb(Get(isActive).in);
    }

    /** The fast path takes the device's own rate and burst. */
    public static void EnableFastPath() {
        Settings s = Next();
        s.sampleRate = GetOptimalSampleRate();
        s.framesPerBuffer = GetOptimalFramesPerBuffer();
        s.fastPath = true;
    }

    public static int GetUsingMMAP() {
        return 0;
    }

    public static int GetNumUnderruns() {
        return -1;
    }

    // Options (pending; the dialog's OK applies them)

    public static void ForceAudioToEarpiece(boolean on) {
        Next().earpiece = on;
    }

    /** 1 = earpiece, 0 = speaker. */
    public static int GetOutputRoute() {
        return Next().earpiece ? 1 : 0;
    }

    public static void Set64bitMixing(boolean on) {
        Next().mix64 = on;
    }

    public static boolean Get64bitMixing() {
        return Next().mix64;
    }

    public static void SetEffectTailLength(double seconds) {
        Next().effectTail = seconds;
    }

    public static double GetEffectTailLength() {
        return Next().effectTail;
    }

    public static void SetWantSetAffinity(boolean on) {
        Next().affinity = on;
    }

    public static boolean GetWantSetThreadAffinity() {
        return Next().affinity;
    }

    public static void SetWantMaximizeCpu(boolean on) {
        Next().maxCpu = on;
    }

    public static boolean GetWantMaximizeCpu() {
        return Next().maxCpu;
    }

    public static void SetWantTuneBuffers(boolean on) {
        Next().tuneBuffers = on;
    }

    public static boolean GetWantTuneBuffers() {
        return Next().tuneBuffers;
    }

    public static void SetLowLatencyPerformanceModeEnabled(boolean on) {
        Next().perfMode = on;
    }

    public static boolean GetLowLatencyPerformanceModeEnabled() {
        return Next().perfMode;
    }

    /** 16 or 32 (float). */
    public static void SetBitDepthStreaming(int bits) {
        Next().bitDepthStreaming = bits;
    }

    public static int GetBitDepthStreaming() {
        return Next().bitDepthStreaming;
    }

    /** 16 or 24. */
    public static void SetRecFormat(int bits) {
        Next().bitDepthRecording = bits;
    }

    public static int GetBitDepthRecording() {
        return Next().bitDepthRecording;
    }

    /** 1..6, see AudioSettingsDialog.GetRecordingPresets. */
    public static void SetRecordingPreset(int preset) {
        Next().recPreset = preset;
    }

    public static int GetRecordingPreset() {
        return Next().recPreset;
    }

    /** 0 audio + MIDI, 1 MIDI only, 2 audio only: how a USB device with both is used. */
    public static void SetCompositeDeviceMode(int mode) {
        Next().compositeMode = mode;
    }

    public static int GetCompositeDeviceMode() {
        return Next().compositeMode;
    }
}
