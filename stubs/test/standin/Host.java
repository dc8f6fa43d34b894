package standin;

import android.app.Activity;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Host stand-in: starts an activity as Android does (create, start, resume, a first frame drawn) and lets the main
 * looper run. Robolectric lays the views out but draws no frame, so the first frame's draw is dispatched here;
 * the storage reports the machine's real free space; the device has no Custom Tabs browser.
 */
public class Host {
    public static <T extends Activity> T StartActivity(Class<T> cls) {
        int freeBlocks = (int) Math.min(Integer.MAX_VALUE, new File("/").getUsableSpace() / 4096);
        ShadowStatFs.registerStats("/", freeBlocks, freeBlocks, freeBlocks); // the disk's real free space
        // a device with no Custom Tabs browser: binding to its service fails, as on Android
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("android.support.customtabs.action.CustomTabsService");
        T activity = Robolectric.buildActivity(cls).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        activity.getWindow().getDecorView().getViewTreeObserver().dispatchOnDraw();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return activity;
    }
}
