/*
 * Hosts the main studio screen and coordinates its fragments, dialogs, purchases and incoming
 * intents. onCreate inflates the layout, wires the right-side buttons, builds the purchase manager
 * and re-binds restored fragments by tag. onResume queues creation of the transport and namebar as
 * native startup tasks, and OnFirstDraw adds the timeline a second after the first frame. A right
 * pane slides in and out for the mixer stripe and the Songtree panels; the field that is non-null
 * records which Songtree stage is showing. A bottom container holds either the on-screen panel
 * fragment or the spectrum tuner. Shared intents are resolved off the UI thread and then imported
 * in place or copied into the storage folder.
 */
package com.taltabex.studio;

import android.accounts.AccountManager;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.text.InputFilter;
import android.text.InputType;
import android.text.format.Time;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.core.content.FileProvider;

import com.google.android.gms.common.AccountPicker;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.taltabex.audioroute.AudioModule;
import com.taltabex.audioroute.AudioRouteHostController;
import com.taltabex.audioroute.AudiorouteActivityController;
import com.taltabex.common.AnalyticsTracker;
import com.taltabex.common.AnrSupervisor;
import com.taltabex.common.AppStartTime;
import com.taltabex.common.AudioDevice;
import com.taltabex.common.FakeTouch;
import com.taltabex.common.FileUriUtils;
import com.taltabex.common.FileUtils;
import com.taltabex.common.FilebrowserFragment;
import com.taltabex.common.FilebrowserHandler;
import com.taltabex.common.NativeUtility;
import com.taltabex.common.NativeView;
import com.taltabex.common.NativeWindowHost;
import com.taltabex.common.NextDrawListener;
import com.taltabex.common.PerformActionOnThread;
import com.taltabex.common.PrefManager;
import com.taltabex.common.PurchaseManagerBase;
import com.taltabex.common.QuickAlert;
import com.taltabex.common.RenderingUtils;
import com.taltabex.common.WindowDelegateCallback;
import com.taltabex.common.nString;
import com.taltabex.common.nTrackBaseActivity;
import com.taltabex.common.nTrackLog;
import com.taltabex.common.nTrackSubscriptionInfo;
import com.taltabex.common.ntrackapi.NtrackApi;
import com.taltabex.common.ntrackapi.PromoCodeResponse;
import com.taltabex.common.utils.CryptoUtils;
import com.taltabex.common.utils.RateApp;
import com.taltabex.diapason.DiapasonApp;
import com.taltabex.songtree.RecorderHelper;
import com.taltabex.songtree.SongtreeApi;
import com.taltabex.songtree.SongtreeCommunityFragment;
import com.taltabex.songtree.SongtreeCoverListFragment;
import com.taltabex.songtree.SongtreeLoginDialog;
import com.taltabex.songtree.SongtreeOverdubbingPanel;
import com.taltabex.songtree.SongtreeStudioWizard;
import com.taltabex.songtree.SongtreeUploadDialog;
import com.taltabex.songtree.SongtreeUrl;
import com.taltabex.songtree.SongtreeUtils;
import com.taltabex.songtree.dummy.CoverArtistItemsList;
import com.taltabex.studio.pro.PurchaseManagerStudioPro;
import com.taltabex.tuner.TunerFragment;
import com.taltabex.tuner.TunerProManager;
import com.taltabex.tuner.TunerSurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class StudioActivity extends nTrackBaseActivity
		implements FilebrowserHandler, FilebrowserFragment.FilebrowserListener, TunerProManager, PurchaseManagerBase.PurchaseListener, ToolChangedDelegate, BounceDialog.BounceDialogListener, FragmentViewListener, AudioDevice.AudioDeviceListener
		, SongtreeStudioWizard.OnFragmentInteractionListener, SongtreeCoverListFragment.OnCoverListFragmentInteractionListener, SongtreeOverdubbingPanel.OnFragmentInteractionListener, SongtreeLoginDialog.LoginPurchaseListener, SaveDialog.SaveDialogListener
{


	/**
	 * Log tag used by only some of the log calls; most of them pass the literal "Studio" instead.
	 */
	private static final String TAG = "Studio";

	/**
	 * Set in onCreate according to the application variant. onCreate returns before this
	 * assignment when the native library failed to load or CreateOk fails, which is the case the
	 * null checks in some callers cover.
	 */
	public PurchaseManagerStudio purchaseManager = null;

	/**
	 * Integer preference read by onBackPressed; the four constants below are the values its switch
	 * understands, and any other stored value behaves like BACK_BUTTON_EXIT.
	 */
	public static final String BACK_BUTTON_PREF = "ntrack_studio_back_button_behaviour";
	public static final int BACK_BUTTON_EXIT = 0;
	public static final int BACK_BUTTON_ASK = 1;
	public static final int BACK_BUTTON_UNDO = 2;
	public static final int BACK_BUTTON_NOTHING = 3;

	public static final String LANGUAGE_PREF = "LanguageOverride";

	/**
	 * Persisted counter raised once per OnPurchaseFailed call and never reset in this class, so
	 * the reported attempt count keeps growing across launches.
	 */
	private static final String PURCHASE_FAILURE_COUNT_PREF = "ntrack_purchase_failures_counter";

	/**
	 * Created lazily by CreateTransport, or found again under the tag "the_transport" when the
	 * activity is rebuilt from saved state.
	 */
	private TransportFragment transport = null;
	private FragmentManager fragManager = null;

	private MixerStripeFragment mixerStripe = null;

	/**
	 * Current bottom-panel fragment, tagged "the_midikeyboard". Its whichWindow field records
	 * which host window it shows, so ToggleBottomPanelLegacy can tell whether a second press
	 * should close it.
	 */
	private BottomPanelFragment midiKeyboard = null;

	/**
	 * Spectrum-mode TunerFragment shown in the bottom container under the tag "the_equalizer";
	 * built in ToggleEqualizer and found again by tag after a restore.
	 */
	private TunerFragment equalizer = null;
	/**
	 * Set by ShowTransport; onResume shows the transport container again whenever it was left
	 * hidden.
	 */
	private boolean isTransportHidden = false;

	/**
	 * Window-type code that native code passes to CreateAndroidHostWindow; this value routes to a
	 * floating NativeWindowHost instead of a bottom panel.
	 */
	public static final int AndroidJavaWindowTypePopup = 998;
	public static final int AndroidJavaWindowTypeFragment = 999;

	FakeTouch fakeTouch = null;

	/**
	 * True when onCreate found saved state; onResume then closes and drops any restored bottom
	 * panel.
	 */
	boolean resumedInstance = false;
	/**
	 * Marks a mixer stripe recovered from saved state; CheckResetMixerStripe removes it once
	 * before the first toggle, so the next toggle builds a fresh instance.
	 */
	boolean mixerStripeRestoredInstance = false;


	/**
	 * Static fields outlive a single activity instance and last for the whole process.
	 */
	static AnrSupervisor anrSupervisor;
	EnterDesktopModeReceiver enterDesktopModeReceiver;
	/**
	 * Once true, onResume no longer starts FakeTouch, even after leaving desktop mode; only the
	 * exit broadcast restarts it.
	 */
	static boolean hadEverDesktopMode;
	/**
	 * Guards against queuing the SDK initialization task more than once per process.
	 */
	static boolean facebookInit = false;
	/**
	 * Time of the last start-audio prompt, used by showStartAudioView to skip the dialog for one
	 * minute.
	 */
	static long lastSplashShow = 0;

	static final String SONGTREE_BUTTON_EVER_CLICK = "SONGTREE_BUTTON_EVER_CLICK";

	protected AudiorouteActivityController audioRouteController;
	protected AudioRouteHostController audioRouteHostController;

	/**
	 * Holds the file browser fragment, the file to open after saving, and the latency,
	 * subscription and import dialogs used throughout the activity.
	 */
	RecorderHelper helper = new RecorderHelper();

	/**
	 * Passed to SongtreeApi.SetupServers; its completion callback ignores the success flag.
	 */
	private SongtreeApi.RequestListener apiRequestListener = new SongtreeApi.RequestListener()
	{
		@Override
		public void OnServerSetupCompleted(boolean success)
		{


		}
	};

	NtrackApi nTrackApi;

	/**
	 * Opens the account chooser limited to "com.google" accounts. The chosen name comes back
	 * through onActivityResult under request code 2112, which then opens ShowRedeemDialog for that
	 * account.
	 */
	void RedeemCode()
	{
		Intent intent = AccountPicker.newChooseAccountIntent(null, null,
				new String[] { "com.google" },
				true, null, null, null, null);
		startActivityForResult(intent, 2112);
	}

	/**
	 * Builds and shows the code-entry dialog. The AllCaps filter upper-cases whatever is typed,
	 * and Activate sends the account and code to NtrackApi, whose reply arrives in apiListener.
	 */
	AlertDialog ShowRedeemDialog(final String account)
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle("Insert activation code");
		alert.setMessage("The code will be activated for " + account);

		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_TEXT);
		input.setText("");
		input.setFilters(new InputFilter[]{new InputFilter.AllCaps()});

		alert.setView(input);


		alert.setPositiveButton("Activate", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				String promocode = input.getText().toString();

				// An empty code only shows a toast and sends no request; the dialog still closes,
				// as any AlertDialog button does by default.
				if (promocode == null || promocode.isEmpty())
				{
					Toast.makeText(input.getContext(), "Please insert a valid code", Toast.LENGTH_SHORT).show();
				} else
				{
					nTrackApi.VerifyPurchase(account, promocode).SetListener(apiListener).Start();
				}


			}
		});

		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{

			}
		});

		AlertDialog dial = alert.show();
		return dial;

	}


	void CodeError(final String s, final String raw)
	{
		QuickAlert.Error("Activation", s, "Response: " + raw);
	}


	/**
	 * Handles the server reply for a code. A reply that does not parse becomes a connection error.
	 * A positive result must carry a signature that verifies against the embedded public key
	 * before the product id unlocks a level. A negative result is explained by its error code.
	 */
	NtrackApi.Listener apiListener = new NtrackApi.Listener()
	{
		@Override
		public void OnResponseReceived(String account, String promocode, String response)
		{
			PromoCodeResponse rr = PromoCodeResponse.FromString(response);

			if (!rr.valid)
			{
				CodeError("Something went wrong. Please check your connection and retry. ", rr.raw);
				return;
			}

			if (rr.result)
			{
				String buffer = account + rr.product;

				if (!CryptoUtils.VerifySignature(buffer, rr.signature, "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAxwOallniV0iWOAAIf8TGqqbxAT6+WSFKh68GsOhGn5/bsQg81Tky0qQvDIJA/7dBjJRo0SM7W71YX8N/3AeJRzuhHjBPGy6YFn2KkVeCW+HW5K/Pbi61oVTU+698ly7y0pNCxJ00tHADVBM2QHJvbQGybtGzVs+NtVPpyJ5jwrBkpItMEOPY8MPd0ht2Iu8w1UkF69gkByhn6b8x+d4PjgHa4LjMlixRmYoHkjJF9hzPGuYM8qrHhGNDk+6+qe3y6eoM+CxYnVh5XyDTLs66xzn8JWZvQrl+BpuCds1G2FN3IfSkyokFjRprsN607FoBYRxPKWJircVI+PIEMXt4BQIDAQAB"))
				{
					CodeError("Code activation error, cannot trust server.", rr.raw);
					return;
				}

				// The product id chooses the level handed to SetPromoCodeActive: "10059" gives
				// level 1 with the STANDARD message, and "10060" gives level 2 with the PRO
				// message. Any other id is rejected even when its signature verified.
				if (rr.product.equals("10059"))
				{
					QuickAlert.Simple("STANDARD version is now unlocked. Have fun!");
					purchaseManager.SetPromoCodeActive(1, account, promocode);
				} else if (rr.product.equals("10060"))
				{
					QuickAlert.Simple("PRO version is now unlocked. Have fun!");
					purchaseManager.SetPromoCodeActive(2, account, promocode);
				} else
				{
					CodeError("Something went wrong. Unknown purchase level.", rr.raw);
				}
			} else
			{
				// -101 and -102 get specific messages; every other error code falls back to the
				// generic message with the raw response attached.
				if (rr.errorCode == -101)
					QuickAlert.Simple("The code is not valid. Please retry.");
				else if (rr.errorCode == -102)
					QuickAlert.Simple("The code is already associated to a different account.");
				else
					CodeError("Cannot verify the code, please check your connection and retry", rr.raw);
			}

		}
	};


	/**
	 * Set in onStart from DiapasonApp.needsMigration and consumed once by the next onResume.
	 */
	boolean promptMigration = false;

	/**
	 * Order matters here: the timing log runs before super.onCreate, and the early returns leave
	 * every later field unset. The purchase manager is created here so that onStart and onResume
	 * can use it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{

		mixerStripeRestoredInstance = false;

		// The flag is already true when the activity is being created again in the same process,
		// so the clock restarts and the logged time measures this creation instead of the process
		// start.
		if (DiapasonApp.activityCreated)
		{
			AppStartTime.ResetTime();
		}

		long startup = SystemClock.uptimeMillis() - AppStartTime.Get();
		nTrackLog.i("AppStart", "StudioActivity::onCreate " + (DiapasonApp.activityCreated ? "" : "1st ") + Long.toString(startup) + " ms");
		AnalyticsTracker.SendEvent("AppStart", "StudioActivityOnCreate", "Start", startup);

		super.onCreate(savedInstanceState);

		// After a native library failure nothing else is initialized; onNewIntent, the desktop
		// receiver and onStop test the same flag.
		if (DiapasonApp.libraryLoadingError)
			return;

		// Static hook that now points at the newest instance; each creation overwrites it.
		SongtreeLoginDialog.loginPurchaseListener = this;


		audioRouteController = AudiorouteActivityController.getInstance();

		audioRouteController.setModuleLabel(getApplicationName(this));
		audioRouteController.setModuleImage(((BitmapDrawable) getResources().getDrawable(R.drawable.icon_studio_8)).getBitmap());

		audioRouteController.setListener(new AudiorouteActivityController.Listener()
		{
			@Override
			public void onRouteConnected()
			{

			}

			@Override
			public void onRouteDisconnected()
			{

			}

			@Override
			public AudioModule createAudioModule()
			{
				return new AudioModulenTrack();
			}
		});


		LaunchAppirater();



		Log.i("Studio", "DIALOG - activity oncreate");

		// A failed CreateOk leaves the activity without a layout; onStart and onResume stop early
		// through checkCreateOk.
		if (!CreateOk())
			return;

		CheckHelpButtonIntent(getIntent());

		fragManager = getFragmentManager();

		GetApplication().CheckForStorageState();

		try
		{
			// A missing layout resource marks the creation as failed and quits, instead of
			// crashing.
			setContentView(R.layout.studio);
		} catch (Resources.NotFoundException generalFailure)
		{
			setCreateFailed();
			nTrackLog.i("Studio", "Error setting content view, quitting");
			return;
		}
		final View timelineSplash = findViewById(R.id.timeline_splash);

		if (timelineSplash != null)
			((TextView) timelineSplash).setText(nString.get(74));

		// Wires the mixer, Songtree and help buttons; it must run after setContentView because it
		// looks those views up by id.
		AdjustLayoutToScreenSize();
		SetupNotificationSystem();




		// On a restore the FragmentManager has already recreated the fragments, so the fields are
		// re-bound by tag. DoResetRightPane zeroes the pane's width and translations, and
		// CreateFragments adds only what is still missing.
		if (savedInstanceState != null)
		{
			DoResetRightPane();
			Log.d("Studio", "DIALOG - we have a saved instance state");
			transport = (TransportFragment) fragManager.findFragmentByTag("the_transport");
			if (transport != null)
				transport.SetToolChangedDelegate(this);

			mixerStripe = (MixerStripeFragment) fragManager.findFragmentByTag("the_mixerstripe");
			if (mixerStripe != null)
			{
				mixerStripeRestoredInstance = true;
			}

			helper.filebrowser = (FilebrowserFragment) fragManager.findFragmentByTag("the_filebrowser");


			equalizer = (TunerFragment) fragManager.findFragmentByTag("the_equalizer");
			midiKeyboard = (BottomPanelFragment) fragManager.findFragmentByTag("the_midikeyboard");

			resumedInstance = true;

			// A restored file browser needs its handler set again, because the handler link is not
			// part of the saved state.
			if (helper.filebrowser != null)
			{
				helper.filebrowser.SetFilebrowserHandler(this);
			}

			CreateFragments();
		} else
		{
			resumedInstance = false;
			Log.d("Studio", "DIALOG - NO saved instance state");

			// A launch that sets up a Songtree parent song suppresses the subscription invite on
			// the next inventory refresh.
			boolean isSongtreeLaunch = SongtreeUtils.SetupParentSong(getIntent(), false);
			if (isSongtreeLaunch)
			{
				skipSubscriptionInvite = true;
			}
		}

		audioRouteController.onActivityCreated(this, false);
		audioRouteHostController = new AudioRouteHostController();


		// The demo and default variants both use PurchaseManagerStudio; only the Pro variant gets
		// PurchaseManagerStudioPro.
		if (GetApplication().IsStudioDemo())
		{
			purchaseManager = new PurchaseManagerStudio();
		} else if (GetApplication().IsStudioPro())
		{
			purchaseManager = new PurchaseManagerStudioPro();
		} else
		{
			purchaseManager = new PurchaseManagerStudio();
		}

		SetupSongtreeStuff();

		fakeTouch = new FakeTouch();

		nTrackApi = NtrackApi.Create();

		// Starts the pulsing Songtree button, unless the preference says it was ever clicked.
		AnimateSongtreeButton(true);

		CheckIntents(getIntent());


		long startup2 = SystemClock.uptimeMillis() - AppStartTime.Get();
		nTrackLog.i("AppStart", "StudioActivity::onCreate " + (DiapasonApp.activityCreated ? "finished " : "1st finished ") + Long.toString(startup2) + " ms");
		AnalyticsTracker.SendEvent("AppStart", "StudioActivityOnCreate", "Finish", startup2);

	}


	private native void ClosePopupKnobs();


	private native void AbortAndCleanupLoopPlayerAsyncLoading();

	/**
	 * Starts a chain that waits for the decor view, then its next draw, then the front of the main
	 * queue, then reports startup time, and finally creates the timeline one second later.
	 * onResume passes true only for the first resume in the process.
	 */
	void OnFirstDraw(boolean didReset)
	{
		// A one-element array lets the lambdas flip a shared flag. Each OnFirstDraw call makes a
		// new array, so the flag only guards its own chain.
		final boolean[] sent = {false}; // persists across the ready→post lambdas
		final Handler handler = new Handler();
		final Window wnd = this.getWindow();

		WindowDelegateCallback.onDecorViewReady(wnd, () -> scheduleFirstDrawQueue(wnd, handler, didReset, sent));
	}

	/**
	 * While a draw listener is pending, later calls return early; queueStartupWork clears the flag
	 * once the draw has happened.
	 */
	private void scheduleFirstDrawQueue(Window wnd, Handler handler, boolean firstDraw, boolean[] sent)
	{
		if (isStartupQueueTriggered)
			return;

		isStartupQueueTriggered = true;

		View decorView = wnd.getDecorView();
		NextDrawListener nextDraw = new NextDrawListener();
		nextDraw.addNextDrawListener(decorView, () -> queueStartupWork(handler, firstDraw, sent));
	}

	private void queueStartupWork(Handler handler, boolean firstDraw, boolean[] sent)
	{
		isStartupQueueTriggered = false;

		// Posting at the front of the queue makes the measurement run before messages that are
		// already waiting.
		handler.postAtFrontOfQueue(() -> reportStartupTime(firstDraw, sent));
	}

	private void reportStartupTime(boolean firstDraw, boolean[] sent)
	{
		if (firstDraw && !sent[0]) // first time we get here after a fresh launch
		{
			sent[0] = true;

			long diff = SystemClock.uptimeMillis() - AppStartTime.Get();
			// Only times under 40000 ms are recorded. Over 9000 ms a non-fatal "Slow app startup"
			// is also logged, so 12000 ms sets the key and records the exception, while 50000 ms
			// records nothing.
			if (diff < 40000)
			{
				nTrackLog.i("AppStart", "OnFirstDraw " + Long.toString(diff) + " ms");
				AnalyticsTracker.SendEvent("OnFirstDraw", "OnFirstDraw", "Finish", diff);

				FirebaseCrashlytics.getInstance().setCustomKey("App startup time", diff);
				if (diff > 9000)
				{
					FirebaseCrashlytics.getInstance().recordException(new Exception("Slow app startup"));
					FirebaseCrashlytics.getInstance().checkForUnsentReports();
				}
			}
		}

		// Timeline creation waits 1000 ms after the first frame. If the activity is finishing by
		// then, pending startup tasks are cleared instead.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				if (isFinishing() || isDestroyed())
				{
					NativeUtility.ClearStartupTasks();
				} else
				{
					CreateTimeline();
				}
			}
		}, 1000);
	}

	boolean isStartupQueueTriggered = false;
	boolean notificationSystemStarted = false;
	boolean resumeResetStartTime = false;

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);

		Log.d("Studio", "DIALOG - activity onRestoreInstanceState");

		// Purchase setup starts here as well as in onStart, so a restored activity sets up billing
		// too.
		if (purchaseManager != null)
			purchaseManager.StartSetup(this, this);

	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		Log.d("Studio", "DIALOG - activity onSaveInstanceState");
		super.onSaveInstanceState(outState);
	}


	@Override
	protected void onStart()
	{
		super.onStart();

		SetPerformanceMode();

		Log.d("Studio", "DIALOG - activity onStart");

		if (purchaseManager != null)
			purchaseManager.StartSetup(this, this);

		CheckBetaExpired();

		// Checked on every start; the prompt itself is shown from onResume.
		promptMigration = DiapasonApp.needsMigration();

		if (!checkCreateOk()) return;

		if (!DiapasonApp.IsTunerStatic())
		{
			// Queued with -3000 as the task's second argument, alongside LaunchAppirater's -1500
			// and the import's -3100, and only when the app is not running as the tuner.
			if (!facebookInit)
			{
				facebookInit = true;
				NativeUtility.EnqueStartupTask(() ->
				{
					com.facebook.FacebookSdk.setAutoInitEnabled(true);
					com.facebook.FacebookSdk.fullyInitialize();
				}, -3000);
			}
		}


	}

	/**
	 * On Android N and later, asks the window for sustained performance mode when the device
	 * supports it; called from both onStart and onResume.
	 */
	@TargetApi(Build.VERSION_CODES.N)
	void SetPerformanceMode()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
		{
			PowerManager pMgr = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
			if (pMgr.isSustainedPerformanceModeSupported())
			{
				getWindow().setSustainedPerformanceMode(true);
			}
		}
	}

	/**
	 * Logs timing, registers the desktop-mode receiver, refreshes purchases, and queues the
	 * transport, namebar and subscription check as startup tasks before starting the first-draw
	 * chain.
	 */
	@Override
	protected void onResume()
	{

		// onPause sets this flag, so coming back from the background restarts the startup clock
		// and the logged times measure this resume.
		if (resumeResetStartTime)
		{
			AppStartTime.ResetTime();
			resumeResetStartTime = false;
		}

		// Read before it is set to true, so it is false only on the first resume in the process;
		// that drives the "1st" log label and OnFirstDraw(true).
		boolean activityCreated = DiapasonApp.activityCreated;

		DiapasonApp.activityCreated = true;

		long startup = SystemClock.uptimeMillis() - AppStartTime.Get();
		nTrackLog.i("AppStart", "StudioActivity::onResume " + (activityCreated ? "" : "1st ") + Long.toString(startup) + " ms");
		AnalyticsTracker.SendEvent("AppStart", "StudioActivityOnResume", "Start", startup);

		super.onResume();

		SetPerformanceMode();

		GetStringDialog.Close();

		if (!checkCreateOk()) return;


		if (enterDesktopModeReceiver == null)
			enterDesktopModeReceiver = new EnterDesktopModeReceiver();

		// Registered on every resume and unregistered in onPause, so the two calls must stay
		// paired.
		IntentFilter filter = new IntentFilter("android.app.action.ENTER_KNOX_DESKTOP_MODE");
		filter.addAction("android.app.action.EXIT_KNOX_DESKTOP_MODE");

		this.registerReceiver(enterDesktopModeReceiver, filter);


		// FakeTouch starts only when the device is not in desktop mode now and has not been during
		// this process.
		if (!IsDesktopMode() && !hadEverDesktopMode)
		{
			if (fakeTouch != null)
				fakeTouch.Start();
		}

		QuickAlert.SetContext(this);

		audioRouteController.onResume();

		purchaseManager.queryPurchases();


		if (isTransportHidden)
			ShowTransportFragment();


		// A bottom panel restored from saved state is closed at once and forgotten.
		if (resumedInstance)
		{
			if (midiKeyboard != null)
			{
				midiKeyboard.ClosePanelNow();
				midiKeyboard = null;
			}
		}

		// The flag is set after the first resume and cleared in onDestroy, so later resumes of the
		// same instance skip this call.
		if (!notificationSystemStarted)
			SetupNotificationSystem();

		notificationSystemStarted = true;

		// Posted to the main looper so the migration prompt runs after onResume returns.
		if (promptMigration)
		{
			promptMigration = false;
			final Activity pthis = this;
			new Handler(Looper.getMainLooper()).post(new Runnable()
			{
				@Override
				public void run()
				{
					DiapasonApp application = (DiapasonApp) getApplication();
					application.checkPromptMigration(pthis);
				}
			});
		}


		// These run later as startup tasks and onPause clears the queue; the two wrappers check
		// isFinishing and isDestroyed because the activity may be gone when a task runs.
		NativeUtility.EnqueStartupTask(this::createTransportSafely);
		NativeUtility.EnqueStartupTask(this::createNamebar);
		NativeUtility.EnqueStartupTask(() -> GetPurchaseManager().CheckSubscription(this));

		long startup2 = SystemClock.uptimeMillis() - AppStartTime.Get();
		nTrackLog.i("AppStart", "StudioActivity::onResume " + (activityCreated ? "finished " : "1st finished ") + Long.toString(startup2) + " ms");
		AnalyticsTracker.SendEvent("AppStart", "StudioActivityOnResume", "Finish", startup2);

		OnFirstDraw(!activityCreated);

	}

	/**
	 * Dismisses the subscription invite before super.onDestroy, and clears the flag so a new
	 * instance sets up notifications again.
	 */
	@Override
	protected void onDestroy()
	{
		notificationSystemStarted = false;
		DismissSubscriptionInvite();
		super.onDestroy();
		fakeTouch = null;
		songtreeFragment = null;
	}

	private native void CloseEffectBoxNative();


	/**
	 * Back is consumed in priority order: the Songtree wizard, the Songtree community view, the
	 * effect panel and the bottom panel. Only after those does the stored preference decide.
	 */
	@Override
	public void onBackPressed()
	{
		// While in the wizard stage, back returns from the cover list to the wizard, or closes
		// Songtree if no list is open.
		if (songtreeStudioWizard != null)
		{
			if (songtreeCoverList != null)
				BringBackSongtreeStudioWizard();
			else
				CloseSongtree();
			return;
		} else if (songtreeFragment != null && songtreeFragment.isVisible())
		{

			// The community fragment gets the first chance; if it does not consume back, the flow
			// returns to a hidden cover list, or else to a new wizard.
			if (songtreeFragment.onBackPressed())
				return;


			if (songtreeCoverList != null && !songtreeCoverList.isVisible())
				BringBackCoverList();
			else
				BringBackSongtreeStudioWizard();



			return;
		}


		// Each hide removes the fragment only when it is visible and returns true, which stops
		// further back handling.
		if (HideEffectFragment())
			return;

		if (HideBottomPanelFragment())
			return;

		int behaviour = PrefManager.LoadInt(BACK_BUTTON_PREF, BACK_BUTTON_EXIT);

		// BACK_BUTTON_ASK goes through DoBack, which calls the base implementation; UNDO undoes
		// the last song edit; NOTHING swallows the press; EXIT and unknown values finish through
		// the base class.
		switch (behaviour)
		{
			case BACK_BUTTON_ASK:
				DoBack();
				break;
			case BACK_BUTTON_UNDO:
				Song.Undo();
				break;
			case BACK_BUTTON_NOTHING:
				break;
			case BACK_BUTTON_EXIT:
			default:
				super.onBackPressed();
				break;
		}
	}

	private void DoBack()
	{
		super.onBackPressed();
	}

	@Override
	public boolean IsAdsRemovalPurchased()
	{
		// Always reports ads as removed.
		return true;
	}

	@Override
	public int IsEqualizerVisible()
	{
		// The interface expects an int, so visibility is returned as 1 or 0.
		return equalizer != null && equalizer.isVisible() ? 1 : 0;
	}

	private void SetupSongtreeStuff()
	{
		// Server setup is requested only while the Songtree server list has not been downloaded
		// yet.
		if (!SongtreeUrl.ServerIsDownloaded())
			SongtreeApi.SetupServers(apiRequestListener);
	}

	/**
	 * Tries numbered names from 1 to 1000, inserting the number before the extension; the bare
	 * name is never tried. With base "/s" and "take.wav" it checks "/s/take1.wav", then
	 * "/s/take2.wav", and returns null if all 1000 exist.
	 */
	public static String ComposeNewFilenameAndCheckExists(String base, String filename)
	{
		int counter = 0;
		int max = 1000;

		String extension = getExtension(filename);
		String filenameNoExtension = getFilenameNoExtension(filename);

		while (counter < max)
		{
			counter++;
			String aux = base + "/" + filenameNoExtension + Integer.toString(counter) + extension;
			File f = new File(aux);
			if (!f.exists())
				return aux;
		}

		return null;
	}

	@Override
	public void OnDeviceChanged(int arg)
	{
		// Only device change code 1 dismisses the latency dialog; other codes are ignored.
		if (arg == 1)
		{
			DismissLatencyEstimationDialog();
		}
	}

	@Override
	public void AskToAddStepSequencerTrack(boolean b)
	{
		// The flag is ignored; a step sequencer track is always added with default arguments.
		Song.AddStepSequencerWithInstrument("", 0, 0);
	}


	/**
	 * Returns the text from the last dot, dot included, so "a.b.wav" gives ".wav" and a name
	 * without a dot gives "".
	 */
	static public String getExtension(String name)
	{
		String ext = "";
		if (name.contains("."))
			ext = name.substring(name.lastIndexOf("."));
		return ext;
	}

	/**
	 * Cuts at the last dot, so "song.take.wav" gives "song.take", and a name without a dot is
	 * returned unchanged.
	 */
	static public String getFilenameNoExtension(String name)
	{
		String nameNoExt = name;
		if (name.contains("."))
			nameNoExt = name.substring(0, name.lastIndexOf("."));
		return nameNoExt;
	}


	/**
	 * Written by ShareSgw's background action and read by its continuation on the UI thread.
	 */
	String sgwSaveName = null;

	@Override
	public void CreateAndroidHostWindow(int which, long dockWindow)
	{
		DoAndroidCreateWindowHost(which, dockWindow);
	}

	/**
	 * The popup type goes to a floating native host and type 4 opens Songtree. Every other type
	 * shows in the bottom container, replacing a visible panel or reusing a hidden one.
	 */
	private void DoAndroidCreateWindowHost(int which, long dockWindow)
	{
		if (which == AndroidJavaWindowTypePopup)
		{
			DoAndroidCreateWindowHostCustom(dockWindow, which);

		} else if (which == 4) // songtree
		{
			StartSongtreeCommunity();
		} else
		{


			if (midiKeyboard == null)
				midiKeyboard = CreateBottomPanelFrag();

			// A visible panel is removed, and a fresh one is posted so it is added after the
			// removal transaction; the new one takes over the same tag.
			if (midiKeyboard.isVisible())
			{
				getFragmentManager().beginTransaction();
				FragmentTransaction transaction = getFragmentManager().beginTransaction();
				if (midiKeyboard.isAdded())
				{
					transaction.remove(midiKeyboard);
				}

				midiKeyboard = null;
				transaction.commitAllowingStateLoss();

				new Handler(Looper.getMainLooper()).post(new Runnable()
				{
					@Override
					public void run()
					{
						BottomPanelFragment fr = CreateBottomPanelFrag();
						fr.AddListener(StudioActivity.this);
						fr.whichWindow = which;
						fr.dockWindow = dockWindow;
						getFragmentManager().beginTransaction();
						FragmentTransaction transaction = getFragmentManager().beginTransaction();

						transaction.replace(R.id.container_bottom_panel, fr, "the_midikeyboard");
						transaction.commitAllowingStateLoss();

						midiKeyboard = fr;
					}
				});
			} else
			{
				// A hidden panel is reused: its window and dock values are updated, it is added if
				// it is not already, and the mixer stripe slides out.
				midiKeyboard.whichWindow = which;
				midiKeyboard.dockWindow = dockWindow;
				FragmentTransaction transaction = getFragmentManager().beginTransaction();
				if (!midiKeyboard.isAdded())
				{
					transaction.replace(R.id.container_bottom_panel, midiKeyboard, "the_midikeyboard");
				}
				transaction.commitAllowingStateLoss();
				ShowMixerStripe(false);
			}


		}
	}



	/**
	 * The native popup is anchored to the transport fragment's view, or to its container while the
	 * transport has not been created yet.
	 */
	private void DoAndroidCreateWindowHostCustom(long dockWindow, int which)
	{
		if (which == AndroidJavaWindowTypePopup)
		{
			NativeWindowHost host = new NativeWindowHost();
			View theView = transport != null ? transport.getView() : findViewById(R.id.container_transport);
			host.Display(this, which, dockWindow, theView);
		}
	}





	/**
	 * Copies in 1 KB chunks until read returns -1. The output is closed by try-with-resources, the
	 * input stays open for the caller to close, and any failure is logged and rethrown.
	 */
	final void InputStreamToFile(InputStream in, String file) throws IOException
	{
		try (OutputStream out = new FileOutputStream(new File(file)))
		{
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) != -1)
			{
				out.write(buf, 0, len);
			}

		} catch (Exception e)
		{
			Log.e("MainActivity", "InputStreamToFile exception: " + e.getMessage());
			throw e;
		}
	}

	/**
	 * Queued startup tasks can run after the activity is finishing, so the transport is only
	 * created while the activity is alive.
	 */
	private void createTransportSafely()
	{

		if (!isFinishing() && !isDestroyed())
		{
			CreateTransport();

		}
	}

	private void createNamebar()
	{

		if (!isFinishing() && !isDestroyed())
		{
			CreateNamebar();

		}
	}

	/**
	 * Slides each new fragment's container up from below the screen; the mixer stripe is skipped
	 * because the right-pane animation moves it. Full-width panels close the right pane, stretch
	 * across the screen and hide the right-side buttons once in place.
	 */
	@Override
	public void OnFragmentViewCreated(Fragment theFragment, View createdView, ViewParent parent)
	{

		if (MixerStripeFragment.class.isInstance(theFragment))
			return;

		Log.i("Studio", "CREATED VIEW FOR FRAGMENT " + theFragment.getTag());


		final View toAnimate = (View) parent;

		// Non-full-width fragments start 250 dp below their resting place.
		int offset = RenderingUtils.DipToPix(250);

		RelativeLayout.LayoutParams parms = (RelativeLayout.LayoutParams) toAnimate.getLayoutParams();

		final Fragment fragment = theFragment;
		final View fragmentView = createdView;

		boolean fullWidth = IsFragmentFullWidth(theFragment);
		if (fullWidth)
		{

			ResetRightPane();

			// The tuner uses -1, which becomes the full screen height at the next step; bottom
			// panels start below by their own panel height.
			if (TunerFragment.class.isInstance(theFragment))
			{
				offset = -1;
			} else
			{

				offset = ((BottomPanelFragment) theFragment).GetPanelHeightPixels();
			}

			parms.width = ViewGroup.LayoutParams.MATCH_PARENT;
			// Setting LEFT_OF to 0 clears the rule, so a full-width container is no longer bounded
			// by the right pane.
			parms.addRule(RelativeLayout.LEFT_OF, 0);
		} else
		{
			parms.width = ViewGroup.LayoutParams.WRAP_CONTENT;
			parms.addRule(RelativeLayout.LEFT_OF, R.id.container_rightpane);
		}
		// For example, a 600 px panel with a 120 px transport starts at translationY 720 and
		// animates to 0 in 125 ms.
		int realOffset = -1 == offset ? getResources().getDisplayMetrics().heightPixels : offset;


		toAnimate.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
		final View theView = toAnimate;

		toAnimate.setTranslationY(realOffset + findViewById(R.id.container_transport).getHeight());

		toAnimate
				.animate()
				.setDuration(125)
				.translationY(0)
				.setListener(new AnimatorListenerAdapter()
				{

					@Override
					public void onAnimationStart(Animator animator)
					{
						super.onAnimationStart(animator);


						// The container becomes visible only when the slide starts, so it does not
						// appear at its resting place before being moved down.
						theView.setVisibility(View.VISIBLE);
					}

					@Override
					public void onAnimationEnd(Animator animator)
					{
						try
						{
							if (fullWidth)
								ShowRightPanelFlags(false);

							View synchronizedView = fragmentView;

							// The tuner's native view is nested inside its layout, so it is looked
							// up by id before being told the slide has finished.
							if (TunerFragment.class.isInstance(fragment))
							{
								synchronizedView = synchronizedView.findViewById(R.id.tunerSurfaceView);
							}


							if (NativeView.class.isInstance(synchronizedView))
							{
								NativeView nat = (NativeView) synchronizedView;
								nat.OnAnimationFinished();
							}

						} catch (IllegalStateException i)
						{
							nTrackLog.i("Activity", "IllegalStateException on OnFragmentViewCreated onAnimationEnd");
						}
					}
				});

		toAnimate.bringToFront();

		// The transport updates its buttons for the new view; false means created, and
		// OnFragmentViewDestroyed passes true.
		if (transport != null)
			transport.UpdateButtonsForViews(theFragment, false);

	}

	/**
	 * Closes the right pane for full-width fragments even when the fragment is the mixer stripe.
	 * Only the non-stripe full-width case fades the right-side buttons back in.
	 */
	@Override
	public void OnFragmentViewDestroyed(Fragment theFragment)
	{
		Log.i("Studio", "DESTROYED VIEW FOR FRAGMENT " + theFragment.getTag());

		boolean fullWidth = IsFragmentFullWidth(theFragment);

		if (fullWidth)
		{
			ResetRightPane();
		}

		if (MixerStripeFragment.class.isInstance(theFragment))
			return;

		if (fullWidth)
			ShowRightPanelFlags(true);

		if (transport != null)
			transport.UpdateButtonsForViews(theFragment, true);
	}

	boolean IsFragmentFullWidth(Fragment theFragment)
	{
		return BottomPanelFragment.class.isInstance(theFragment) || TunerFragment.class.isInstance(theFragment);
	}

	/**
	 * Order matters: marketing actions, Songtree links and song files are checked against the same
	 * intent in turn.
	 */
	void CheckIntents(Intent theIntent)
	{
		CheckMarketingNotificationIntent(theIntent);
		CheckSongtreeIntent(theIntent);
		CheckLoadSongIntent(theIntent, false);
	}

	/**
	 * The extra holds the text "true" or "false" and is stored as the ShowHelp preference. A true
	 * return tells onNewIntent to refresh the help button and stop there; ToggleHelp builds this
	 * intent.
	 */
	boolean CheckHelpButtonIntent(Intent intent)
	{
		if (intent == null)
			return false;

		if (intent.hasExtra("ntrack_intent_show_button"))
		{
			PrefManager.SaveBool("ShowHelp", intent.getStringExtra("ntrack_intent_show_button").equals("true"));
			return true;
		}

		return false;
	}

	void CheckSongtreeIntent(Intent theIntent)
	{
		if (theIntent == null)
			return;

		String action = theIntent.getAction();
		Uri data = theIntent.getData();
		String datastring = data != null ? data.toString() : "";

		// If the community view is not visible, MakeSongtreeVisible shows it and the intent is not
		// forwarded; otherwise the visible fragment receives it through onNewIntent.
		if (SongtreeCommunityFragment.IsIntentForMe(this, theIntent))
		{
			if (!MakeSongtreeVisible())
				if (songtreeFragment != null)
					songtreeFragment.onNewIntent(theIntent);
		}
	}


	void CheckMarketingNotificationIntent(Intent theIntent)
	{
		String action = theIntent.getAction();
		if (action == null)
			return;

		// Posting defers the add-on manager until after the current lifecycle call. A missing or
		// non-numeric parameter becomes -1.
		if (action.equals("open_addon"))
		{
			new Handler().post(new Runnable()
			{
				public void run()
				{
					String id = theIntent.getStringExtra("notification_action_parameter");

					int idx = -1;
					if (id != null)
					{
						try
						{
							idx = Integer.parseInt(id);
						} catch (NumberFormatException e)
						{
							idx = -1;
						}
					}

					ShowAddonManager(idx);
				}
			});
		} else if (action.equals("openapp"))
		{
			// open app when was closed
		}

	}

	/**
	 * intentResult is true for file-picker results, where a missing action is accepted. A missing
	 * scheme or data, or a missing action otherwise, falls back to EXTRA_STREAM as sent by share
	 * intents.
	 */
	void CheckLoadSongIntent(Intent theIntent, boolean intentResult)
	{



		if (theIntent == null)
			return;

		String action = theIntent.getAction();
		Uri data = theIntent.getData();
		String datastring = data != null ? data.toString() : "N/A";
		String scheme = theIntent.getScheme();

		boolean failTest = (scheme == null || data == null);
		if (intentResult)
			failTest |= false;
		else
			failTest |= action == null;

		if (failTest)
		{

			data = theIntent.getParcelableExtra(android.content.Intent.EXTRA_STREAM);
			if (data == null)
				return;
		}


		try
		{
			ContentResolver content = getContentResolver();
			String actualName = null;

			// Content URIs and URIs with no scheme take their display name from the resolver,
			// "file" URIs use the last path segment, and any other scheme is ignored.
			if (scheme == null || scheme.compareTo("content") == 0)
			{
				actualName = getContentName(content, data);
				if (actualName == null)
					return;

				Log.v("tag", "Content intent detected: " + action + " : " + datastring + " : " + theIntent.getType() + " : " + actualName);
			} else if (scheme.compareTo("file") == 0)
			{
				String lastPathSegment = data.getLastPathSegment();

				if (lastPathSegment == null)
					return;

				Log.v("tag", "File intent detected: " + action + " : " + datastring + " : " + theIntent.getType() + " : " + lastPathSegment);

				actualName = lastPathSegment;
			} else
			{
				return;
			}

			OnIntentImport(content, data, actualName);

		} catch (Exception e)
		{
			Log.v("Import", "Exception importing file: " + e.toString());
		}
	}

	/**
	 * Resolves the real file path on a background startup task, then continues on the UI thread
	 * with handleImportIntent; the holder carries the path between the two steps.
	 */
	void OnIntentImport(final ContentResolver content, final Uri data, final String actualName)
	{
		final StringHolder holder = new StringHolder();
		holder.theString = null;

		// resolve the real path in the background, then handle the import on the UI thread
		NativeUtility.EnqueAsyncStartupTask(() -> resolveImportPath(holder, data), success -> handleImportIntent(holder, actualName, data, success), -3100);
	}

	private boolean resolveImportPath(StringHolder holder, Uri data)
	{
		try
		{
			holder.theString = FileUriUtils.getPath(this, data);
			return true;
		} catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * A plain substring test, unlike isPathInsideFolder, which compares canonical paths.
	 */
	boolean CheckUriIsInsideFolder(String theString, String storagePath)
	{
		return theString.contains(storagePath);
	}

	/**
	 * A resolved path inside the storage folder is imported in place. Otherwise the URI path is
	 * used, with a "/device_storage/nTrack" prefix swapped for the storage path when that makes it
	 * exist. An existing .sng file asks whether to open it where it is or copy it; everything else
	 * is copied.
	 */
	private void handleImportIntent(StringHolder holder, final String actualName, final Uri data, boolean copyOrDeleteFirst)
	{
		String theString = holder.theString;

		final String myStore = ((DiapasonApp) getApplication()).GetStoragePath();



		if (theString != null && CheckUriIsInsideFolder(theString, myStore))
		{
			ImportFileCurrentLocation(theString, actualName);
			return;
		}

		if (theString == null)
			theString = data.getPath();

		// Keeps the path as it was before the prefix correction; ImportFileCopy uses it only in
		// its analytics event.
		final String uriPath = theString;

		boolean exists = false;

		if (new File(theString).exists())
			exists = true;

		String needCorrection = "/device_storage/nTrack";
		if (!exists && theString.startsWith(needCorrection))
		{
			// For example, "/device_storage/nTrack/demo.sng" becomes the storage path followed by
			// "/demo.sng", but only when that file exists.
			String corrected = theString.replace(needCorrection, myStore);
			if (new File(corrected).exists())
			{
				theString = corrected;
				exists = true;
			}
		}

		final String pathFixedF = theString;

		if (exists && FileUtils.getExtension(theString).toLowerCase().equals("sng"))
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setMessage("Do you want to open the file in file's location or copy it to the TrackDesk folder?");

			builder.setPositiveButton("Open in current location", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					ImportFileCurrentLocation(pathFixedF, actualName);
				}
			});

			builder.setNeutralButton("Copy to TrackDesk folder", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					ImportFileCopy(data, uriPath, actualName);
				}
			});

			AlertDialog alert = builder.create();
			alert.show();
		} else

		{
			ImportFileCopy(data, uriPath, actualName);
		}
	}

	/**
	 * Mutable box that lets the background path lookup hand its result to the UI-thread step.
	 */
	class StringHolder
	{
		public String theString;
	}

	/**
	 * Copies the shared content into the storage folder on a new thread, then imports the copy on
	 * the UI thread. A failed copy is deleted and reported in a dialog, and a copy that the import
	 * refuses is deleted too.
	 */
	void ImportFileCopy(final Uri data, final String theString, final String actualName)
	{
		DiapasonApp application = ((DiapasonApp) getApplication());
		final String myStore = application.GetStoragePath();
		AnalyticsTracker.SendEvent("ActivityImport", "Import", "URI: " + theString + " Name: " + actualName);

		final StudioActivity theActivity = this;

		Thread copyThread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// copy into the storage folder, picking a free name if the file is already there
				String fileName = new File(actualName).getName();
				String destination = myStore + "/" + fileName;
				// A name clash picks a numbered name, so an existing "loop.wav" leads to
				// "loop1.wav".
				if (new File(destination).exists())
					destination = ComposeNewFilenameAndCheckExists(myStore, fileName);

				// Stops when all 1000 numbered names are taken, or when the name resolves outside
				// the storage folder after canonicalization.
				if (destination == null || !isPathInsideFolder(myStore, destination))
					return;

				// only files the helper can import are copied
				if (!RecorderHelper.GetAllowedExtensions().contains(FileUtils.getExtension(destination.toLowerCase())))
				{
					QuickAlert.Toast(nString.get(40387));
					return;
				}

				try (InputStream fIn = getContentResolver().openInputStream(data))
				{
					// A null stream copies nothing and reports nothing.
					if (fIn == null)
						return;
					InputStreamToFile(fIn, destination);
				} catch (Exception e)
				{
					// a partial copy is not left in the storage folder
					new File(destination).delete();
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							String message = "Cannot copy the file \"" + actualName + "\".  Make sure there is enough space available on your storage and retry the import.\n" + e.toString();
							new AlertDialog.Builder(theActivity).setTitle("Cannot import file").setMessage(message).setPositiveButton(android.R.string.ok, null).setIcon(android.R.drawable.ic_dialog_alert).show();
						}

					});
					return;
				}

				final File myFile = new File(destination);
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							// a copy that the import refuses is deleted again
							if (!helper.ImportFile(theActivity, myFile))
								myFile.delete();
						} catch (Exception e)
						{
							QuickAlert.Toast(nString.get(40387));
						}
					}
				});
			}
		});
		copyThread.start();
	}

	/**
	 * Canonical paths resolve ".." and symbolic links, and the trailing separator stops
	 * "/data/store2/x" from matching base "/data/store". For example "/data/store/../other/a.wav"
	 * becomes "/data/other/a.wav" and fails; the base folder itself also fails.
	 */
	private static boolean isPathInsideFolder(String base, String path)
	{
		try
		{
			String basePath = new File(base).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			return target.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
		} catch (IOException e)
		{
			return false;
		}
	}

	/**
	 * Imports the file where it lies, without copying it.
	 */
	void ImportFileCurrentLocation(String thePath, String name)
	{
		AnalyticsTracker.SendEvent("ActivityImport", "ImportOwnFolder", "URI: " + thePath + " Name: " + name);
		helper.ImportFile(this, new File(thePath));
	}

	public native boolean IsTutorialRunning();






	/**
	 * Clears pending startup tasks, marks the start clock for a reset, unregisters the receiver
	 * and closes the string dialog. The native cleanup below runs only when creation succeeded.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();




		if (CreateOk())
			NativeUtility.ClearStartupTasks();

		resumeResetStartTime = true;

		nTrackLog.i("Activity", "StudioActivity onPause");

		if (enterDesktopModeReceiver != null)
		{
			this.unregisterReceiver(enterDesktopModeReceiver);
		}
		// The receiver is nulled after unregistering, so onResume builds a new one.
		enterDesktopModeReceiver = null;

		GetStringDialog.Close();

		if (!CreateOk())
			return;

		ClosePopupKnobs();

		// Closing the effect box is serialized through PerformActionOnThread instead of being
		// called directly.
		PerformActionOnThread.Serialize(this::closeEffectBox);

		AbortAndCleanupLoopPlayerAsyncLoading();

		if (fakeTouch != null)
			fakeTouch.Stop();

		helper.DismissLatencyEstimationDialog();


		// A running tutorial is flagged to restart; OnResumeAsyncStuffFinished consumes the flag
		// after the next resume.
		boolean reopenTuto = IsTutorialRunning();

		if (reopenTuto)
		{
			nTrackBaseActivity.restartTutorialOnResume = true;
		}

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		GetApplication().onRequestPermissionsResult(this, findViewById(R.id.studio_activity_container), requestCode, permissions, grantResults);
	}

	@Override
	protected void OnResumeAsyncStuffFinished()
	{

		if (nTrackBaseActivity.restartTutorialOnResume)
		{
			nTrackBaseActivity.restartTutorialOnResume = false;

			// Reports the tutorial resume through ShowSkipFinishTutorial before restarting it from
			// the start.
			ShowSkipFinishTutorial.OnTutorialFinishResume(1, -1);
			StartTutorial();
		}
	}

	public native void StartTutorial();


	@Override
	public void DismissLatencyEstimationDialog()
	{
		helper.DismissLatencyEstimationDialog();
	}

	@Override
	public void ShowLatencyEstimationDialog(boolean fromUser)
	{
		helper.ShowLatencyEstimator(this, fromUser);
	}

	@Override
	public void OnLatencyEstimationRefused()
	{
		// When the user refuses latency estimation, recording starts anyway.
		Transport.StartRecord();
	}

	@Override
	public void UpdateMessagesFromAudio(int arg)
	{

	}


	@Override
	public void OLoopBrowserClicked()
	{
		ToggleLoopBrowser();
	}

	@Override
	public void OnMIDIKeyboardButtonClicked()
	{
		// Window 0 is the keyboard and window 2 the main mixer; pressing the same one again closes
		// it in ToggleBottomPanelLegacy.
		ToggleBottomPanelLegacy(0);
	}

	@Override
	public void OnScreenDrumsClicked()
	{
		ToggleScreenDrums();
	}

	@Override
	public void OnMainMixerButtonClicked()
	{
		ToggleBottomPanelLegacy(2);
	}

	@Override
	public void CloseMixerStripeIfVisible()
	{
		ResetRightPane();
	}

	/**
	 * Builds the spectrum panel on first use, then removes it when visible or replaces whatever
	 * holds the bottom container with it. On KitKat and older a hidden instance is discarded and
	 * rebuilt.
	 */
	@Override
	public void ToggleEqualizer()
	{

		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT)
		{
			if (equalizer != null && !equalizer.isVisible())
			{
				equalizer = null;
			}

		}


		if (equalizer == null)
		{
			equalizer = new TunerFragment();
			equalizer.AddListener(this);
			Bundle bundle = new Bundle();
			bundle.putInt("visualization_mode", TunerSurfaceView.MODE_SPECTRUM);
			bundle.putBoolean("is_panel", true);
			equalizer.setArguments(bundle);
		}

		FragmentTransaction transaction;

		if (equalizer.isVisible())
		{
			transaction = getFragmentManager().beginTransaction();
			transaction.remove(equalizer);
		} else
		{
			transaction = getFragmentManager().beginTransaction();
			transaction.replace(R.id.container_bottom_panel, equalizer, "the_equalizer");
		}

		transaction.commitAllowingStateLoss();

	}

	@Override
	public void ShowAds(boolean visible)
	{
		Log.d("Studio", "No ads to show in trackdesk studio");
	}

	@Override
	public void StartPurchaseForAdsRemoval(int where)
	{

		Log.d("Studio", "No ads to remove from trackdesk studio");
	}

	@Override
	public void StartPurchaseForAdsRemoval()
	{

		Log.d("Studio", "No ads to remove from trackdesk studio");
	}

	@Override
	public boolean HasLevel(int level, boolean showDialog, String text)
	{
		return helper.HasLevel(this, purchaseManager, level, showDialog, text);
	}

	@Override
	public void VerifyExistingSubscriptions()
	{
		purchaseManager.VerifyExistingSubscriptions(this);
	}

	/**
	 * Maps a tutorial index to a button and returns its screen rectangle as {x, y, width, height}.
	 * Values with no case, such as TutorialButtonMIDIKeyboard, keep id -1, which is View.NO_ID, so
	 * the lookup fails and {0, 0, 0, 0} is returned.
	 */
	public int[] GetTutorialButtonScreenRect(int which)
	{
		View selectedView = null;

		int id = -1;
		TutorialButton theButton = TutorialButton.values()[which];

		switch (theButton)
		{
			case TutorialButtonMixerStripe:
				id = R.id.button_togglemixer;
				break;
			case TutorialButtonScreenKeyboard:
				id = R.id.midikeyboard_button;
				break;
			case TutorialButtonLoopBrowser:
				id = R.id.loopbrowser_button;
				break;
			case TutorialButtonCloseEq:
				id = R.id.button_close_fragment;
				break;
			case TutorialButtonMainMenu:
				id = R.id.button_actionmenu;
				break;
		}

		selectedView = findViewById(id);
		if (selectedView == null)
			return new int[]{0, 0, 0, 0};

		int[] location = new int[2];

		// Inside a horizontal scroll view the position is the parent's screen position plus the
		// child offset plus the scroll. For example, a parent at x 100, a child at x 300 and
		// scroll 50 give 450.
		if (selectedView.getParent() != null && selectedView.getParent() instanceof HorizontalScrollView)
		{
			HorizontalScrollView parent = (HorizontalScrollView) (selectedView.getParent());

			float x = selectedView.getX();
			float y = selectedView.getY();

			parent.getLocationOnScreen(location);

			x += parent.getScrollX();
			location[0] += x;
			location[1] += y;
		} else
		{
			selectedView.getLocationOnScreen(location);
		}


		return new int[]{location[0], location[1], selectedView.getWidth(), selectedView.getHeight()};
	}


	@Override
	public void OnExportSongRequested()
	{
		// Export needs level one; the helper shows its dialog with the given text when it is
		// missing.
		if (!HasLevelOne(true,"Exporting audio is disabled."))
			return;
		SaveDialog.ShowAudioExportDialog(this, this);
	}

	public void AskToExportMIDIFile()
	{
		if (!HasLevelOne(true,"MIDI export is disabled."))
			return;
		SaveDialog.ShowMIDIExportDialog(this,null);
	}

	@Override
	public void AskToAddInstrument()
	{
		Song.AddMIDIWithInstrument("", 0, 0);
	}

	@Override
	public void AskToAddMIDITrack(int index)
	{
		Song.AddMIDIWithInstrument("", 0, 0);
	}

	@Override
	public void AskToAddAudioTrack()
	{
		Song.AddTrack();
	}

	/**
	 * Requests the wanted permissions and starts the audio device on any result; the result code
	 * is not inspected, and wantRetry asks for retries.
	 */
	void DoStartAudioAfterConsent()
	{
		final StudioActivity theContext = this;

		GetApplication().requestPermissions(this, new DiapasonApp.requestPermissionResultListener()
		{
			@Override
			public Activity getActivity()
			{
				return theContext;
			}

			@Override
			public void onPermissionResult(int i)
			{
				AudioDevice.Start();
			}

			@Override
			public boolean wantRetry()
			{
				return true;
			}
		}, GetWantedPermissions(false), false, true);
	}

	/**
	 * Time of the last subscription splash; ShowSplashOnSubscription uses it to skip repeats.
	 */
	Date lastSubscriptionSplash = null;

	/**
	 * A valid info in grace period, account hold, paused or cancelled-but-active state forces the
	 * subscriptions table. Otherwise a required call shows the plain invite. Returns false only
	 * when nothing is due and the call is not required, and true within five minutes of the last
	 * splash without showing one.
	 */
	boolean ShowSplashOnSubscription(nTrackSubscriptionInfo info, boolean required)
	{
		boolean show = info != null && info.valid && (info.inGracePeriod() || info.inAccountHold() || info.isPaused() || info.isActiveCancelled());

		if (!show && required)
		{
			// A required splash for a user who already has level 1 jumps to the subscriptions
			// table instead of the plain invite.
			if (HasLevel(1, false, ""))
				show = true;
		}

		if (!show)
		{
			if (!required)
				return false;
		}

		Date now = new Date();

		if (lastSubscriptionSplash != null)
		{
			long elapsed = now.getTime() - lastSubscriptionSplash.getTime();
			// 1000 * 60 * 5 is 300000 ms, so a second call four minutes later shows nothing but
			// still returns true.
			if (elapsed <= 1000 * 60 * 5)
			{
				Log.d("Subscription","Not showing splash because showed it just recently");
				return true;
			}
		}

		lastSubscriptionSplash = now;

		ShowSubscriptionInvite(show ? SubscriptionInviteDialog.JumpToSubscriptionsTable : 0, null);



		return true;
	}

	@Override
	public void ShowSubscriptionInvite(final int where, final String onlyPage)
	{
		helper.ShowSubscriptionInvite(this, purchaseManager, where, onlyPage);
	}

	/**
	 * Pro builds skip this. Otherwise only level-one users without a Songtree token are asked to
	 * log in.
	 */
	public void CheckLoggedinIfSubscribed()
	{
		if (DiapasonApp.IsStudioProStatic())
		{
			return;
		}

		if (!HasLevelOne(false,null))
			return;

		if (!SongtreeApi.HaveUserToken())
			DoCheckLoggedIfSubscribed();

	}

	public boolean HasLevelOneSubscription(String reason)
	{
		return HasLevelOne(true, reason);
	}


	/**
	 * With a Songtree token, the server's subscription info decides the splash. Without one, a
	 * null info is passed, unless the invite is being skipped.
	 */
	void RefreshSubscriptionState(boolean showSplash)
	{


		if (SongtreeApi.HaveUserToken())
		{
			final boolean wantShowSplash = showSplash;

			SongtreeApi.RequestListener subInfo = new SongtreeApi.RequestListener()
			{

				@Override
				public void OnSubscriptionInfoResponse(boolean success, nTrackSubscriptionInfo info)
				{
					boolean showSplash = wantShowSplash;

					if (success)
					{
						// On the Amazon store, a missing expiration, an expired flag or a revoke
						// flag from the server revokes the local subscription.
						if (purchaseManager != null && purchaseManager.IsAmazonAppstore())
						{
							if (info.expiration == null || info.isExpired != 0 || info.revokePurchase != 0)
							{
								Log.d(TAG, "Server reported that Amazon subscription is invalid, revoking");
								purchaseManager.RevokeSubscription();
							}

						}

						// When no splash was requested, an expired subscription, a payment state
						// other than 1 or 2, or a subscription that does not auto-renew asks for
						// one.
						if (!showSplash)
						{
							if (info.isExpired != 0)
								showSplash = true;

							if (info.paymentState != 1 && info.paymentState != 2)
								showSplash = true;

							if (info.isAutorenewing != 1)
								showSplash = true;
						}
					}
					// Any non-null info is cached for the invite dialog, even when the request
					// failed.
					if (info != null)
						SubscriptionInviteDialog.lastSubscriptionInfo = info;

					if (showSplash)
						ShowSplashOnSubscription(info, showSplash);

				}
			};

			SongtreeApi.GetSubscriptionInfo(SongtreeApi.GetUserToken(), purchaseManager.GetAmazonUserid(), subInfo);
		} else
		{
			if (!skipSubscriptionInvite)
			{
				ShowSplashOnSubscription(null, showSplash);
			}

		}
	}

	/**
	 * Set by a Songtree launch or by SkipSubscriptionInvite, and cleared by the next
	 * handleRefreshedInventory.
	 */
	boolean skipSubscriptionInvite = false;

	void SkipSubscriptionInvite(int value)
	{
		skipSubscriptionInvite = value != 0;
	}


	@Override
	public void OnInventoryRefreshed(PurchaseManagerBase purchasemanager, final boolean success, final String sku, final boolean restored)
	{
		// The stored hash is checked before the refreshed inventory is acted on; the handler runs
		// as its callback.
		final PurchaseManagerStudio pm = ((PurchaseManagerStudio) purchasemanager);

		pm.CheckStoredHash(() -> handleRefreshedInventory(success, pm, restored));
	}

	private void handleRefreshedInventory(boolean success, final PurchaseManagerStudio pm, boolean restored)
	{
		// A pending skip, or an invite dialog restored from saved state, ends the handling here
		// and clears the skip.
		if (skipSubscriptionInvite || SetupRestoredSubscriptionInvite())
		{
			skipSubscriptionInvite = false;
			return;
		}

		if (!success)
		{
			// Non-Pro builds toast every failure; Pro builds toast only the first one for this
			// instance.
			if (!DiapasonApp.IsStudioProStatic() || !errorAlreadyPrompted)
				QuickAlert.Toast(nString.get(58197).replace("{appstore}", GetStoreName()));

			errorAlreadyPrompted = true;
			return;
		}

		// Users without level one ask for a splash. The refresh runs 4500 ms later.
		boolean activity = !pm.HasLevelOne();

		new Handler(Looper.getMainLooper()).postDelayed(() -> RefreshSubscriptionState(activity), 4500);

		if (pm.HasLevelOne() && restored)
		{
			CheckLoggedinIfSubscribed();
		}

		// WAS_SUITE remembers level three; when it is lost, CheckDeleteSuiteSounds runs once and
		// the flag is cleared.
		boolean isSuite = pm.HasLevelThree();

		if (isSuite)
		{
			PrefManager.SaveBool("WAS_SUITE", true);
		} else
		{
			boolean loadedIsSuite = PrefManager.LoadBool("WAS_SUITE", false);
			if (loadedIsSuite)
			{
				CheckDeleteSuiteSounds();
				PrefManager.SaveBool("WAS_SUITE", false);
			}
		}
	}

	@Override
	public void OnItemPurchaseStateChange(String sku, boolean purchased)
	{
		OnPurchaseRefreshStore(sku);
		AnalyticsTracker.SendEvent(sku, "ItemPurchased", (purchased ? "Purchased_" : "NotPurchased_") + SubscriptionInviteDialog.GetABVariantAnalytics());
		// The open invite is dismissed right after any purchase change. With a token, the server
		// reply decides whether a problem state needs the splash again.
		DismissSubscriptionInvite();

		if (SongtreeApi.HaveUserToken())
		{
			SongtreeApi.GetSubscriptionInfo(SongtreeApi.GetUserToken(), purchaseManager.GetAmazonUserid(), new SongtreeApi.RequestListener()
			{
				@Override
				public void OnSubscriptionInfoResponse(boolean success, nTrackSubscriptionInfo info)
				{
					if (info != null)
						SubscriptionInviteDialog.lastSubscriptionInfo = info;

					// A false return means the info shows no problem state, so any invite still
					// open is dismissed.
					if (!ShowSplashOnSubscription(info, false))
						DismissSubscriptionInvite();
				}
			});
		} else if (purchased)
		{
			DismissSubscriptionInvite();
		}
	}

	/**
	 * Pro builds return at once; others get a dialog whose positive button opens the Songtree
	 * login with an empty continuation.
	 */
	void DoCheckLoggedIfSubscribed()
	{
		if (DiapasonApp.IsStudioProStatic())
		{
			return;
		}

		AlertDialog.Builder builder;
		builder = new AlertDialog.Builder(this);

		builder.setMessage(nString.get(65294));

		builder.setPositiveButton(nString.get(318), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				SongtreeLoginDialog.CreateAndShow(StudioActivity.this, new SongtreeLoginDialog.SongActionContinuation()
				{
					@Override
					public void OnLoginSuccessful()
					{

					}
				}, false, true);
			}
		});
		builder.setNegativeButton(nString.get(304), null);


		builder.create().show();
	}


	boolean errorAlreadyPrompted = false;

	@Override
	public void OnPurchaseFailed(String sku, String reason)
	{
		int num = PrefManager.LoadInt(PURCHASE_FAILURE_COUNT_PREF, 0);
		num++;
		PrefManager.SaveInt(PURCHASE_FAILURE_COUNT_PREF, num);
		// For a third failure the report reads "Error: " + reason + "Attempts: 3", with no space
		// between the reason and "Attempts". The store's name replaces "Google Play" in the
		// resource text.
		String toReport = "Error: " + reason + "Attempts: " + num;
		QuickAlert.Error("Billing", getString(R.string.unable_to_purchase).replaceAll("Google Play", GetStoreName()) + "\n" + toReport, toReport, false);
	}

	@Override
	public void OnPurchaseSuccessNotLogged()
	{
		// Posted to the main looper, so the dialog is built on the UI thread.
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				DoCheckLoggedIfSubscribed();
			}
		});
	}


	@Override
	public void OnBillingSetupFailed(PurchaseManagerBase purchasemanager)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				// Pro builds show nothing on a billing setup failure.
				if (!DiapasonApp.IsStudioProStatic())
					ShowSubscriptionInvite(0, null);
			}
		});
	}

	/**
	 * A subscription invite recreated from saved state is re-bound to the current purchase
	 * manager; a true return suppresses the normal refresh.
	 */
	boolean SetupRestoredSubscriptionInvite()
	{
		SubscriptionInviteDialog invite = (SubscriptionInviteDialog) getFragmentManager().findFragmentByTag("only_one_subscription_invite_dialog_at_a_time");
		if (invite != null)
		{
			invite.SetupPurchaseManagerOnRestore(purchaseManager);
			return true;
		} else
		{
			return false;
		}
	}

	public String getCachePath()
	{
		String pathString = "";

		try
		{
			// Falls back to the absolute path when canonicalization throws.
			pathString = getCacheDir().getCanonicalPath();
		} catch (IOException e)
		{
			pathString = getCacheDir().getAbsolutePath();
		}
		return pathString;
	}

	/**
	 * Reads two Configuration fields by reflection and reports desktop mode when they match; a
	 * match also sets the static hadEverDesktopMode. Devices without the fields report false.
	 */
	boolean IsDesktopMode()
	{
		Configuration config = getResources().getConfiguration();

		if (config == null)
			return false;

		int desMode;
		int mode = -3;

		boolean isDesktop = false;

		try
		{
			// For a static field getInt ignores its argument, so passing the class works.
			Class cls = config.getClass();

			// 1. Get static value SEM_DESKTOP_MODE_ENABLED from Configuration
			desMode = cls.getField("SEM_DESKTOP_MODE_ENABLED").getInt(cls);

			// 2. Get value of semDesktopModeEnabled from Configuration - means now in
			// desktop mode or not
			mode = cls.getField("semDesktopModeEnabled").getInt(config);


			if (desMode == mode)
			{
				hadEverDesktopMode = true;
				isDesktop = true;
			}

			return isDesktop;
		} catch (NoSuchFieldException | IllegalAccessException | IllegalArgumentException e)
		{
		}
		return false;
	}

	@Override
	public void OnSongBeforeOpen()
	{
		CloseAdditionalPanels();
	}

	@Override
	public void OnSongBeforeClose()
	{
		CloseAdditionalPanels();
	}

	/**
	 * Removes the overdubbing panel, if any, and forgets it.
	 */
	void CloseOverdubbingPanel()
	{
		if (songtreeOverdubbingPanel == null)
			return;

		FragmentTransaction transaction = fragManager.beginTransaction();

		if (songtreeOverdubbingPanel != null)
			transaction.remove(songtreeOverdubbingPanel);

		songtreeOverdubbingPanel = null;

		transaction.commitAllowingStateLoss();
	}

	/**
	 * Removes each of the four tagged panels that is added, each in its own transaction, and
	 * resets the right pane. executePendingTransactions then applies the removals before the
	 * caller continues, for example before a song opens or closes.
	 */
	public void CloseAdditionalPanels()
	{
		DismissPopupMenu();

		String panelTags[] = new String[]{"the_effect_box", "the_effect_selection_dialog", "the_equalizer", "the_midikeyboard"};

		for (int i = 0; i < 4; i++)
		{
			Fragment fragtoremove = null;

			String item = panelTags[i];
			Fragment fragment = fragManager.findFragmentByTag(item);
			if (fragment != null && fragment.isAdded())
			{
				fragtoremove = fragment;
			}

			if (fragtoremove != null)
			{
				FragmentTransaction trans = getFragmentManager().beginTransaction();
				trans.remove(fragtoremove);
				trans.commitAllowingStateLoss();
			}
		}

		ResetRightPane();
		ShowRightPanelFlags(true);

		getFragmentManager().executePendingTransactions();
	}

	public void CloseBottomPanel()
	{
		if (midiKeyboard != null && midiKeyboard.isVisible())
			midiKeyboard.ClosePanel();
	}

	/**
	 * Assumes the transport has been created; it is dereferenced without a null check.
	 */
	void OpenCloseMainMenu(int which)
	{
		transport.OpenCloseMainMenu(which);
	}

	public void ShowQuickGrooveDialog()
	{
		TimelineFragment timelineFragment = (TimelineFragment) fragManager.findFragmentByTag("the_timeline");
		if (timelineFragment == null)
			return;
		timelineFragment.ShowQuickGrooveDialog();

	}

	void MaximizeNamebar()
	{
		Fragment namebar = fragManager.findFragmentByTag("the_namebar");
		if (namebar != null)
			((NamebarFragment) namebar).MaximizeNamebar();
	}

	public void OpenHelpPage()
	{
		ToggleHelp();
	}

	@Override
	public void ShowMetronomeDialog()
	{
		MetronomeFragment.CreateAndShow(this, false);
	}

	/**
	 * Hands an audio-route app icon to native code, which owns it from then on.
	 */
	private static native void ReceiveAudioRouteIconFromCpp(Bitmap ic);

	Drawable getPackageIcon(String packagename)
	{
		return audioRouteHostController.getPackageIcon(packagename);
	}

	/**
	 * A package without an icon gives a null drawable, and the resulting null bitmap is passed on
	 * as is.
	 */
	public void SendAudioRoutePackageIconToCpp(String packagename)
	{
		Drawable ic = getPackageIcon(packagename);
		Bitmap bmp = drawableToBitmap(ic);

		ReceiveAudioRouteIconFromCpp(bmp);

	}

	/**
	 * Builds the file name "audioroute_bitmap_" + package + ".png".
	 */
	String getPathForPackageIcon(String packagename)
	{
		return "audioroute_bitmap_" + packagename + ".png";
	}

	/**
	 * Skips packages whose icon file name already exists, and writes a PNG at quality 100 into the
	 * cache directory.
	 */
	void savePackageIconToCache(String packagename)
	{
		String file = getPathForPackageIcon(packagename);

		File f = new File(file);
		if (f.exists())
			return;

		Drawable ic = audioRouteHostController.getPackageIcon(packagename);
		Bitmap bmp = drawableToBitmap(ic);
		if (bmp == null)
			return;
		saveBitmapToFile(new File(getCachePath()), file, bmp, Bitmap.CompressFormat.PNG, 100);
	}

	/**
	 * A BitmapDrawable that holds a bitmap returns that bitmap itself. Anything else is drawn onto
	 * a new ARGB bitmap at its intrinsic size, or at 1x1 when it reports a size of 0 or less, as a
	 * color drawable reports -1.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable)
	{
		if (drawable == null)
			return null;

		if (drawable instanceof BitmapDrawable)
		{
			BitmapDrawable bitmapDrawable = (BitmapDrawable)drawable;
			if(bitmapDrawable.getBitmap() != null)
			{
				return bitmapDrawable.getBitmap();
			}
		}

		Bitmap bitmap;

		if(drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
			bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888); // Single color bitmap
		} else {
			bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		}

		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		return bitmap;
	}

	/**
	 * Falls back to the non-localized label when the label is not a string resource.
	 */
	public static String getApplicationName(Context context)
	{
		ApplicationInfo applicationInfo = context.getApplicationInfo();
		int stringId = applicationInfo.labelRes;
		return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
	}

	/**
	 * Returns true once compression and close finish without an IOException; on failure the
	 * message is logged and the stream is closed.
	 */
	boolean saveBitmapToFile(File dir, String fileName, Bitmap bm, Bitmap.CompressFormat format, int quality)
	{
		File imageFile = new File(dir, fileName);

		boolean res = false;
		FileOutputStream fOut = null;

		try
		{
			fOut = new FileOutputStream(imageFile);

			bm.compress(format, quality, fOut);
			fOut.close();

			res = true;
		} catch (IOException e)
		{
			Log.e("Studio", e.getMessage());

			if (fOut != null)
			{
				try
				{
					fOut.close();
				} catch (IOException e1)
				{
				}
			}


		}

		return res;
	}

	/**
	 * Closes the extra panels first, then asks the host controller to show the module's interface.
	 */
	void showAudioRoutePluginProperties(String packagename, int engineRef, int instanceId)
	{
		CloseAdditionalPanels();

		AudioRouteHostController.ModuleRuntimeInfo info = new AudioRouteHostController.ModuleRuntimeInfo();

		info.packagename = packagename;
		info.instanceId = instanceId;

		audioRouteHostController.showUserInterface(this, info);
	}


	void releaseAudioRouteModuleAsPlugin(String packagename, long engineRef, int instanceId)
	{
		AudioRouteHostController.ModuleRuntimeInfo info = new AudioRouteHostController.ModuleRuntimeInfo();

		info.packagename = packagename;
		info.instanceId = instanceId;
		info.engineref = engineRef;

		audioRouteHostController.releaseModuleInstance(info);
	}

	/**
	 * Turns background audio on first. A new module returns the controller's native engine
	 * reference, while a resuscitated one returns the reference it was given; either way the
	 * callback activates the plugin in native code once the module exists.
	 */
	long instantiateAudioRouteModuleAsPlugin(String packagename, int modid, boolean resuscitate, int instanceId, long engineref)
	{
		AudioDevice.SetBackgroundAudio(true);

		AudioRouteHostController.OnModuleCreatedListener callback = new AudioRouteHostController.OnModuleCreatedListener()
		{
			@Override
			public void onModuleCreated(AudioRouteHostController.ModuleRuntimeInfo rti)
			{
				AudioModulenTrack.activateAudioRoutePlugin(rti.moduleindex, rti.instanceId, rti.packagename);
			}
		};

		if (!resuscitate)
		{
			audioRouteHostController.instantiateAudiorouteModule(this, packagename, callback);

			return audioRouteHostController.getNativeEngineReference();
		} else
		{
			AudioRouteHostController.ModuleRuntimeInfo info = new AudioRouteHostController.ModuleRuntimeInfo();

			info.packagename = packagename;
			info.instanceId = instanceId;
			info.engineref = engineref;

			audioRouteHostController.resuscitateApp(this, callback, info);

			return engineref;
		}


	}

	/**
	 * Reads DISPLAY_NAME from the first row; a null return when the column is missing makes
	 * CheckLoadSongIntent give up.
	 */
	private String getContentName(ContentResolver resolver, Uri uri)
	{
		try (Cursor cursor = resolver.query(uri, null, null, null, null))
		{
			cursor.moveToFirst();
			int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
			if (nameIndex >= 0)
			{
				return cursor.getString(nameIndex);
			} else
			{
				return null;
			}
		}
	}

	/**
	 * setIntent makes later getIntent calls see this intent. A help-button intent is handled
	 * alone. A Songtree launch closes any Songtree panels; every other intent goes through
	 * CheckIntents.
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);

		if (DiapasonApp.libraryLoadingError)
			return;


		this.setIntent(intent);

		if (CheckHelpButtonIntent(intent))
		{
			UpdateHelpButton();
			return;
		}


		if (audioRouteController != null)
			audioRouteController.onNewIntent(intent);


		boolean isSongtreeLaunch = SongtreeUtils.SetupParentSong(intent, false);
		if (isSongtreeLaunch)
		{
			TimelineFragment timeline = (TimelineFragment) fragManager.findFragmentByTag("the_timeline");
			CloseSongtree();
		} else
		{
			CheckIntents(intent);
		}

	}

	private void hideTransport()
	{
		ShowTransport(false);
	}

	private void showTransport()
	{
		ShowTransport(true);
	}

	private void closeEffectBox()
	{
		CloseEffectBox();
	}

	/**
	 * Moves the mixer button down by setting its top margin; MoveButtonsForRoundedCorners sets it
	 * to 20 dp, and OnScreenMarginComputed sets the computed margin.
	 */
	void ShiftMixerButton(int top)
	{
		View button = findViewById(R.id.button_togglemixer);
		if (button == null)
		{
			return;
		}

		RelativeLayout.LayoutParams parms = (RelativeLayout.LayoutParams) button.getLayoutParams();
		parms.topMargin = top;
		button.setLayoutParams(parms);
	}

	@Override
	protected void OnScreenMarginComputed(float marginPixels)
	{
		ShiftMixerButton((int) marginPixels);
	}

	/**
	 * Stops FakeTouch on the enter-desktop broadcast and restarts it on any other action; the
	 * filter registered in onResume passes only enter and exit.
	 */
	public class EnterDesktopModeReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (DiapasonApp.libraryLoadingError)
				return;

			if (intent.getAction() != null)
			{
				if (intent.getAction().equals("android.app.action.ENTER_KNOX_DESKTOP_MODE"))
				{
					// Entering Desktop mode
					hadEverDesktopMode = true;
					Log.d("DEX", "Enter desktop mode");

					if (fakeTouch != null)
						fakeTouch.Stop();

				} else
				{
					// Exiting Desktop mode
					Log.d("DEX", "Exit desktop mode");

					if (fakeTouch != null)
						fakeTouch.Start();
				}
			}
		}
	}

	public void SetAutomationToolOnTransportBar()
	{
		if (transport != null)
			transport.SetEnvelopeTool();
	}

	/**
	 * Closes an open overdubbing panel. When the song has a Songtree parent, the overdubbing panel
	 * is shown first, and the following call goes on to open or close the wizard.
	 */
	@Override
	public void StartSongtreeCommunity()
	{
		CheckResetMixerStripe();


		if (songtreeOverdubbingPanel != null)
		{
			CloseSongtree();
			alreadyShownOverdubbingPanel = false;
			return;
		}

		int id = SongtreeUtils.LoadParentIdInt();
		// For example, with a parent song the first press shows the overdubbing panel and sets the
		// flag. Choosing Close in that panel removes it with the flag still set, so the next press
		// skips the panel and clears the flag.
		if (id != 0 && SongtreeUtils.GetSongtreeParentIdFromSong() != -1 && !alreadyShownOverdubbingPanel)
		{
			// must show sub panel first
			songtreeOverdubbingPanel = new SongtreeOverdubbingPanel();

			songtreeOverdubbingPanel.parentSongInfo = SongtreeUtils.LoadParentSongInfo();

			ShowFragmentInRightPane(songtreeOverdubbingPanel, "songtree_overdubbing_fragment", GetSongtreePanelWidth(), R.id.button_togglesongtree, R.id.button_togglemixer, R.id.button_togglehelp, true);

			alreadyShownOverdubbingPanel = true;
			return;
		}

		alreadyShownOverdubbingPanel = false;


		if (songtreeStudioWizard != null || (songtreeFragment != null && songtreeFragment.isVisible()))
		{
			CloseSongtree();
			return;
		}

		ShowSongtreeStudioWizard();


	}

	boolean alreadyShownOverdubbingPanel = false;

	/**
	 * Removes the community view and adds the cover list back. It also stores a new wizard
	 * instance that is not added, so a later back press sees the wizard stage and returns to the
	 * wizard.
	 */
	void BringBackCoverList()
	{
		if (songtreeCoverList == null)
			return;

		FragmentTransaction transaction = fragManager.beginTransaction();
		songtreeStudioWizard = new SongtreeStudioWizard();

		if (songtreeFragment != null)
			transaction.remove(songtreeFragment);
		addFragment(transaction, R.id.container_rightpane, songtreeCoverList, "songtree_covers_fragment");

		transaction.commitAllowingStateLoss();
	}


	/**
	 * Replaces the community view and cover list with a fresh wizard and forgets the list.
	 */
	void BringBackSongtreeStudioWizard()
	{
		FragmentTransaction transaction = fragManager.beginTransaction();
		songtreeStudioWizard = new SongtreeStudioWizard();

		if (songtreeFragment != null)
			transaction.remove(songtreeFragment);
		if (songtreeCoverList != null)
			transaction.remove(songtreeCoverList);
		addFragment(transaction, R.id.container_rightpane, songtreeStudioWizard, "songtree_wizard_fragment");

		transaction.commitAllowingStateLoss();

		songtreeCoverList = null;
	}

	void BringRightPaneToFront()
	{
		findViewById(R.id.container_rightpane).bringToFront();
		// On Lollipop and later the pane is also raised 50 dp, so it draws above siblings that
		// have their own elevation.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			findViewById(R.id.container_rightpane).setElevation(RenderingUtils.DipToPix(50));
	}

	public void ToggleSongtree()
	{
		StartSongtreeCommunity();
	}


	int GetMaxBottomPanelHeight()
	{
		// The full screen height minus the transport's height.
		return getResources().getDisplayMetrics().heightPixels - findViewById(R.id.container_transport).getHeight();
	}

	BottomPanelFragment CreateBottomPanelFrag()
	{
		BottomPanelFragment frag = new BottomPanelFragment();
		frag.AddListener(StudioActivity.this);
		return frag;
	}

	/**
	 * Runs once after a restore: removes the restored stripe with commit(), which, unlike
	 * commitAllowingStateLoss, throws if called after the state was saved, and nulls the field so
	 * the next toggle creates a new one.
	 */
	void CheckResetMixerStripe()
	{
		if (!mixerStripeRestoredInstance)
			return;
		mixerStripeRestoredInstance = false;

		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.remove(mixerStripe);
		mixerStripe = null;
		transaction.commit();
	}

	public void UploadToSongtree()
	{
		AnalyticsTracker.SendEvent("Share", "ShareToSongtree");

		// Upload is refused until the song can be uploaded; the toast asks for a new audio track.
		if (!Song.IsUploadableToSongtree())
		{
			Toast.makeText(this, "You can't upload this song to Songtree - make sure you have added a new audio track", Toast.LENGTH_SHORT).show();
		} else
		{
			QuickAlert.SetContext(this);
			SongtreeUploadDialog.CreateAndShow(this);
		}
	}

	/**
	 * Returns false when the community view is already visible, which makes CheckSongtreeIntent
	 * forward the intent to it.
	 */
	boolean MakeSongtreeVisible()
	{
		if (songtreeFragment != null && songtreeFragment.isVisible())
			return false;

		ShowSongtreeFragment(-1, true);
		return true;
	}

	@Override
	public void OnSaveCancelled()
	{
		Toast.makeText(this, "Back to unsaved song", Toast.LENGTH_LONG).show();
	}

	@Override
	public void OnSaveCompleted(Song.Format savingFormat)
	{
		// Only full song formats close the song and open helper.fileToOpen; an audio mixdown
		// leaves the current song open.
		if (savingFormat != Song.Format.SONG && savingFormat != Song.Format.PACKED_SONG)
		{
			Toast.makeText(this, "Only saved audio mixdown. Song won't be closed.", Toast.LENGTH_LONG).show();
		} else
		{
			Song.Close(true);

			Song.Open(helper.fileToOpen.getPath(), true, this);
		}

	}

	@Override
	public void ShareSong()
	{
		ShareSong(false);
	}


	@Override
	public void ShowEffectBox(int moduleId)
	{

	}

	public void RemoveEffect(int moduleId, long theId)
	{

	}

	public void StartRecordingFromNative()
	{
		// Assumes the transport exists.
		transport.StartRecording(true);
	}

	public PurchaseManagerStudio GetPurchaseManager()
	{
		return purchaseManager;
	}

	public String GetStoreName()
	{
		return purchaseManager.GetStoreName();
	}

	@Override
	public String GetTunerProPurchasePrice(int where)
	{
		Log.d("Studio", "No ads to remove from trackdesk studio");
		return "";
	}

	public String getInappPrice(int which)
	{
		if (purchaseManager == null)
			return "";

		return purchaseManager.GetPriceForInappPurchase(which);
	}

	public void launchInappPurchase(int which)
	{
		if (purchaseManager == null)
			return;
		purchaseManager.PurchaseInappProduct(this, which);
	}



	/**
	 * The Songtree login dialog sees results first. The account pick for code 2112 opens the
	 * redeem dialog without returning, then the community fragment, the instrument dialog and the
	 * file browser follow; only unhandled results reach the base class.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		SongtreeLoginDialog theDialog = (SongtreeLoginDialog) Find("only_one_songtree_login_dialog_at_a_time");
		if (theDialog != null)
		{
			if (theDialog.HandleActivityResult(requestCode, resultCode, data))
				return;
		}

		if (requestCode == 2112 && resultCode == Activity.RESULT_OK)
		{
			String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);

			ShowRedeemDialog(accountName);
		}


		if (songtreeFragment != null)
		{
			songtreeFragment.onActivityResult(requestCode, resultCode, data);
		}
		if (AddInstrumentDialog.handleActivityResult(requestCode, resultCode, data, this))
		{
			return;
		}
		if (checkFilebrowserIntents(requestCode, resultCode, data))
			return;

		super.onActivityResult(requestCode, resultCode, data);
	}


	private boolean checkFilebrowserIntents(int requestCode, int resultCode, Intent data)
	{


		// Request code 84 carries a picked file, which is loaded with intentResult set so that a
		// missing action is accepted.
		if (requestCode == 84)
		{
			if (resultCode == RESULT_OK)
			{
				if (data != null)
				{
					CheckLoadSongIntent(data, true);
					return true;
				}
			}
		}

		return false;
	}


	/**
	 * Within one minute of the last prompt the audio starts without asking. Otherwise a dialog
	 * asks, and "Don't show this again" stores 99 under "showstartaudio" once its info dialog is
	 * confirmed.
	 */
	@Override
	protected void showStartAudioView()
	{
		if (System.currentTimeMillis() < lastSplashShow + 1000 * 60)
		{
			DoStartAudioAfterConsent();
			lastSplashShow = System.currentTimeMillis();
			return;
		}

		lastSplashShow = System.currentTimeMillis();


		final StudioActivity theContext = this;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Audio engine").setMessage("Press ok to start the audio engine")
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						DoStartAudioAfterConsent();
					}
				}).setNegativeButton("Don't show this again", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						AlertDialog.Builder info = new AlertDialog.Builder(theContext);
						info.setTitle("Audio engine").setMessage("If you don't get any sound from the app press the play button to start the audio engine. This is required to avoid incompatibility with the Samsung App Permission Monitor").setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{

								PrefManager.SaveInt("showstartaudio", 99);
							}
						}).setIcon(android.R.drawable.ic_dialog_info).show();

					}
				}).setIcon(android.R.drawable.ic_dialog_info).show();

	}

	/**
	 * Removes the wizard and cover list and opens the community view filtered to the chosen
	 * artist. songtreeCoverList is kept, so back from that view brings the list back through
	 * BringBackCoverList.
	 */
	@Override
	public void onCoverListFragmentInteraction(final CoverArtistItemsList.CoverArtistItem item, boolean preview)
	{
		if (item == null)
			return;

		FragmentTransaction transaction = fragManager.beginTransaction();


		if (songtreeStudioWizard != null)
			transaction.remove(songtreeStudioWizard);
		if (songtreeCoverList != null)
			transaction.remove(songtreeCoverList);
		songtreeStudioWizard = null;
		transaction.commitAllowingStateLoss();


		ShowSongtreeFragment(item.id, false);

	}


	/**
	 * Upload closes Songtree and starts the upload, cover shows the list, and any other result
	 * swaps the wizard for the unfiltered community view.
	 */
	@Override
	public void onFragmentInteraction(SongtreeStudioWizard.WizardResult result)
	{
		if (result == SongtreeStudioWizard.WizardResult.WIZARD_RESULT_UPLOAD)
		{
			CloseSongtree();
			UploadToSongtree();
		} else if (result == SongtreeStudioWizard.WizardResult.WIZARD_RESULT_COVER)
		{
			ShowCoversList();
		} else
		{
			FragmentTransaction transaction = fragManager.beginTransaction();
			if (songtreeStudioWizard != null)
				transaction.remove(songtreeStudioWizard).commitAllowingStateLoss();
			songtreeStudioWizard = null;
			ShowSongtreeFragment(-1, false);

		}
	}


	@Override
	public void onFragmentInteractionOverdubbingClosed(SongtreeOverdubbingPanel.Result theResult)
	{
		if (theResult == SongtreeOverdubbingPanel.Result.Close)
		{
			CloseOverdubbingPanel();
			ShowSongtreeFragment(-1, false);
		} else
		{
			CloseSongtree();
			UploadToSongtree();
		}
	}

	/**
	 * Swaps the wizard for a new cover list in the right pane.
	 */
	public void ShowCoversList()
	{
		FragmentTransaction trans = fragManager.beginTransaction();

		if (songtreeStudioWizard != null)
			trans.remove(songtreeStudioWizard);
		songtreeCoverList = new SongtreeCoverListFragment();
		addFragment(trans, R.id.container_rightpane, songtreeCoverList, "songtree_covers_fragment");

		trans.commitAllowingStateLoss();

	}

	@Override
	public void CloseFileBrowser()
	{
		helper.CloseFileBrowser(this);
	}

	void MoveButtonsForRoundedCorners()
	{
		ShiftMixerButton(RenderingUtils.DipToPix(20));
	}

	/**
	 * Shows the mixer, Songtree and help buttons and wires their clicks. A mixer click stops the
	 * Songtree pulse; a Songtree click stops it for good.
	 */
	void AdjustLayoutToScreenSize()
	{
		findViewById(R.id.button_togglemixer).setVisibility(View.VISIBLE);
		findViewById(R.id.button_togglemixer).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				CancelSongtreeButtonAnimation();
				ToggleMixerStripe();
			}
		});

		findViewById(R.id.button_togglesongtree).setVisibility(View.VISIBLE);
		findViewById(R.id.button_togglesongtree).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				AnimateSongtreeButton(false);
				ToggleSongtree();
			}
		});

		MoveButtonsForRoundedCorners();

		findViewById(R.id.button_togglehelp).setVisibility(View.VISIBLE);
		findViewById(R.id.button_togglehelp).setOnClickListener(new HelpButtonClickListener(this, this));

		UpdateHelpButton();
	}

	void UpdateHelpButton()
	{
		View helpButton = findViewById(R.id.button_togglehelp);

		// The help button follows the ShowHelp preference, which is visible by default.
		if (helpButton != null)
			helpButton.setVisibility(PrefManager.LoadBool("ShowHelp", true) ? View.VISIBLE : View.GONE);
	}

	/**
	 * An empty name shows a toast and leaves the track unchanged; the dialog closes either way.
	 */
	@Override
	public void ShowNewTrackNameDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Rename track");
		builder.setMessage("Choose a new name for the track:");

		final EditText name = new EditText(this);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);

		name.setImeOptions(EditorInfo.IME_ACTION_DONE);
		name.setLayoutParams(lp);
		name.setText(Song.GetSelectedTrackName());

		builder.setView(name);

		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				String songName = name.getText().toString();
				if (songName.isEmpty())
				{
					QuickAlert.Toast("Please choose a name for the track");
				} else
				{
					Song.RenameSelectedTrack(songName);
				}
			}
		});

		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				dialog.cancel();
			}
		});

		builder.show();
	}


	/**
	 * Queues the rating prompt as a startup task; when it opens the rating page, the next
	 * subscription invite is skipped.
	 */
	void LaunchAppirater()
	{
		NativeUtility.EnqueStartupTask(() -> RateApp.appLaunched(this, new RateApp.rateAppDelegate()
		{
			@Override
			public void onShowingRatePage()
			{
				SubscriptionInviteDialog.SkipNext();
			}
		}), -1500);
	}

	void DismissAppirater()
	{
		RateApp.dismiss();
	}

	Animation toggleSongtreeAnimation;

	/**
	 * True pulses the button's alpha from 1 to 0 and back, 2 s each way, until cancelled, unless
	 * the button was ever clicked. False cancels the pulse, restores full alpha and stores the
	 * click, so later true calls do nothing.
	 */
	void AnimateSongtreeButton(boolean animate)
	{
		if (!animate)
		{
			CancelSongtreeButtonAnimation();
			((ImageButton) findViewById(R.id.button_togglesongtree)).setAlpha(1.0f);
			PrefManager.SaveInt(SONGTREE_BUTTON_EVER_CLICK, 1);
		} else
		{
			if (SongtreeButtonEverClicked())
				return;

			ImageButton btn = (ImageButton) findViewById(R.id.button_togglesongtree);
			toggleSongtreeAnimation = new AlphaAnimation(1.0f, 0.0f);
			toggleSongtreeAnimation.setDuration(2000);
			toggleSongtreeAnimation.setInterpolator(new LinearInterpolator());
			toggleSongtreeAnimation.setRepeatCount(Animation.INFINITE);
			toggleSongtreeAnimation.setRepeatMode(Animation.REVERSE);
			btn.startAnimation(toggleSongtreeAnimation);
		}
	}

	void CancelSongtreeButtonAnimation()
	{
		if (toggleSongtreeAnimation != null)
		{
			toggleSongtreeAnimation.cancel();
			toggleSongtreeAnimation = null;
		}
	}

	boolean SongtreeButtonEverClicked()
	{
		return PrefManager.LoadInt(SONGTREE_BUTTON_EVER_CLICK, 0) != 0;
	}

	/**
	 * Calls from other threads are posted to the main looper, because the container's visibility
	 * may only change on the UI thread.
	 */
	public void HideTransportFragment()
	{
		if (Looper.myLooper() != Looper.getMainLooper())
			new Handler(Looper.getMainLooper()).post(this::hideTransport);
		else
			ShowTransport(false);
	}

	public void ShowTransportFragment()
	{
		if (Looper.myLooper() != Looper.getMainLooper())
			new Handler(Looper.getMainLooper()).post(this::showTransport);
		else
			ShowTransport(true);
	}

	void ShowTransport(boolean show)
	{
		findViewById(R.id.container_transport).setVisibility(show ? View.VISIBLE : View.GONE);
		isTransportHidden = !show;
	}

	/**
	 * Fades the three right-side buttons over 125 ms. Showing starts them at alpha 0. Hiding ends
	 * with GONE and alpha reset to 1, so the next show or pane animation starts from a known
	 * state.
	 */
	public void ShowRightPanelFlags(boolean visible)
	{
		View mixerButton;
		View songtreebtn;
		View helpButton;

		mixerButton = findViewById(R.id.button_togglemixer);
		songtreebtn = findViewById(R.id.button_togglesongtree);
		helpButton = findViewById(R.id.button_togglehelp);

		if (visible)
		{
			mixerButton.setAlpha(0f);
			mixerButton.setVisibility(View.VISIBLE);
			songtreebtn.setAlpha(0f);
			songtreebtn.setVisibility(View.VISIBLE);
			helpButton.setAlpha(0f);
			helpButton.setVisibility(View.VISIBLE);
		}

		ArrayList<ObjectAnimator> anims = new ArrayList<>();

		anims.add(ObjectAnimator.ofFloat(mixerButton, "alpha", visible ? 1 : 0));
		anims.add(ObjectAnimator.ofFloat(songtreebtn, "alpha", visible ? 1 : 0));
		anims.add(ObjectAnimator.ofFloat(helpButton, "alpha", visible ? 1 : 0));

		ObjectAnimator[] animations = new ObjectAnimator[anims.size()];
		anims.toArray(animations);

		AnimatorSet set = new AnimatorSet();
		set.playTogether(animations);
		set.setDuration(125);

		set.addListener(new AnimatorListenerAdapter()
		{
			@Override
			public void onAnimationEnd(Animator animation)
			{
				super.onAnimationEnd(animation);
				if (!visible)
				{
					mixerButton.setVisibility(View.GONE);
					mixerButton.setAlpha(1f);
					songtreebtn.setVisibility(View.GONE);
					songtreebtn.setAlpha(1f);
					helpButton.setVisibility(View.GONE);
					helpButton.setAlpha(1f);
				}
			}
		});

		set.start();
	}

	@Override
	public void OnToolChanged(Mode mode)
	{
		NamebarFragment theBar = (NamebarFragment) fragManager.findFragmentByTag("the_namebar");
		if (theBar == null)
			return;
		theBar.ToolChanged(mode);
	}

	/**
	 * true closes any open pane and slides the stripe in, creating it on first use. false slides a
	 * visible stripe out and removes it after the animation. Returns true only when an animation
	 * started, which ResetRightPane relies on.
	 */
	private boolean ShowMixerStripe(boolean bring)
	{
		if (bring)
		{
			ResetRightPane();

			if (mixerStripe == null || !mixerStripe.isVisible())
			{
				if (mixerStripe == null)
				{
					mixerStripe = new MixerStripeFragment();
					mixerStripe.AddListener(this);
				}
				ShowFragmentInRightPane(mixerStripe, "the_mixerstripe", MixerStripeFragment.Width(), R.id.button_togglemixer, R.id.button_togglesongtree, R.id.button_togglehelp, false);
				return true;

			}
		} else
		{
			if (mixerStripe != null && mixerStripe.isVisible())
			{
				CloseRightPane(false, R.id.button_togglemixer, R.id.button_togglesongtree, R.id.button_togglehelp, new AnimatorListenerAdapter()
				{
					@Override
					public void onAnimationEnd(Animator animator)
					{
						super.onAnimationEnd(animator);
						try
						{
							FragmentTransaction transaction = fragManager.beginTransaction();
							if (mixerStripe != null)
								transaction.remove(mixerStripe);
							transaction.commitAllowingStateLoss();

						} catch (IllegalStateException i)
						{
							nTrackLog.i("Activity", "IllegalStateException on onAnimationEnd");
						}
					}
				});
				return true;
			}
		}

		return false;
	}


	public void ShareSong(boolean showShareOptions)
	{
		ShareDialog.Show(this, showShareOptions);
	}



	/**
	 * Shares the file through a FileProvider whose authority depends on the Pro variant. Read and
	 * write access is granted to every app that can handle the intent. A file the provider cannot
	 * map throws IllegalArgumentException, which is logged with the generic message.
	 */
	public void ShowShareChooser(String filePath, boolean mp3)
	{
		String errorMessage = "Illegal argument exception";

		try
		{
			Intent shareIntent = new Intent(Intent.ACTION_SEND);

			File file = new File(filePath);

			Uri theURI = FileProvider.getUriForFile(this,
					DiapasonApp.IsStudioProStatic() ? "com.taltabex.studio.eight.pro.fileprovider" : "com.taltabex.fileprovider"
					, file);

			ContentResolver cr = getContentResolver();

			String mime = cr.getType(theURI);

			shareIntent.putExtra(Intent.EXTRA_STREAM, theURI);
			shareIntent.setType(mime);
			shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			shareIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, mp3 ? "My TrackDesk Song" : "My TrackDesk Song Project");
			shareIntent.putExtra(Intent.EXTRA_TEXT, "This is my song recorded with the TrackDesk Studio app.");


			List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
			for (ResolveInfo resolveInfo : resInfoList)
			{
				String packageName = resolveInfo.activityInfo.packageName;
				grantUriPermission(packageName, theURI, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			}

			startActivity(Intent.createChooser(shareIntent, "Share song using one of the listed apps"));

			return;

		} catch (IllegalArgumentException i)
		{

		} catch (NullPointerException n)
		{
			errorMessage = "Null pointer in ShowShareChooser: " + n.toString();
		}

		Log.d("Share", errorMessage);
	}

	/**
	 * The background action saves a packed copy named after the song, or "MySong", plus a
	 * "_%Y-%m-%d_%H-%M-%S" timestamp, in the song's folder or the storage path. The share path
	 * adds ".sgw" to the name passed to Song.Save, and the continuation opens the chooser with
	 * that path.
	 */
	void ShareSgw()
	{
		AnalyticsTracker.SendEvent("Share", "ShareSgw");

		PerformActionOnThread.Action act = new PerformActionOnThread.Action()
		{
			@Override
			public boolean Run()
			{
				sgwSaveName = null;
				Song.CheckSaveTempSong();
				String name = Song.GetAbsPath();
				if (name.isEmpty())
				{
					name = GetApplication().GetStoragePath();
				}
				String songname = Song.GetName();
				if (songname.isEmpty())
					songname = "MySong";

				name += "/" + songname;

				Time ti = new Time();
				ti.setToNow();
				name += ti.format("_%Y-%m-%d_%H-%M-%S");

				Song.Save(name, Song.Format.PACKED_SONG.ordinal(), false, true);

				name += ".sgw";
				sgwSaveName = name;
				return true;
			}
		};

		PerformActionOnThread.Result after = new PerformActionOnThread.Result()
		{
			@Override
			public void Continue(boolean b)
			{
				if (b && sgwSaveName != null)
				{
					ShowShareChooser(sgwSaveName, false);
				}
			}
		};


		String prog = nString.get(57918) + ": " + nString.get(57949);

		NativeUtility.PerformActionUIThread(act, after, prog);
	}

	void ShareMp3()
	{
		AnalyticsTracker.SendEvent("Share", "ShareMp3");

		Song.CheckSaveTempSong();

		SaveDialog.SaveForSharing(this);
	}


	/**
	 * Saves native preferences and disposes the purchase manager; onStart sets it up again. The UI
	 * async task must finish before super.onStop.
	 */
	@Override
	protected void onStop()
	{
		if (DiapasonApp.libraryLoadingError)
		{
			super.onStop();
			return;
		}

		PrefManager.SaveNativePreferences();
		Log.d("Studio", "DIALOG - activity onStop");

		if (purchaseManager != null)
			purchaseManager.Dispose();

		PerformActionOnThread.WaitUIAsyncTask();

		super.onStop();

		if (anrSupervisor != null)
			anrSupervisor.stop();
	}


	void DismissPopupMenu()
	{
		nTrackPopupMenu.DismissInstanceOnPause();
	}


	/**
	 * Beta builds compare the current date with a fixed cutoff; once it has passed, a dialog that
	 * cannot be cancelled finishes the activity.
	 */
	void CheckBetaExpired()
	{
		if (DiapasonApp.IsBeta())
		{
			Date myDate = null;
			SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");

			try
			{
				myDate = sdf.parse("12/01/2017");
			} catch (ParseException p)
			{

			}

			Date now = new Date();

			if (myDate.compareTo(now) < 0)
			{
				AlertDialog myClassName = new AlertDialog.Builder(this)
						.setTitle("TrackDesk Studio")
						.setMessage("This Beta version has expired, please update to the latest version")
						.setCancelable(false)
						.setPositiveButton("Ok", new DialogInterface.OnClickListener()
						{

							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								finish();
							}


						}).show();

			}
		}
	}

	/**
	 * Pressing the button of the panel already showing closes it; any other window type opens
	 * through DoAndroidCreateWindowHost.
	 */
	public void ToggleBottomPanelLegacy(int which)
	{
		if (midiKeyboard != null && midiKeyboard.isVisible())
		{
			if (midiKeyboard.whichWindow == which)
			{
				CloseBottomPanel();
				return;
			}
		}

		DoAndroidCreateWindowHost(which, 0);
	}


	/**
	 * Skips the next subscription invite, then opens the manual in a plain browser or in a Custom
	 * Tab. The tab's menu item and action button reopen this activity with the opposite ShowHelp
	 * value, which CheckHelpButtonIntent stores in onNewIntent.
	 */
	void ToggleHelp()
	{


		try
		{
			AnalyticsTracker.SendEvent("Help", "Help");

			SubscriptionInviteDialog.SkipNext();



			if (!isChromeCustomTabsSupported(this))
			{

				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://docs.example/help/manual-android.php"));
				startActivity(browserIntent);
			} else
			{
				CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();

				builder.setShowTitle(true).setStartAnimations(this, R.anim.slide_in_from_right, R.anim.slide_out_to_right).setExitAnimations(this, R.anim.slide_in_from_left, R.anim.slide_out_to_right);

				// the menu item reopens this activity to toggle the help button
				Intent intent = new Intent(this, StudioActivity.class);
				intent.putExtra("ntrack_intent_show_button", PrefManager.LoadBool("ShowHelp", true) ? "false" : "true");
				// FLAG_UPDATE_CURRENT refreshes the extra in the existing PendingIntent, so the
				// button always carries the current opposite value.
				PendingIntent pendingIntent = PendingIntent.getActivity(this, 3423423, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

				String helpButtonLabel = PrefManager.LoadBool("ShowHelp", true) ? "Hide TrackDesk Help button" : "Show TrackDesk Help button";

				builder.addMenuItem(helpButtonLabel, pendingIntent);

				Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.hide_help);

				builder.setActionButton(icon, helpButtonLabel, pendingIntent, true);
				builder.setToolbarColor(getResources().getColor(R.color.help_toolbar_bkg));


				CustomTabsIntent customTabsIntent = builder.build();

				customTabsIntent.intent.putExtra(Intent.EXTRA_REFERRER, Uri.parse("android-app://" + getPackageName()));


				customTabsIntent.launchUrl(this, Uri.parse("https://docs.example/help/manual-android.php"));
			}
		} catch (ActivityNotFoundException e)
		{
			Log.i("TRACKDESK", "Can't find browser activity to lanch help");
		}

	}


	/**
	 * Probes whether Chrome's Custom Tabs service can be bound, and unbinds at once; the answer is
	 * only whether the bind succeeded.
	 */
	public static boolean isChromeCustomTabsSupported(final Context context)
	{
		final Intent serviceIntent = new Intent(
				"android.support.customtabs.action.CustomTabsService");

		serviceIntent.setPackage("com.android.chrome");

		CustomTabsServiceConnection cConnection = new CustomTabsServiceConnection()
		{
			@Override
			public void onCustomTabsServiceConnected(ComponentName name,
					CustomTabsClient client)
			{

			}

			@Override
			public void onServiceDisconnected(ComponentName name)
			{

			}
		};


		boolean canBind = context.bindService(serviceIntent, cConnection, Context.BIND_AUTO_CREATE | Context.BIND_WAIVE_PRIORITY);
		context.unbindService(cConnection);

		return canBind;
	}

	@Override
	public void OnBounceRequested(int arg)
	{
		BounceDialog.ShowBounceDialog(this, this, arg);
	}

	/**
	 * The tutorial index passed to GetTutorialButtonScreenRect selects from values(), so the order
	 * of these constants is part of that contract.
	 */
	enum TutorialButton
	{
		TutorialButtonMixerStripe, TutorialButtonScreenKeyboard, TutorialButtonLoopBrowser, TutorialButtonCloseEq, TutorialButtonMainMenu, TutorialButtonMIDIKeyboard
	}

	public void ShowSkipFinishTutorial(int which)
	{
		ShowSkipFinishTutorial.Create(this, which);
	}

	public void DismissSubscriptionInvite()
	{
		Log.d("Studio", "   DIALOG - dismiss subscription dialog...");
		SubscriptionInviteDialog invite = (SubscriptionInviteDialog) getFragmentManager().findFragmentByTag("only_one_subscription_invite_dialog_at_a_time");
		// Only a visible invite is dismissed, with state loss allowed so it also works after the
		// state was saved.
		if (invite != null && invite.isVisible())
		{
			Log.d("Studio", "   DIALOG - actually dismissing subscription dialog");
			invite.dismissAllowingStateLoss();
		}
	}

	void ShowTempoChangeProperties(long uniqueId, int bar, int beat, int tick, int flags, int numerator, int denominator)
	{
		TempoChangeProperties.ShowTempoChangeProperties(this, uniqueId, bar, beat, tick, flags, numerator, denominator);
	}

	public void CloseEffectBox()
	{
		CloseEffectBoxNative();
	}

	@Override
	public void OnFilebrowserCancel(FilebrowserFragment fragment)
	{
		Log.i(TAG, "You chose CANCEL");
		CloseFileBrowser();
	}

	@Override
	public void OnFilebrowserConfirm(FilebrowserFragment fragment, File selection)
	{
		CloseFileBrowser();
		helper.ImportFile(this, selection);
	}

	@Override
	public void OpenFilebrowser(int action, String startPath)
	{
		helper.OpenFileBrowser(this, action, this, startPath);

	}

	/**
	 * Removes the fragment in the given container only when it is visible; true tells
	 * onBackPressed that back was consumed.
	 */
	boolean DoHideFragment(int id)
	{
		if (fragManager == null)
			return false;
		Fragment frag = fragManager.findFragmentById(id);

		if (frag != null && frag.isVisible())
		{
			fragManager.beginTransaction().remove(frag).commitAllowingStateLoss();
			return true;
		}

		return false;
	}

	boolean HideEffectFragment()
	{
		return DoHideFragment(R.id.container_effect_panel);
	}

	boolean HideBottomPanelFragment()
	{
		return DoHideFragment(R.id.container_bottom_panel);
	}

	public native void ShowAddonManager(int which);

	public void ShowAddonManagerCheckLogin()
	{
		// Without a Songtree token the login dialog opens first, and the add-on manager opens
		// after a successful login.
		if (SongtreeApi.HaveUserToken())
			ShowAddonManager(-1);
		else
		{
			SongtreeLoginDialog.CreateAndShow(this, new SongtreeLoginDialog.SongActionContinuation()
			{
				@Override
				public void OnLoginSuccessful()
				{
					ShowAddonManager(-1);
				}
			}, false, true);
		}

	}

	public void ShowSongtreeStudioWizard()
	{

		if (songtreeStudioWizard == null)
			songtreeStudioWizard = new SongtreeStudioWizard();

		ShowFragmentInRightPaneSongtree(songtreeStudioWizard);
	}

	/**
	 * Adds or re-tags the community fragment, sizes and shows the pane without a slide, and hides
	 * the mixer button.
	 */
	void ShowSongtreeFragment(int id, boolean openIfClosed)
	{
		if (songtreeFragment == null)
			songtreeFragment = new SongtreeCommunityFragment();
		songtreeFragment.setCoverArtistIdToFilter(id);
		FragmentTransaction transaction = fragManager.beginTransaction();

		addFragment(transaction, R.id.container_rightpane, songtreeFragment, "songtree_fragment");
		findViewById(R.id.container_rightpane).getLayoutParams().width = GetSongtreePanelWidth();

		findViewById(R.id.container_rightpane).setVisibility(View.VISIBLE);
		BringRightPaneToFront();

		transaction.commitAllowingStateLoss();
		UpdateRightPaneButtons();
	}

	/**
	 * The longer screen side minus 310 px, capped at two thirds of that side. For 1920x1080 that
	 * gives min(1610, 1280) = 1280; for 800x480 it gives min(490, 533) = 490.
	 */
	int GetSongtreePanelWidth()
	{
		Display d = getWindowManager().getDefaultDisplay();



		Point testSize = new Point();
		d.getSize(testSize);

		int max = Math.max(testSize.x, testSize.y);
		int horzLim = max * 2 / 3;

		int availableWidth = max - 210 - 100;

		availableWidth = Math.min(availableWidth, horzLim);
		return availableWidth;
	}

	void UpdateRightPaneButtons()
	{
		findViewById(R.id.button_togglemixer).setVisibility(View.GONE);
	}

	public void ToggleMixerStripe()
	{
		// Removes a restored stripe first, so the toggle works from the fresh instance.
		CheckResetMixerStripe();

		boolean show = mixerStripe == null || !mixerStripe.isVisible();
		AnalyticsTracker.SendEvent("MixerStripe", show ? "Show" : "Hide");
		ShowMixerStripe(show);
	}

	/**
	 * Whichever of these four is non-null marks the Songtree stage that back handling and
	 * CloseSongtree act on.
	 */
	SongtreeCommunityFragment songtreeFragment;

	SongtreeOverdubbingPanel songtreeOverdubbingPanel;
	SongtreeCoverListFragment songtreeCoverList;
	SongtreeStudioWizard songtreeStudioWizard;

	/**
	 * Slides the pane and the id1 button right by the pane width, while the other two buttons fade
	 * in as they slide. For Songtree, the id1 button first jumps up by its height and drops back
	 * to 0. After the caller's end callback, DoResetRightPane is posted to collapse the pane.
	 */
	void CloseRightPane(boolean closeSongtree, int id1, int id2, int id3, final AnimatorListenerAdapter listener)
	{
		final FrameLayout theContainer = (FrameLayout) findViewById(R.id.container_rightpane);

		int width = theContainer.getWidth();
		final View v = findViewById(id1);
		final View last = findViewById(id2);
		final View other = findViewById(id3);

		ArrayList<ObjectAnimator> animatorList = new ArrayList<>();


		animatorList.add(ObjectAnimator.ofFloat(theContainer, "translationX", new float[]{width}));

		if (closeSongtree)
		{
			v.setTranslationY(-v.getHeight());
			animatorList.add(ObjectAnimator.ofFloat(v, "translationY", 0));
		}

		animatorList.add(ObjectAnimator.ofFloat(v, "translationX", width));

		last.setAlpha(0f);
		last.setVisibility(View.VISIBLE);
		animatorList.add(ObjectAnimator.ofFloat(last, "alpha", 1f));

		animatorList.add(ObjectAnimator.ofFloat(last, "translationX", width));

		other.setAlpha(0f);
		other.setVisibility(View.VISIBLE);
		animatorList.add(ObjectAnimator.ofFloat(other, "alpha", 1f));

		animatorList.add(ObjectAnimator.ofFloat(other, "translationX", width));


		ObjectAnimator[] animations = new ObjectAnimator[animatorList.size()];
		animatorList.toArray(animations);

		AnimatorSet set = new AnimatorSet();
		set.playTogether(animations);
		set.setDuration(125);
		set.addListener(new AnimatorListenerAdapter()
		{
			@Override
			public void onAnimationEnd(Animator animation)
			{
				listener.onAnimationEnd(animation);
				new Handler(Looper.getMainLooper()).post(new Runnable()
				{
					@Override
					public void run()
					{
						DoResetRightPane();
					}
				});

			}
		});


		set.start();
	}

	/**
	 * Sizes the pane to the given width, places it and the three buttons off by that width, and
	 * adds the fragment. The pane and the id1 button then slide back in, while id2 and id3 fade
	 * out.
	 */
	void ShowFragmentInRightPane(Fragment fragment, String tagName, int width, int id1, int id2, int id3, boolean closeSongtree)
	{
		final FrameLayout theContainer = (FrameLayout) findViewById(R.id.container_rightpane);

		theContainer.getLayoutParams().width = width;
		theContainer.setTranslationX(width);
		theContainer.setVisibility(View.VISIBLE);
		theContainer.bringToFront();

		FragmentTransaction trans = fragManager.beginTransaction();
		fragManager.findFragmentByTag(tagName);

		addFragment(trans, R.id.container_rightpane, fragment, tagName);
		trans.commitAllowingStateLoss();

		View v = findViewById(id1);
		v.setTranslationX(width);

		View last = findViewById(id2);
		last.setTranslationX(width);

		View middle = findViewById(id3);
		middle.setTranslationX(width);

		FinishShowingFragmentInRightPane(fragment, v, last, middle, closeSongtree);
	}

	/**
	 * Returns false when no Songtree panel is open. After the slide, an overdubbing panel is
	 * removed alone; otherwise the cover list goes along with the wizard, or else the community
	 * view.
	 */
	boolean CloseSongtree()
	{
		if (songtreeStudioWizard == null && songtreeOverdubbingPanel == null && songtreeCoverList == null && (songtreeFragment == null || !songtreeFragment.isVisible()))
			return false;

		AnalyticsTracker.SendEvent("Songtree", "ClosePanel");

		CloseRightPane(true, R.id.button_togglesongtree, R.id.button_togglemixer, R.id.button_togglehelp, new AnimatorListenerAdapter()
		{
			@Override
			public void onAnimationEnd(Animator animator)
			{
				try
				{
					FragmentTransaction transaction = fragManager.beginTransaction();
					if (songtreeOverdubbingPanel != null)
					{
						transaction.remove(songtreeOverdubbingPanel);
						songtreeOverdubbingPanel = null;
					} else
					{
						if (songtreeCoverList != null)
						{
							transaction.remove(songtreeCoverList);
						}

						if (songtreeStudioWizard != null)
						{
							transaction.remove(songtreeStudioWizard);
							songtreeStudioWizard = null;
						} else if (songtreeFragment != null)
						{
							transaction.remove(songtreeFragment);
						}

					}
					transaction.commitAllowingStateLoss();
				} catch (IllegalStateException i)
				{
					nTrackLog.i("Activity", "IllegalStateException on CloseRightPane onAnimationEnd");
				}

				songtreeCoverList = null;
				songtreeOverdubbingPanel = null;

			}
		});

		return true;
	}

	void DoResetRightPane()
	{

		// A width of 0 collapses the pane, and zeroed translations put the buttons back at their
		// resting places.
		findViewById(R.id.container_rightpane).getLayoutParams().width = 0;
		findViewById(R.id.container_rightpane).setTranslationX(0);

		findViewById(R.id.button_togglesongtree).setTranslationX(0);
		findViewById(R.id.button_togglemixer).setTranslationX(0);
		findViewById(R.id.button_togglehelp).setTranslationX(0);

		AnimateSongtreeButton(true);
	}

	/**
	 * Closes the mixer stripe if it is open, otherwise Songtree; true when a close animation
	 * started.
	 */
	boolean ResetRightPane()
	{
		if (ShowMixerStripe(false))
			return true;
		else if (CloseSongtree())
			return true;

		return false;
	}

	/**
	 * Animates for 125 ms. At the end the two faded buttons are hidden with alpha restored and
	 * id1's vertical shift is reset, then a mixer stripe is told its animation has finished.
	 */
	void FinishShowingFragmentInRightPane(Fragment toadd, View v, View last, View hlp, boolean closeSongtree)
	{
		FrameLayout theContainer = (FrameLayout) findViewById(R.id.container_rightpane);

		final Fragment addedFragment = toadd;

		ArrayList<ObjectAnimator> animatorList = new ArrayList<>();
		animatorList.add(ObjectAnimator.ofFloat(theContainer, "translationX", 0));

		if (closeSongtree)
			animatorList.add(ObjectAnimator.ofFloat(v, "translationY", -v.getHeight()));

		animatorList.add(ObjectAnimator.ofFloat(v, "translationX", 0));

		animatorList.add(ObjectAnimator.ofFloat(last, "alpha", 0f));
		animatorList.add(ObjectAnimator.ofFloat(last, "translationX", 0));


		animatorList.add(ObjectAnimator.ofFloat(hlp, "alpha", 0f));
		animatorList.add(ObjectAnimator.ofFloat(hlp, "translationX", 0));

		ObjectAnimator[] animations = new ObjectAnimator[animatorList.size()];
		animatorList.toArray(animations);

		AnimatorSet set = new AnimatorSet();
		set.playTogether(animations);
		set.setDuration(125);
		set.addListener(new Animator.AnimatorListener()
		{
			@Override
			public void onAnimationStart(Animator animator)
			{

			}

			@Override
			public void onAnimationEnd(Animator animator)
			{
				last.setVisibility(View.GONE);
				last.setAlpha(1f);
				hlp.setVisibility(View.GONE);
				hlp.setAlpha(1f);
				v.setTranslationY(0);


				if (addedFragment instanceof MixerStripeFragment)
					((MixerStripeFragment) addedFragment).OnAnimationFinished();
			}

			@Override
			public void onAnimationCancel(Animator animator)
			{

			}

			@Override
			public void onAnimationRepeat(Animator animator)
			{

			}
		});


		set.start();

	}

	void ShowFragmentInRightPaneSongtree(Fragment toadd)
	{
		// Logs the panel opening, then shows the wizard with the Songtree width and the Songtree
		// button moving with the pane.
		AnalyticsTracker.SendEvent("Songtree", "ShowPanel");
		ShowFragmentInRightPane(toadd, "songtree_wizard_fragment", GetSongtreePanelWidth(), R.id.button_togglesongtree, R.id.button_togglemixer, R.id.button_togglehelp, true);
	}

	/**
	 * Runs pending transactions first, so isAdded and the tag lookup reflect earlier commits. Then
	 * it does nothing for an added fragment, replaces a fragment already holding the tag, or adds
	 * a new one.
	 */
	void addFragment(FragmentTransaction transaction, int containerId, Fragment fragment, String tagName)
	{
		getFragmentManager().executePendingTransactions();

		if (fragment.isAdded())
			return;

		if (fragManager.findFragmentByTag(tagName) != null)
			transaction.replace(containerId, fragment, tagName);
		else
			transaction.add(containerId, fragment, tagName);
	}

	void CreateTimeline()
	{
		// Adds the timeline only when no fragment carries its tag; CreateFragments and the delayed
		// first-draw step both call this.
		if (fragManager.findFragmentByTag("the_timeline") == null)
		{
			fragManager.beginTransaction().add(R.id.container_timeline, new TimelineFragment(), "the_timeline").commitAllowingStateLoss();
		}
	}


	/**
	 * Reuses the transport instance and adds it only while it is not added.
	 */
	void CreateTransport()
	{
		if (transport == null)
		{
			transport = new TransportFragment();
			transport.SetToolChangedDelegate(this);
		}
		if (transport.isAdded())
			return;
		else
		{
			fragManager.beginTransaction().add(R.id.container_transport, transport, "the_transport").commitAllowingStateLoss();
		}
	}

	void CreateNamebar()
	{
		if (fragManager.findFragmentByTag("the_namebar") == null)
		{
			fragManager.beginTransaction().add(R.id.container_namebar, new NamebarFragment(), "the_namebar").commitAllowingStateLoss();
		}
	}

	/**
	 * Order follows the layout: timeline, then transport, then namebar; each step skips what
	 * already exists.
	 */
	void CreateFragments()
	{
		CreateTimeline();

		CreateTransport();
		CreateNamebar();


	}
}
