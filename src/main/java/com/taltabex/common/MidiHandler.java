/*
 * Lists the platform's MIDI devices as flat per-port lists, opens a chosen port, and moves bytes
 * between that port and native code. SetupMidi must run first. It stores the Context that later
 * calls read, starts native MIDI setup, and sends a native change notice for each device added or
 * removed. getDevicesInfo rebuilds one of the two lists. The index lookups and openDevice read
 * that list by flat index, so they need a prior scan in the same direction. Each opened port
 * belongs to a MidiDeviceHandler, which passes received bytes to onMidiInputData and sends
 * outgoing messages.
 */
package com.taltabex.common;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiInputPort;
import android.media.midi.MidiManager;
import android.media.midi.MidiOutputPort;
import android.media.midi.MidiReceiver;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.taltabex.diapason.DiapasonApp;

import java.io.IOException;
import java.util.ArrayList;

public class MidiHandler {
    static MidiHandler _instance = null;
    /**
     * Creates the handler lazily on the first call; every later call returns that same object.
     */
    public static MidiHandler Instance() {
        if ( _instance == null)
            _instance = new MidiHandler();

        return _instance;
    }

    /**
     * Set by SetupMidi. getDevicesInfo returns an empty array while this is null.
     */
    Context theContext;
    /**
     * Each getDevicesInfo call replaces one of these lists: a non-zero output flag fills
     * devicesFlatIn and zero fills devicesFlatOut. Until that direction has been scanned, its list
     * is null.
     */
    ArrayList<MidiDeviceFlat> devicesFlatIn;
    ArrayList<MidiDeviceFlat> devicesFlatOut;

    public native void SetupNativeMIDI();
    public native void NativeMIDIDevicesChanged();

    @TargetApi(Build.VERSION_CODES.M)
    public void SetupMidi(Context ctx)
    {
        theContext = ctx;
        // When IsChromeOS reports true and the SDK is below P (API 28), setup stops here, but the
        // Context is already stored.
        if (DiapasonApp.IsChromeOS())
        {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
            {
                return;
            }
        }

        if (ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MIDI))
        {
            // Native setup runs before the callback is registered, so native code is initialised
            // before any change notice reaches it.
            SetupNativeMIDI();

            MidiManager m = (MidiManager)ctx.getSystemService(Context.MIDI_SERVICE);
            // Both callbacks behave the same whichever device changed. Each posts to the main
            // looper, which hands NativeMIDIDevicesChanged to PerformActionOnThread on the thread
            // named by nString.get(58089). The result callback ignores the outcome.
            m.registerDeviceCallback(new MidiManager.DeviceCallback()
            {
                @Override
                public void onDeviceAdded(MidiDeviceInfo device) {
                    new Handler(Looper.getMainLooper()).post(() -> {
                        PerformActionOnThread.Perform(() -> {
                            NativeMIDIDevicesChanged();
                            return true;
                        }, (success) -> {}, nString.get(58089));
                    });
                }

                @Override
                public void onDeviceRemoved(MidiDeviceInfo device) {
                    new Handler(Looper.getMainLooper()).post(() -> {
                        PerformActionOnThread.Perform(() -> {
                            NativeMIDIDevicesChanged();
                            return true;
                        }, (success) -> {}, nString.get(58089));
                    });
                }
            }, null);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public String[] getDevicesInfo(int output) {
        if (theContext != null && theContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MIDI))
        {
            MidiManager m = (MidiManager)theContext.getSystemService(Context.MIDI_SERVICE);
            MidiDeviceInfo[] devices = m.getDevices();
            ArrayList<String> names = new ArrayList<String>();
            // A non-zero flag lists every output port of each device (the ports the app reads
            // from) into devicesFlatIn, marked isInput 1. Zero lists the input ports into
            // devicesFlatOut, marked isInput 0.
            if ( output != 0)
            {
                devicesFlatIn = new ArrayList<MidiDeviceFlat>();

                for (int devIdx =0; devIdx < devices.length; devIdx ++) {
                    String name = (String) devices[devIdx].getProperties().get(MidiDeviceInfo.PROPERTY_NAME);
                    // Falls back to the product property when the name is missing. If both are
                    // absent, concatenation produces the text "null".
                    if ( name == null)
                        name = (String) devices[devIdx].getProperties().get(MidiDeviceInfo.PROPERTY_PRODUCT);

                    for (int portIdx = 0; portIdx < devices[devIdx].getOutputPortCount(); portIdx ++) {
                        // The name is the device name plus its position in this scan. For example,
                        // a device at position 2 with two ports gives two entries both named "Keys
                        // 2", so names repeat per port.
                        String fullname = name + " " + Integer.toString(devIdx);


                        MidiDeviceFlat df = new MidiDeviceFlat();

                        df.name = fullname;
                        df.device = devIdx;
                        df.deviceId= devices[devIdx].getId();
                        df.port = portIdx;
                        // flatdeviceIndex equals the entry's position in the list, so it matches
                        // the idx taken by the lookups and openDevice, and it tags data passed to
                        // onMidiInputData.
                        df.flatdeviceIndex = devicesFlatIn.size();
                        df.isInput = 1;
                        devicesFlatIn.add(df );
                    }
                }

                for ( int i =0; i < devicesFlatIn.size(); i++)
                {
                    names.add(devicesFlatIn.get(i).name);
                }
            } else {
                devicesFlatOut = new ArrayList<MidiDeviceFlat>();

                for (int devIdx =0; devIdx < devices.length; devIdx ++) {
                    String name = (String) devices[devIdx].getProperties().get(MidiDeviceInfo.PROPERTY_NAME);
                    if ( name == null)
                        name = (String) devices[devIdx].getProperties().get(MidiDeviceInfo.PROPERTY_PRODUCT);

                    for (int portIdx = 0; portIdx < devices[devIdx].getInputPortCount(); portIdx ++) {
                        String fullname = name + " " + Integer.toString(devIdx);
                        MidiDeviceFlat df = new MidiDeviceFlat();

                        df.name = fullname;
                        df.device = devIdx;
                        df.deviceId= devices[devIdx].getId();
                        df.port = portIdx;
                        df.flatdeviceIndex = devicesFlatOut.size();
                        df.isInput = 0;
                        devicesFlatOut.add(df );
                    }
                }

                for ( int i =0; i < devicesFlatOut.size(); i++)
                {
                    names.add(devicesFlatOut.get(i).name);
                }
            }

            // Names come back in list order, so position i in the array is flat index i.
            return names.toArray(new String[0]);
        }

        // Without a Context or the MIDI feature, neither list is touched.
        return new String[0];
    }

    /**
     * Returns the device's position in the last scan for flat index idx, or -1 when idx is at or
     * past the end. A negative idx is not checked and makes get throw.
     */
    public int getDevicesInfoDev(int idx, int output)
    {
        if ( output != 0) {
            if ( idx < devicesFlatIn.size()) {
                return devicesFlatIn.get(idx).device;
            }
        } else {
            if ( idx < devicesFlatOut.size()) {
                return devicesFlatOut.get(idx).device;
            }
        }

        return -1;
    }

    /**
     * Same lookup as getDevicesInfoDev, but returns the platform device id, which openDevice uses
     * to find the device again.
     */
    public int getDevicesInfoDevUnique(int idx, int output)
    {
        if ( output != 0) {
            if ( idx < devicesFlatIn.size()) {
                return devicesFlatIn.get(idx).deviceId;
            }
        } else {
            if ( idx < devicesFlatOut.size()) {
                return devicesFlatOut.get(idx).deviceId;
            }
        }

        return -1;
    }

    /**
     * Returns the port number within its device; for example, the second port of a device gives 1.
     */
    public int getDevicesInfoPort(int idx, int output)
    {
        if ( output != 0) {
            if ( idx < devicesFlatIn.size()) {
                return devicesFlatIn.get(idx).port;
            }
        } else {
            if ( idx < devicesFlatOut.size()) {
                return devicesFlatOut.get(idx).port;
            }
        }

        return -1;
    }

    /**
     * Called from each connected output port's receiver with the entry's flat index, the received
     * byte range and the timestamp.
     */
    native void onMidiInputData(int flatIndex, byte[] data, int offset, int len, long timestamp  );


    /**
     * The input flag selects devicesFlatIn, and flatIndex is an index into that list. Returns
     * null when MIDI is unavailable or an index is out of range.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public MidiDeviceHandler openDevice( int input, int flatIndex) {
        // Needs SetupMidi to have stored a Context, since this line reads theContext without a
        // null check.
        if ( theContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MIDI) == false)
            return null;

        try {
            MidiManager m = (MidiManager) theContext.getSystemService(Context.MIDI_SERVICE);
            // The device array is fetched again, and the device is found in it by its unique id,
            // since positions shift when a device is plugged in or removed after the scan.
            MidiDeviceInfo[] devs = m.getDevices();

            MidiDeviceFlat flat;
            if (input != 0) {
                if (flatIndex >= devicesFlatIn.size())
                    return null;
                flat = devicesFlatIn.get(flatIndex);
            } else {
                if (flatIndex >= devicesFlatOut.size())
                    return null;
                flat = devicesFlatOut.get(flatIndex);
            }

            // If no current device has the scanned id, for example because it was unplugged after
            // the scan, no handler is made and null is returned.
            MidiDeviceInfo info = null;
            for (MidiDeviceInfo d : devs)
                if (d.getId() == flat.deviceId)
                    info = d;
            if (info == null)
                return null;

            MidiDeviceHandler handler = new MidiDeviceHandler(flat);
            // Opening is asynchronous. The handler is returned at once, and its device and port
            // stay unset until onDeviceOpened runs on the main looper.
            m.openDevice(info, handler, new Handler(Looper.getMainLooper()));

            return handler;
        } catch (IllegalArgumentException e) {
            nTrackLog.i("MidiHandler", "IllegalArgumentException in MIDI openDevice: " + e.toString());
        } catch (RuntimeException e) {
            nTrackLog.i("MidiHandler", "RuntimeException in MIDI openDevice: " + e.toString());
        }

        return null;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public class MidiDeviceHandler implements MidiManager.OnDeviceOpenedListener {
        MidiDeviceFlat midiDeviceFlat;

        MidiDevice theDevice = null;
        /**
         * Volatile because the port thread writes it, while the send methods read it without
         * taking the lock.
         */
        volatile MidiInputPort inputPort = null;
        MidiOutputPort outputPort = null;

        MidiDeviceHandler(MidiDeviceFlat dev) {
            midiDeviceFlat = dev;
        }

        /**
         * Once set it is never cleared, so a closed handler cannot be reopened.
         */
        boolean closeRequested = false;

        /**
         * A close that arrives before the open completes is only recorded. onDeviceOpened then
         * closes the device as soon as it arrives, and the port thread opens no port after it.
         */
        public synchronized void closedevice()
        {
            closeRequested = true;
            if ( theDevice != null)
                doClose();
        }

        /**
         * Closes only the port for the entry's direction, then the device. It is called with the
         * lock held from both synchronized methods. An IOException from the port close skips the
         * device close.
         */
        void doClose()
        {
            try {
                if (midiDeviceFlat.isInput != 0) {
                    if ( outputPort != null)
                        outputPort.close();
                } else {
                    if (inputPort != null)
                        inputPort.close();
                    inputPort = null;
                }

                if ( theDevice != null)
                    theDevice.close();
            }  catch (IOException e) {
                Log.i("MIDI", "Error closing midi device");
            }
        }

        @Override
        @TargetApi(Build.VERSION_CODES.M)
        public synchronized void onDeviceOpened(MidiDevice device) {
            // Stored before the close check so that doClose can close it even when a close request
            // came first.
            theDevice = device;

            if ( closeRequested)
            {
                doClose();
                return;
            }

            // A null device means the open failed, so no port is opened.
            if (device == null)
                return;

            if ( midiDeviceFlat == null)
                return;

            // Ports are opened on a new thread, not on the main looper. inputPort stays null, and
            // sends return false, until this thread sets it. A port is opened and stored under the
            // handler's lock, so a close either comes first and no port is opened, or closes it.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (midiDeviceFlat.isInput != 0) {
                        synchronized (MidiDeviceHandler.this) {
                            if (closeRequested) return;
                            outputPort = device.openOutputPort(midiDeviceFlat.port);
                        }

                        // Copied to a local after the lock is released, so the connect below runs
                        // outside the lock.
                        MidiOutputPort op = outputPort;
                        if ( op == null)
                            return; // fail

                        // Each received block is forwarded at once, tagged with the entry's flat
                        // index so native code can tell ports apart.
                        op.connect(new MidiReceiver() {
                            @Override
                            public void onSend(byte[] bytes, int off, int count, long timestamp) {
                                outerHandler().onMidiInputData(midiDeviceFlat.flatdeviceIndex, bytes, off, count, timestamp);
                            }
                        });
                    } else {
                        try {
                            synchronized (MidiDeviceHandler.this) {
                                if (closeRequested) return;
                                inputPort = device.openInputPort(midiDeviceFlat.port);
                            }
                        } catch (NullPointerException e) {
                            nTrackLog.d("MidiHandler", "NullPointerException in openInputPort");
                        }
                    }
                }
            }).start();

        }

        /**
         * Sends the whole array as one message. Returns false before the port thread has opened
         * the port, after a close has cleared it, or when the send throws.
         */
        boolean sendLongMessage( byte[] sysEx )
        {
            if ( inputPort== null)
                return false;
            try {
                inputPort.send(sysEx, 0,sysEx.length);
            } catch (IOException e) {
                Log.i("MIDI","Error closing sending midi event");
                return false;
            }

            return true;
        }

        /**
         * Packs three bytes into one message; for example, command 0x90, key 60, value 100 sends a
         * note-on for middle C on channel 1.
         */
        boolean sendShortMessage( byte command, byte key, byte value )
        {
            if ( inputPort== null)
                return false;
            byte[] data = new byte[3];
            data[0] = command;
            data[1] = key;
            data[2] = value;
            try {
                inputPort.send(data, 0,3);
            } catch (IOException e) {
                Log.i("MIDI","Error closing sending midi event");
                return false;
            }

            return true;
        }

        /**
         * Gives the anonymous receiver the enclosing MidiHandler that owns onMidiInputData.
         */
        private MidiHandler outerHandler() { return MidiHandler.this;}
    }
}
