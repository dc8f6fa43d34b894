/*
 * Drives the studio activity under Robolectric and checks the bottom panel, the mixer strip,
 * windows the engine creates, back handling, the help menu and the tutorial dialogs. Each test
 * starts a fresh activity with an empty engine log. It acts through clicks or the activity's
 * engine-facing methods, advances the main looper with Idle so posted work runs, and then reads
 * the engine log or the view tree. Panel finds the bottom fragment, Last and LastPopup search
 * shown dialogs newest first, and ViewOf digs the panel view out of a popup.
 */
package com.taltabex.studio;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import standin.EngineLog;
import standin.Host;
import standin.ShadowNativeWindowHost;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The bottom panels, the mixer strip, the engine's popup windows, back, help and the tutorial. */
@RunWith(RobolectricTestRunner.class)
public class PanelsTest {
    StudioActivity studio;

    /**
     * The log is cleared before the activity starts, so every entry a test reads or counts comes
     * from its own activity.
     */
    @Before
    public void Start() {
        EngineLog.Clear();
        studio = Host.StartActivity(StudioActivity.class);
    }

    /**
     * Moves the main looper clock two seconds ahead and runs every task due by then, delayed ones
     * included; fragment transactions and dialogs are posted rather than run at once, so tests
     * call this after each action before asserting.
     */
    static void Idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /**
     * The keyboard and the mixer share this one tag, and whichWindow tells them apart; a fragment
     * that is added but not visible reads as null, the same as a closed panel.
     */
    BottomPanelFragment Panel() {
        Fragment f = studio.getFragmentManager().findFragmentByTag("the_midikeyboard");
        return f != null && f.isVisible() ? (BottomPanelFragment) f : null;
    }

    /** The dialog shown last that holds the view (the app may show others, e.g. a subscription invite). */
    static Dialog Last(int viewId) {
        java.util.List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Walking from the newest dialog back skips later dialogs that lack the view; if no dialog
        // holds it the result is null.
        for (int i = shown.size() - 1; i >= 0; i--)
            if (shown.get(i).findViewById(viewId) != null)
                return shown.get(i);
        return null;
    }

    static Dialog LastPopup() {
        java.util.List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--)
            if (shown.get(i).findViewById(android.R.id.content) != null && ViewOf(shown.get(i)) instanceof BottomPanelView)
                return shown.get(i);
        return null;
    }

    static BottomPanelView ViewOf(Dialog popup) {
        // Casts the content frame to ViewGroup and gives null when its first child is some other
        // kind of view.
        View v = ((ViewGroup) popup.findViewById(android.R.id.content)).getChildAt(0);
        return v instanceof BottomPanelView ? (BottomPanelView) v : null;
    }

    /**
     * Idling after the click lets the transaction or dialog the click posted take effect before
     * the caller asserts.
     */
    void Click(int id) {
        studio.findViewById(id).performClick();
        Idle();
    }

    @Test
    public void MixerButtonOpensAndClosesTheBottomPanelMixer() {
        // The first click opens the mixer as window 2 and the engine gets a surface whose first
        // two fields are 2 and 0; a second click on the same button closes the panel and the
        // engine is told the surface is gone.
        Click(R.id.mixer_button);
        assertEquals(2, Panel().whichWindow);
        assertTrue(Panel().getView() instanceof BottomPanelView);
        assertTrue(EngineLog.Last("OnSurfaceCreated").startsWith("OnSurfaceCreated(2,0,"));
        Click(R.id.mixer_button);
        assertNull(Panel());
        assertTrue(EngineLog.Last("OnSurfaceDestroyed").startsWith("OnSurfaceDestroyed(2,"));
    }

    @Test
    public void KeyboardButtonOpensTheKeyboardAndMixerSwapsIt() {
        Click(R.id.midikeyboard_button);
        assertEquals(0, Panel().whichWindow);
        // Only one panel exists under the tag, so pressing the mixer while the keyboard shows
        // switches that panel from window 0 to window 2.
        Click(R.id.mixer_button);
        assertEquals(2, Panel().whichWindow);
    }

    @Test
    public void MixerStripSlidesIntoTheRightPaneAndBack() {
        Click(R.id.button_togglemixer);
        Fragment strip = studio.getFragmentManager().findFragmentByTag("the_mixerstripe");
        assertTrue(strip.isVisible());
        // After the slide the right pane is exactly the strip's width and the engine has logged
        // the end of the animation; the second toggle removes the fragment and the pane drops back
        // to zero width.
        assertEquals(MixerStripeFragment.Width(), studio.findViewById(R.id.container_rightpane).getWidth());
        assertNotNull(EngineLog.Last("OnAnimationFinished"));
        Click(R.id.button_togglemixer);
        assertFalse(strip.isAdded());
        assertEquals(0, studio.findViewById(R.id.container_rightpane).getWidth());
    }

    @Test
    public void EngineOpensABottomPanelWindowAndItGetsTouches() {
        // The engine asks for window type 5 docked at 77, and the panel keeps 77 as its
        // dockWindow.
        studio.CreateAndroidHostWindow(5, 77);
        Idle();
        assertEquals(77, Panel().dockWindow);
        String created = EngineLog.Last("OnSurfaceCreated");
        assertTrue(created.startsWith("OnSurfaceCreated(5,77,"));
        // Keeps the last comma-separated field of the log line minus its closing parenthesis: for
        // "OnSurfaceCreated(5,77,9)" root is "9", and a touch down at (10,20) must reach the
        // engine tagged with that same root.
        String root = created.substring(created.lastIndexOf(',') + 1, created.length() - 1);
        long t = SystemClock.uptimeMillis();
        Panel().getView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 20, 0));
        assertEquals("Touch(" + root + ",0,0,10,20,1)", EngineLog.Last("Touch"));
    }

    @Test
    public void EnginePopupWindowIsSizedFromItsCreateInfoAndReportsItsClosing() {
        // The create info carries 400 and 300 as its first two fields, and the popup's window
        // attributes take exactly that width and height.
        long info = ShadowNativeWindowHost.NewCreateInfo(400, 300, 4, 0, 0);
        studio.CreateAndroidHostWindow(StudioActivity.AndroidJavaWindowTypePopup, info);
        Idle();
        Dialog popup = LastPopup();
        assertEquals(400, popup.getWindow().getAttributes().width);
        assertEquals(300, popup.getWindow().getAttributes().height);
        // A back key does not close the popup; only dismiss does, and it reports the info handle
        // plus 0x70000000, so an info of 5 would be logged as 1879048197.
        popup.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(popup.isShowing());
        popup.dismiss();
        Idle();
        assertEquals("DestroyNativePopupWindowOnDismiss(" + (0x70000000L + info) + ")", EngineLog.Last("DestroyNativePopupWindowOnDismiss"));

        // closed by the engine itself: nothing to report back
        studio.CreateAndroidHostWindow(StudioActivity.AndroidJavaWindowTypePopup, ShadowNativeWindowHost.NewCreateInfo(-1, -1, 0, 0, 0));
        Idle();
        Dialog second = LastPopup();
        // When the engine itself asks the view to close, the dialog goes away but nothing is
        // reported, so the count stays at the single entry from the first popup.
        ViewOf(second).OnDestroyRequested();
        Idle();
        assertFalse(second.isShowing());
        assertEquals(1, EngineLog.Count("DestroyNativePopupWindowOnDismiss"));
    }

    @Test
    public void QuickGrooveOpensTheEnginesPopup() {
        studio.ShowQuickGrooveDialog();
        Idle();
        assertNotNull(EngineLog.Last("ShowQuickGroove"));
        Dialog popup = LastPopup();
        assertTrue(popup.isShowing());
        // The quick groove popup the engine opens is its window 998.
        assertEquals(998, ViewOf(popup).whichWindow);
    }

    @Test
    public void EngineContextMenuAnswersOnce() {
        studio.CreateAndroidHostWindow(0, 0);
        Idle();
        ((BottomPanelView) Panel().getView()).ShowContextMenu(50, 80, new String[]{"Cut", "Copy"}, new int[]{0, 0}, new long[]{11, 22}, 0, true, -1);
        ((LinearLayout) nTrackPopupMenu.instance.window.getContentView()).getChildAt(1).performClick();
        Idle();
        assertEquals("MenuItemSelected(1,22)", EngineLog.Last("MenuItemSelected"));
        assertEquals(1, EngineLog.Count("MenuItemSelected"));
    }

    @Test
    public void BackClosesTheEffectPanelThenTheBottomPanel() {
        Click(R.id.mixer_button);
        // With the mixer open and an effect box on top, back goes innermost first: the first press
        // removes the effect box and keeps the mixer, the second closes the mixer, and neither
        // finishes the activity.
        studio.getFragmentManager().beginTransaction().add(R.id.container_effect_panel, new EffectBox()).commitNow();
        studio.onBackPressed();
        Idle();
        assertNull(studio.getFragmentManager().findFragmentById(R.id.container_effect_panel));
        assertNotNull(Panel());
        studio.onBackPressed();
        Idle();
        assertNull(Panel());
        assertFalse(studio.isFinishing());
    }

    /** Stands for the engine's effect box in the effect panel. */
    public static class EffectBox extends Fragment {
        @Override
        public View onCreateView(android.view.LayoutInflater inflater, ViewGroup container, android.os.Bundle state) {
            // A bare view is enough, since the test only checks that the fragment is added and
            // then removed.
            return new View(getActivity());
        }
    }

    @Test
    public void HelpMenuStartsTheTutorialOrOpensTheHelpPage() {
        Click(R.id.button_togglehelp);
        ((ListPopupMenu) nTrackPopupMenu.instance).GetItemView(0).performClick();
        assertNotNull(EngineLog.Last("StartTutorial"));
        assertTrue(studio.IsTutorialRunning());

        Click(R.id.button_togglehelp);
        ((ListPopupMenu) nTrackPopupMenu.instance).GetItemView(1).performClick();
        Idle(); // the studio goes on running
        Intent page = shadowOf(studio).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://docs.example/help/manual-android.php", page.getDataString());
        assertFalse(studio.isFinishing());
    }

    @Test
    public void HelpButtonIntentExtraHidesAndShowsIt() {
        Intent hide = new Intent(Intent.ACTION_MAIN).putExtra("ntrack_intent_show_button", "false");
        // The extra is read as the strings "false" and "true", both when the activity is created
        // and when a later intent arrives through newIntent.
        ActivityController<StudioActivity> c = Robolectric.buildActivity(StudioActivity.class, hide).setup();
        Idle();
        assertEquals(View.GONE, c.get().findViewById(R.id.button_togglehelp).getVisibility());
        c.newIntent(new Intent(Intent.ACTION_MAIN).putExtra("ntrack_intent_show_button", "true"));
        assertEquals(View.VISIBLE, c.get().findViewById(R.id.button_togglehelp).getVisibility());
    }

    @Test
    public void TutorialDialogsAnswerContinueOrFinish() {
        // At 40 the dialog has both continue and finish; continue reports 0 with the progress and
        // closes it. At 100 there is no continue button, and finish reports 1 with the progress.
        studio.ShowSkipFinishTutorial(40);
        Idle();
        Dialog partial = Last(R.id.button_finish_tutorial);
        partial.findViewById(R.id.button_continue_tutorial).performClick();
        assertEquals("OnTutorialFinishResume(0,40)", EngineLog.Last("OnTutorialFinishResume"));
        assertFalse(partial.isShowing());

        studio.ShowSkipFinishTutorial(100);
        Idle();
        Dialog done = Last(R.id.button_finish_tutorial);
        assertNull(done.findViewById(R.id.button_continue_tutorial));
        done.findViewById(R.id.button_finish_tutorial).performClick();
        assertEquals("OnTutorialFinishResume(1,100)", EngineLog.Last("OnTutorialFinishResume"));
        assertFalse(done.isShowing());
    }

    @Test
    public void TutorialDialogClosesWhenTheStudioIsDestroyed() {
        // A separate controller lets the test drive this activity through destroy; the tutorial
        // dialog must be dismissed with it rather than left showing.
        ActivityController<StudioActivity> c = Robolectric.buildActivity(StudioActivity.class).setup();
        c.get().ShowSkipFinishTutorial(40);
        Idle();
        Dialog partial = Last(R.id.button_finish_tutorial);
        c.pause().stop().destroy();
        Idle();
        assertFalse(partial.isShowing());
    }

    @Test
    public void TutorialButtonRectIsTheMixerStripButtonOnScreen() {
        View b = studio.findViewById(R.id.button_togglemixer);
        int[] at = new int[2];
        b.getLocationOnScreen(at);
        // The tutorial asks by the enum's ordinal and gets {x, y, width, height} on screen, so a
        // button at (12, 40) sized 48 by 48 gives {12, 40, 48, 48}; a width above zero shows
        // layout has run.
        int[] rect = studio.GetTutorialButtonScreenRect(StudioActivity.TutorialButton.TutorialButtonMixerStripe.ordinal());
        assertArrayEquals(new int[]{at[0], at[1], b.getWidth(), b.getHeight()}, rect);
        assertTrue(rect[2] > 0);
    }
}
