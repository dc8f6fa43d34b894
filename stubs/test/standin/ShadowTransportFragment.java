package standin;

import com.taltabex.studio.TransportFragment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

/**
 * Engine stand-in (not the real native engine) for TransportFragment's natives: the native
 * object is a pointer handed out by NativeCreate, which remembers the fragment so that
 * ShadowTransport can call it back; the rest record what Java hands over.
 */
@Implements(TransportFragment.class)
public class ShadowTransportFragment {
    /** The transport bar the engine calls back, from NativeCreate to NativeDestroy. */
    public static TransportFragment current = null;
    static long lastPtr = 0x1000;

    @RealObject
    TransportFragment real;

    @Resetter
    public static void reset() {
        current = null;
    }

    @Implementation
    protected long NativeCreate() {
        current = real;
        EngineLog.Record("TransportNativeCreate");
        return ++lastPtr;
    }

    @Implementation
    protected void NativeDestroy(long ptr) {
        if (current == real) current = null;
        EngineLog.Record("TransportNativeDestroy", ptr);
    }

    @Implementation
    protected void NativeUpdateDisplayedTime(long ptr) {
        ShadowTransport.SendDisplayedTime(real);
    }

    @Implementation
    protected boolean IsTutorialRunning() {
        return ShadowStudioActivity.tutorialRunning;
    }

    @Implementation
    protected void DisableRestoreKeyboardAfterLatencyEstimation() {
        EngineLog.Record("DisableRestoreKeyboardAfterLatencyEstimation");
    }

    @Implementation
    protected void OnMainMenuOpen(int x, int y, int w, int h) {
        EngineLog.Record("OnMainMenuOpen", x, y, w, h);
    }

    @Implementation
    protected void OnMainToolbarScrolled() {
        EngineLog.Record("OnMainToolbarScrolled");
    }
}
