/*
 * Runs a login dialog that signs a user in through Facebook, Google, email and password, or a bare
 * user name, and finishes registration when the server reports the account as not yet fully
 * registered. Server calls go through SongtreeApi with the shared apiListener, and its callbacks
 * pick the next step: dismiss and run the continuation, switch to the CompleteRegistration panel,
 * show an error box that can retry, or upload an avatar. The Facebook and Google flows start an
 * outside activity whose result must reach HandleActivityResult. They then pass the provider token
 * to the server and keep any profile picture URL in lastFacebookImageUrl for upload after login.
 * The current UI state lives in currentMode and RefreshMode applies it to the view, while
 * onDismiss reports cancellation and may open genre selection.
 */
package com.taltabex.songtree;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.taltabex.common.DownloadFileFromURL;
import com.taltabex.common.DownloadListener;
import com.taltabex.common.PrefManager;
import com.taltabex.common.QuickAlert;
import com.taltabex.common.RenderingUtils;
import com.taltabex.common.nString;
import com.taltabex.common.nTrackLog;
import com.taltabex.common.utils.Font;
import com.taltabex.diapason.DiapasonApp;
import com.taltabex.tuner.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.Arrays;

import org.json.JSONObject;

/**
 * Implements RequestErrorBoxListener so the retry button of the inline error box reaches
 * OnRequestErrorActionButtonClicked; onViewCreated registers this dialog as that listener.
 */
public class SongtreeLoginDialog extends DialogFragment implements View.OnClickListener, RequestErrorBox.RequestErrorBoxListener
{
    /**
     * Callback run after a successful login or registration, once the dialog has been dismissed;
     * CreateAndShow stores it.
     */
    public interface SongActionContinuation
    {
        public void OnLoginSuccessful();
    }

    public enum Event
    {
        FacebookLoginOk, GoogleLoginOk, SongtreeLoginOk
    }

    /**
     * States applied by RefreshMode; each one decides which panel is visible and what the title
     * bar shows.
     */
    public enum LoginDialogMode
    {
        Login,
        CreateAccount,
        CompleteRegistration,
        LoginWithEmail
    }

    public interface LoginPurchaseListener
    {
        public void VerifyExistingSubscriptions();
    }

    /**
     * OnLoginChanged receives each valid login or registration result; OnLoginDialogCancelled is
     * called from onDismiss only when isCancelled is still true.
     */
    public interface LoginDialogListener
    {
        public void OnLoginChanged(SongtreeLoginDialog dialog, LoginResult result);

        public void OnLoginDialogCancelled(SongtreeLoginDialog dialog);
    }

    /**
     * Fragment tag that CreateAndShow uses to find and replace an earlier dialog added under the
     * same tag.
     */
    public static final String THE_TAG = "only_one_songtree_login_dialog_at_a_time";
    public static final String TAG = "Login dialog";
    private LoginDialogListener listener = null;
    /**
     * When true, onViewCreated shows the skip link and hides the close button.
     */
    boolean initialOnboarding = false;
    /**
     * When true, SongtreeApi is told before the dialog is shown, an extra label becomes visible,
     * the first-time text becomes plain, and onDismiss skips genre selection.
     */
    boolean fornTrack = false;
    /**
     * Defaults to true, so any dismissal that does not go through Dismiss(false), such as a back
     * press, counts as a cancel in onDismiss.
     */
    private boolean isCancelled = true;
    private LoginDialogMode currentMode = LoginDialogMode.Login;
    /**
     * Static and shared by every instance; it is called after a successful login or registration
     * only when DiapasonApp.IsStudioStatic() is true.
     */
    public static LoginPurchaseListener loginPurchaseListener = null;
    SongActionContinuation continuation = null;

    /**
     * Receives the results of every server request this dialog makes; onDismiss cancels its
     * pending requests.
     */
    private SongtreeApi.RequestListener apiListener = new SongtreeApi.RequestListener()
    {
        @Override
        void OnLoginRequestCompleted(LoginResult result)
        {
            // The result can arrive after the activity is gone, and getActivity() is needed below
            // for the cache directory.
            if (getActivity() == null || getActivity().isFinishing())
                return;

            // A null result is handled as a failed request: the error box offers a retry with a
            // clone of the request.
            if (result == null)
            {
                ShowErrorBox(nString.get(65248), CloneCurrentRequest());
            } else if (!result.valid)
            {
                // The server answered but refused the login; its error code is mapped to a message
                // by ShowLoginErrorDialog.
                ShowLoginErrorDialog(result.errorCode,
                        nString.get(65284) + ": " + nString.get(40078), result.errorDescription);
            } else
            {
                if (listener != null)
                    listener.OnLoginChanged(SongtreeLoginDialog.this, result);

                // A valid login for an account that is not fully registered keeps the dialog open
                // in CompleteRegistration mode and does not run the continuation.
                if (SongtreeApi.IsUserFullyRegistered())
                {
                    QuickAlert.ShortToast(nString.get(65291));

                    // dismiss
                    Dismiss(false);


                    if (DiapasonApp.IsStudioStatic() && loginPurchaseListener != null)
                        loginPurchaseListener.VerifyExistingSubscriptions();

                    if (continuation != null)
                        continuation.OnLoginSuccessful();

                    SongtreeCommunityFragment.RefreshLoginBar(result);
                } else
                {
                    SetMode(LoginDialogMode.CompleteRegistration);
                }

                // upload avatar (if it exists)
                if (lastFacebookImageUrl != null && lastFacebookImageUrl.length() > 0)
                {
                    // has avatar?
                    if (result.avatar == null || result.avatar.length() == 0)
                    {
                        // Copied and cleared before the download starts, so a later login callback
                        // cannot upload the same picture again; this only happens when the server
                        // account has no avatar yet.
                        final String imageUrl = lastFacebookImageUrl;
                        lastFacebookImageUrl = null;

                        // download and upload
                        DownloadFileFromURL downloadTask = new DownloadFileFromURL();
                        // The file goes in the cache directory, named from the URL with a
                        // "com.taltabex." prefix, e.g. ".../me.jpg" gives
                        // "<cache>/com.taltabex.me.jpg".
                        downloadTask.outputPath = getActivity().getCacheDir().getAbsolutePath() + "/com.taltabex." + URLUtil.guessFileName(imageUrl, null, null);

                        downloadTask.listener = new DownloadListener()
                        {
                            @Override
                            public void OnFileDownloaded(boolean success, final String outputPath)
                            {
                                // On a failed download nothing is uploaded.
                                if (success)
                                {
                                    // set correct extension
                                    String ext = GetImageExtensionFromPath(outputPath);
                                    // GetImageExtensionFromPath sniffs the file content, because
                                    // the name built from the URL need not match the image type;
                                    // PNG content saved as "x.jpg" becomes "x.jpg.png".
                                    String outputPathWithExt = outputPath;
                                    if (ext != null && ext.length() > 0)
                                    {
                                        outputPathWithExt = outputPath + ext;
                                        new File(outputPath).renameTo(new File(outputPathWithExt));
                                    }

                                    final String uploadedPath = outputPathWithExt;
                                    // The upload uses the current user token; when it completes,
                                    // the temporary file is deleted and user info is refreshed,
                                    // whatever the result.
                                    SongtreeApi.UploadAvatar(outputPathWithExt, true, SongtreeApi.GetUserToken(), new SongtreeApi.RequestListener()
                                    {
                                        @Override
                                        void OnAvatarUploaded(RequestResult uploadResult)
                                        {
                                            // remove file
                                            try
                                            {
                                                // Exceptions here are swallowed, so a cleanup
                                                // failure cannot affect the dialog.
                                                new File(uploadedPath).delete();
                                                SongtreeCommunityFragment.RefreshUserInfoStatic();
                                            } catch(Exception e)
                                            {
                                            }
                                        }
                                    });

                                }
                            }
                        };
                        downloadTask.execute(imageUrl);
                    }
                }
            }
        }

        // Reached after Register in OnUserInfoReceived; the three cases match the login path, but
        // a valid result always finishes the flow.
        @Override
        void OnRegisterRequestCompleted(String username, LoginResult result)
        {
            if (result == null)
            {
                ShowErrorBox("Can't complete registration", CloneCurrentRequest());
            } else if (!result.valid)
            {
                ShowLoginErrorDialog(result.errorCode,
                        nString.get(65284) + ": " + nString.get(40078), result.errorDescription);
            } else
            {
                QuickAlert.ShortToast(nString.get(65284) + ": " + nString.get(65292));
                if (listener != null)
                    listener.OnLoginChanged(SongtreeLoginDialog.this, result);

                // Passing false records a non-cancelled close, so onDismiss does not report a
                // cancel and may send the genre opt-out.
                Dismiss(false);

                if (continuation != null)
                    continuation.OnLoginSuccessful();

                if (DiapasonApp.IsStudioStatic() && loginPurchaseListener != null)
                    loginPurchaseListener.VerifyExistingSubscriptions();

                SongtreeCommunityFragment.RefreshLoginBar(result);
            }
        }

        // Second half of completing registration. The email and password fields are read and
        // checked again because they may have changed while GetUserInfo ran, then Register is
        // called with the screen name the server returned.
        @Override
        void OnUserInfoReceived(int context, UserInfo userInfo)
        {
            // A failed user info fetch stops with a toast; no retry box is offered here.
            if (userInfo == null || !userInfo.valid)
            {
                QuickAlert.ShortToast("Can't complete registration, please retry");
                return;
            }

            String registrationEmail = ((EditText) FindView(R.id.songtree_registration_email)).getText().toString();
            String registrationPassword = ((EditText) FindView(R.id.songtree_registration_password)).getText().toString();

            // An empty email or password returns silently, with no message.
            if (registrationEmail == null || registrationEmail.isEmpty() ||
                    registrationPassword == null || registrationPassword.isEmpty())
                return;

            if (!registrationEmail.contains("@") || !registrationEmail.contains("."))
            {
                QuickAlert.ShortToast(nString.get(65293));
                return;
            }

            SongtreeApi.Register(registrationEmail, registrationPassword,
                    userInfo.screenname,
                    SongtreeApi.GetUserToken(), apiListener);
        }
    };

    /**
     * Request waiting for server setup to finish before it runs again;
     * OnRequestErrorActionButtonClicked sets it.
     */
    private SongtreeApi.SongtreeAsyncRequest requestToRetry = null;
    private SongtreeApi.RequestListener requestRetryListener = new SongtreeApi.RequestListener()
    {
        @Override
        public void OnServerSetupCompleted(boolean success)
        {
            if (success)
            {
                // The field is taken and cleared before Exec, so it holds no request that has
                // already been run.
                SongtreeApi.SongtreeAsyncRequest request = requestToRetry;
                requestToRetry = null;

                if (request != null)
                    request.Exec();
            } else
            {
                // If setup fails, the same request is offered again, so the user can retry the
                // whole sequence.
                ShowErrorBox("Cannot talk to Songtree server!", requestToRetry);
            }
        }
    };

    // controls
    public static SongtreeLoginDialog CreateAndShow(Activity activity, SongActionContinuation continuation,
                                                    boolean initialOnboarding)
    {
        return CreateAndShow(activity, continuation, initialOnboarding, false);
    }

    /**
     * SetCurrentLoginIsFornTrack is called before the dialog is shown.
     */
    public static SongtreeLoginDialog CreateAndShow(Activity activity, SongActionContinuation continuation,
                                                    boolean initialOnboarding, boolean fornTrack)
    {
        try
        {
            if (activity.isFinishing())
                return null;

            FragmentTransaction ft = activity.getFragmentManager().beginTransaction();

            // The earlier dialog is removed and the new one added in one transaction, which show
            // commits.
            Fragment prev = activity.getFragmentManager().findFragmentByTag(THE_TAG);
            if (prev != null && prev.isAdded())
            {
                ft.remove(prev);
            }

            SongtreeLoginDialog loginDialog = new SongtreeLoginDialog();
            loginDialog.initialOnboarding = initialOnboarding;
            loginDialog.fornTrack = fornTrack;
            SongtreeApi.SetCurrentLoginIsFornTrack(fornTrack);

            loginDialog.show(ft, THE_TAG);
            // continuation is set after show; it is read only in server callbacks, which come
            // later.
            loginDialog.continuation = continuation;

            return loginDialog;
        } catch (IllegalStateException e)
        {
            return null;
        }
    }

    /**
     * The only place that records isCancelled: false for a successful login or registration, true
     * for skip and close. dismissAllowingStateLoss lets this run from asynchronous server
     * callbacks after the state was saved.
     */
    private void Dismiss(boolean isCancelled)
    {
        this.isCancelled = isCancelled;
        try
        {
            dismissAllowingStateLoss();
        } catch (IllegalStateException e)
        {
            nTrackLog.d("SongtreeLogin", "IllegalStateException on dismiss");
        }
    }

    @Override
    public void dismiss()
    {
        super.dismiss();
    }

    /**
     * Returns null before the view is created or after it is destroyed, so lookups only work while
     * the view exists.
     */
    private TextView FindTextView(int id)
    {
        if (getView() == null)
            return null;
        return (TextView) getView().findViewById(id);
    }

    private View FindView(int id)
    {
        if (getView() == null)
            return null;
        return getView().findViewById(id);
    }

    /**
     * The Facebook SDK button is kept hidden in the layout; the visible custom button forwards its
     * clicks to it.
     */
    private com.facebook.login.widget.LoginButton GetFbButton()
    {
        return (com.facebook.login.widget.LoginButton) FindView(R.id.songtree_login_facebook_hidden_btn);
    }

    /**
     * guessContentTypeFromStream reads the leading bytes and needs a stream that supports mark and
     * reset, which is why the stream is buffered. The MIME type is mapped to an extension, so a
     * PNG header gives "image/png" and then ".png". Returns "" for a null path, unknown content or
     * an IO error.
     */
    static String GetImageExtensionFromPath(String filePath)
    {
        if (filePath == null)
            return "";
        try (InputStream is = new BufferedInputStream(new FileInputStream(new File(filePath))))
        {
            String mimeType = URLConnection.guessContentTypeFromStream(is);
            if (mimeType == null)
                return "";

            return "." + MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        } catch (IOException e)
        {
        }

        return "";
    }

    /**
     * Starts the Google sign-in intent; its result comes back through onActivityResult with
     * request code 0.
     */
    private void GoogleButtonClicked()
    {
        Log.d("g", "Google login button clicked");
        googleSignin.mSignInClicked = true;
        googleSignin.Connect();
    }

    /**
     * First half of completing registration: the fields are validated, then GetUserInfo is called
     * with -1 as the context value. Register runs later, in apiListener.OnUserInfoReceived, once
     * the screen name has arrived.
     */
    private void OnCompleteRegistrationClicked()
    {
        String registrationEmail = ((EditText) FindView(R.id.songtree_registration_email)).getText().toString();
        String registrationPassword = ((EditText) FindView(R.id.songtree_registration_password)).getText().toString();

        if (registrationEmail == null || registrationEmail.isEmpty() ||
                registrationPassword == null || registrationPassword.isEmpty())
            return;

        if (!registrationEmail.contains("@") || !registrationEmail.contains("."))
        {
            QuickAlert.ShortToast(nString.get(65293));
            return;
        }

        // get screen name and then call register

        // register with current screenname (already set)
        SongtreeApi.GetUserInfo(SongtreeApi.GetUserToken(), -1, apiListener);
    }

    /**
     * Sends the single name-or-email field to SimpleLogin, and the answer comes back through
     * apiListener; empty input is ignored.
     */
    private void OnCreateAccountClicked()
    {
        String userNameOrEmail = ((EditText) FindView(R.id.songtree_create_username)).getText().toString();

        if (userNameOrEmail == null || userNameOrEmail.isEmpty())
            return;

        SongtreeApi.SimpleLogin(userNameOrEmail, apiListener);
    }

    /**
     * Login from the email panel. Both fields are required, otherwise the click is ignored without
     * a message; server errors are shown by apiListener.
     */
    private void OnLoginClicked()
    {
        String userName = ((EditText) FindView(R.id.songtree_login_email)).getText().toString();
        String password = ((EditText) FindView(R.id.songtree_login_password)).getText().toString();

        if (userName == null || userName.isEmpty() ||
                password == null || password.isEmpty())
            return;

        SongtreeApi.Login(userName, password, apiListener);
    }

    // ui
    private void RefreshMode()
    {
        // Returns early when there is no view yet, which is why onViewCreated calls it again: a
        // mode set before the view exists then takes effect.
        if (getView() == null)
            return;

        switch (currentMode)
        {
            // Each case shows one area: a single form panel, or, in Login, the social buttons plus
            // the manual entry link. LoginWithEmail and Login share the same title.
            case CompleteRegistration:
                SetTitleBar(R.string.fa_check_circle, nString.get(65289));
                FindView(R.id.login_panel).setVisibility(View.GONE);
                FindView(R.id.login_create_account_panel).setVisibility(View.GONE);
                FindView(R.id.login_complete_registration_panel).setVisibility(View.VISIBLE);
                FindView(R.id.login_social_buttons).setVisibility(View.GONE);
                FindView(R.id.songtree_login_manual).setVisibility(View.GONE);
                break;
            case CreateAccount:
                SetTitleBar(R.string.fa_user, nString.get(65281));
                FindView(R.id.login_panel).setVisibility(View.GONE);
                FindView(R.id.login_complete_registration_panel).setVisibility(View.GONE);
                FindView(R.id.login_create_account_panel).setVisibility(View.VISIBLE);
                FindView(R.id.login_social_buttons).setVisibility(View.GONE);
                FindView(R.id.songtree_login_manual).setVisibility(View.GONE);
                break;
            case LoginWithEmail:
                SetTitleBar(R.string.fa_sign_in, nString.get(65285));
                FindView(R.id.login_complete_registration_panel).setVisibility(View.GONE);
                FindView(R.id.login_create_account_panel).setVisibility(View.GONE);
                FindView(R.id.login_panel).setVisibility(View.VISIBLE);
                FindView(R.id.login_social_buttons).setVisibility(View.GONE);
                FindView(R.id.songtree_login_manual).setVisibility(View.GONE);
                break;
            case Login:
            default:
                SetTitleBar(R.string.fa_sign_in, nString.get(65285));
                FindView(R.id.login_complete_registration_panel).setVisibility(View.GONE);
                FindView(R.id.login_create_account_panel).setVisibility(View.GONE);
                FindView(R.id.login_panel).setVisibility(View.GONE);
                FindView(R.id.login_social_buttons).setVisibility(View.VISIBLE);
                FindView(R.id.songtree_login_manual).setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Sets the title text and the icon glyph, a string resource shown in the Awesome font set in
     * onViewCreated; does nothing if the title text view is absent.
     */
    private void SetTitleBar(int icon, String text)
    {
        if (FindTextView(R.id.title_bar_text) != null)
        {
            FindTextView(R.id.title_bar_text).setText(text);
            FindTextView(R.id.title_bar_icon).setText(icon);
        }
    }

    /**
     * setFragment(this) routes the Facebook login activity result to this fragment's
     * onActivityResult. The callbackManager created here is used by HandleActivityResult, so this
     * must run before any activity result arrives.
     */
    private void SetupFacebookButton()
    {
        com.facebook.login.widget.LoginButton loginButton = GetFbButton();
        loginButton.setReadPermissions(Arrays.asList("public_profile", "email"));
        loginButton.setFragment(this);

        loginButton.registerCallback(callbackManager = CallbackManager.Factory.create(), fbCallback);

        FindTextView(R.id.songtree_login_facebook_icon).setTypeface(Font.Awesome(getActivity()));

        FindView(R.id.songtree_login_facebook_btn).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                GetFbButton().performClick();
            }
        });
    }

    /**
     * SetupGoogleApiClient builds the client and may log in at once with the account that is
     * already signed in.
     */
    private void SetupGoogleButton()
    {
        FindView(R.id.songtree_login_google_btn).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                GoogleButtonClicked();
            }
        });

        googleSignin.SetupGoogleApiClient();
    }

    /**
     * Shows the inline error box with a request to retry and hides its settings action; a missing
     * view or box returns quietly, and a NullPointerException from the box is logged.
     */
    private void ShowErrorBox(String text, SongtreeApi.SongtreeAsyncRequest requestToRetry)
    {
        if (getView() == null)
            return;

        RequestErrorBox box = (RequestErrorBox) getView().findViewById(R.id.error_box);
        if (box == null)
            return;

        try
        {
            box.Show(text, requestToRetry);
            box.ShowAction(RequestErrorBox.Action.SETTINGS, false);
        } catch (NullPointerException e)
        {
            nTrackLog.d("SongtreeLoginDialog", "Null pointer in ShowErrorBox");
        }
    }

    /**
     * Maps known server error codes to fixed messages, with -115 and -105 both meaning the user
     * name is taken. Any other code, for example -7 with description "timeout", gives "An error
     * occured. Error code: -7 [timeout]".
     */
    private void ShowLoginErrorDialog(int errorCode, String title, String description)
    {
        String error = "";

        switch (errorCode)
        {
            case -1002:
                error = "Unknown Email.";
                break;
            case -115:
            case -105:
                error = "User name already in use.";
                break;
            case -1004:
                error = "Wrong password.";
                break;
            case -124:
                error = "Email already registered.";
                break;
            default:
                error = "An error occured. Error code: " + errorCode + " [" + description + "]";
                break;
        }

        QuickAlert.Info(title, error);
    }

    /**
     * Public so a host activity can forward results; onActivityResult also calls it. The Facebook
     * callback manager is tried first, then request code 0, the code Connect uses, is handled as
     * Google sign-in. Returns true when the result was handled.
     */
    public boolean HandleActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.d("g", "login dialog's onActivityResult");

        if (callbackManager.onActivityResult(requestCode, resultCode, data))
        {
            Log.d("g", "activity result handled by facebook callback manager");
            return true;
        } else if (requestCode == 0 /* google sign-in request */)
        {
            // A non-OK result is still passed on: the failed task throws ApiException in
            // doHandleSigninResult, and updateUI(null) returns without a login.
            if (resultCode != Activity.RESULT_OK)
            {
                Log.e("g", "google login result NOT ok...");
                googleSignin.mSignInClicked = false;
            }

            googleSignin.handleSignInResult(data);

            return true;
        }

        return false;
    }

    /**
     * Acts only on RETRY with a request. Server setup is run first, then requestRetryListener
     * executes the stored request; other actions are ignored.
     */
    @Override
    public void OnRequestErrorActionButtonClicked
            (RequestErrorBox.Action action, SongtreeApi.SongtreeAsyncRequest requestToRetry)
    {
        if (action == RequestErrorBox.Action.RETRY && requestToRetry != null)
        {
            this.requestToRetry = requestToRetry;
            SongtreeApi.SetupServers(requestRetryListener);
        }
    }

    public void SetListener(LoginDialogListener listener)
    {
        this.listener = listener;
    }

    /**
     * One localized template with a "[service]" placeholder is reused for three rows, filled with
     * Google, Facebook and the email label. Each view is checked for null before use.
     */
    void SetLocalizedStrings(View v)
    {
        TextView signinWithGoogle = (TextView) v.findViewById(R.id.songtree_login_google_text);

        if (signinWithGoogle != null)
        {
            signinWithGoogle.setText(nString.get(65286)
                    .replace("[service]", "Google"));
        }

        TextView signinWithFacebook = (TextView) v.findViewById(R.id.songtree_login_facebook_text);

        if (signinWithFacebook != null)
        {
            signinWithFacebook.setText(nString.get(65286)
                    .replace("[service]", "Facebook"));
        }

        TextView loginWithEmail = (TextView) v.findViewById(R.id.login_with_email);

        if (loginWithEmail != null)
        {
            loginWithEmail.setText(nString.get(65286)
                    .replace("[service]", nString.get(65287)));
        }

        EditText email = (EditText) v.findViewById(R.id.songtree_registration_email);
        if (email != null)
            email.setHint(nString.get(65287));

        EditText password = (EditText) v.findViewById(R.id.songtree_registration_password);
        if (password != null)
            password.setHint(nString.get(58069));

        EditText userName = (EditText) v.findViewById(R.id.songtree_create_username);
        if (userName != null)
            userName.setHint(nString.get(65288));

        nString.Text(v, R.id.login_already_member_complete, 65290);
        nString.Text(v, R.id.login_dial_or, 65152);
        nString.Button(v, R.id.songtree_create_account_ok_btn, 65301);
        nString.Button(v, R.id.songtree_login_ok_btn, 65284);
    }

    /**
     * Stores the mode, then applies it; apiListener also calls this to switch to
     * CompleteRegistration.
     */
    public void SetMode(LoginDialogMode loginDialogMode)
    {
        this.currentMode = loginDialogMode;
        RefreshMode();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        HandleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v)
    {
        // Close and skip are the cancel paths through Dismiss(true); each mode switch and submit
        // button is reached from one or two view ids.
        switch (v.getId())
        {
            case R.id.title_bar_dismiss:
            case R.id.login_skip:
                Dismiss(true);
                break;
            case R.id.login_already_member:
            case R.id.login_already_member_complete:
                SetMode(LoginDialogMode.Login);
                break;
            case R.id.login_first_time:
            case R.id.login_first_time_manual:
                SetMode(LoginDialogMode.CreateAccount);
                break;
            case R.id.songtree_login_ok_btn:
                OnLoginClicked();
                break;
            case R.id.login_with_email:
            case R.id.login_with_email_lay:
                SetMode(LoginDialogMode.LoginWithEmail);
                break;
            case R.id.songtree_create_account_ok_btn:
                OnCreateAccountClicked();
                break;
            case R.id.songtree_registration_ok_btn:
                OnCompleteRegistrationClicked();
                break;
            // Opens the privacy policy in an outside viewer in a new task; any failure, such as no
            // app to handle it, is swallowed.
            case R.id.privacy_policy:
                try
                {
                    String url = "https://music-community.example/privacy-policy.php";
                    Intent openPolicyUrl = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    openPolicyUrl.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(openPolicyUrl);
                } catch (Exception e)
                {
                    return;
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The Facebook SDK is initialised only when DiapasonApp.IsTunerStatic() is false.
        if (!DiapasonApp.IsTunerStatic())
        {
            FacebookSdk.setAutoInitEnabled(true);
            FacebookSdk.fullyInitialize();

            FacebookSdk.sdkInitialize(getActivity().getApplicationContext());
        }

        // No system title, because the layout draws its own title bar.
        setStyle(DialogFragment.STYLE_NO_TITLE, DialogFragment.STYLE_NORMAL);

        // The token tracker's callback is empty; onDestroy stops tracking.
        fbTokenTracker = new AccessTokenTracker()
        {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken,
                                                       AccessToken currentAccessToken)
            {
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.songtree_login_dialog, container, false);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        fbTokenTracker.stopTracking();
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        // Pending requests are cancelled so no callback reaches a closed dialog; the listener
        // hears of a cancel only when isCancelled is true.
        apiListener.CancelAllRequests();
        if (listener != null && isCancelled)
            listener.OnLoginDialogCancelled(this);

        super.onDismiss(dialog);

        // Unless fornTrack is set, genre selection opens after every dismissal. On a non-cancelled
        // close with a non-empty saved "Song filter tag", that tag is also sent to the server as a
        // genre opt-out, and its callback is ignored.
        if (!this.fornTrack)
        {
            // SelectGenres
            SelectGenreFragment.CreateAndShow(getActivity(), false);

            String songFilterTag = PrefManager.LoadString("Song filter tag");
            if (songFilterTag.length() > 0 && !isCancelled)
            {
                SongtreeApi.SetGenresOptout(songFilterTag, new SongtreeApi.RequestListener()
                {
                    @Override
                    void OnGenreOptoutSet()
                    {
                    }
                });
            }
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Width comes from RenderingUtils.GetDialogWidth(450) and height wraps the content; this
        // runs on each start, so the layout is applied again.
        int width = RenderingUtils.GetDialogWidth(450);
        int height = ViewGroup.LayoutParams.WRAP_CONTENT;

        getDialog().getWindow().setLayout(width, height);
        // The fullscreen flag on the dialog window hides the status bar while it is shown.
        getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        googleSignin.Disconnect();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        // The provider buttons are set up first, since they need the view and Google may start a
        // login at once. Then come the fonts, links, onboarding visibility, click listeners, the
        // mode and the localized strings.
        super.onViewCreated(view, savedInstanceState);

        SetupFacebookButton();
        SetupGoogleButton();
        // Logo and heading are hidden when DiapasonApp.IsSongtree() is false.
        if (!DiapasonApp.IsSongtree())
        {
            FindView(R.id.textView3).setVisibility(View.GONE);
            FindView(R.id.login_logo).setVisibility(View.GONE);
        }

        if (FindTextView(R.id.title_bar_dismiss) != null)
        {
            FindTextView(R.id.title_bar_dismiss).setTypeface(Font.Awesome(getActivity()));
            FindTextView(R.id.title_bar_icon).setTypeface(Font.Awesome(getActivity()));
            FindView(R.id.title_bar_dismiss).setOnClickListener(this);
        }

        FindTextView(R.id.songtree_login_google_icon).setTypeface(Font.Awesome(getActivity()));

        String fontColor = "#14A29D";
        // The underlined, coloured second half looks like a link; clicks reach onClick through the
        // login_already_member id.
        Spanned label = Html.fromHtml(
                "<i>" + nString.get(65283) + "  </i>" + "<u><font color=" + fontColor + ">" + nString.get(65284) + "</font></u>");
        FindTextView(R.id.login_already_member).setText(label);

        Spanned firstTime = Html.fromHtml(nString.get(65282)
                + "  <u><font color=" + fontColor + ">" + nString.get(65281) + "</font></u>");
        FindTextView(R.id.login_first_time).setText(firstTime);
        FindTextView(R.id.login_first_time_manual).setText(firstTime);

        FindTextView(R.id.login_skip).setOnClickListener(this);

        if (fornTrack)
        {
            FindView(R.id.login_ntrack_label).setVisibility(View.VISIBLE);
        }

        nString.Text(getView(), R.id.login_ntrack_label, 65280);

        // Onboarding shows skip instead of close; with initialOnboarding and fornTrack both true,
        // neither is visible.
        getView().findViewById(R.id.login_skip).setVisibility(initialOnboarding && !fornTrack ? View.VISIBLE : View.GONE);
        getView().findViewById(R.id.title_bar_dismiss).setVisibility(!initialOnboarding ? View.VISIBLE : View.GONE);

        // For fornTrack the HTML link text is replaced by the two strings joined with a space.
        if (fornTrack)
            FindTextView(R.id.login_first_time).setText(nString.get(65282)
                    + " " + nString.get(65281));

        FindView(R.id.songtree_login_ok_btn).setOnClickListener(this);
        FindView(R.id.songtree_create_account_ok_btn).setOnClickListener(this);
        FindView(R.id.songtree_registration_ok_btn).setOnClickListener(this);
        FindView(R.id.login_first_time).setOnClickListener(this);
        FindView(R.id.login_already_member).setOnClickListener(this);
        FindView(R.id.login_already_member_complete).setOnClickListener(this);
        FindView(R.id.login_with_email_lay).setOnClickListener(this);
        FindView(R.id.login_first_time_manual).setOnClickListener(this);
        FindView(R.id.privacy_policy).setOnClickListener(this);

        // Touching outside does not close the dialog, so it cannot be cancelled by accident.
        getDialog().setCanceledOnTouchOutside(false);

        ((RequestErrorBox) FindView(R.id.error_box)).SetListener(this);
        RefreshMode();
        SetLocalizedStrings(view);

        TextView already = (TextView) FindView(R.id.login_dial_already_member);
        already.setTypeface(Font.Awesome(getActivity()));
    }

    // facebook login
    CallbackManager callbackManager;
    AccessTokenTracker fbTokenTracker;
    /**
     * Picture URL from the latest Facebook or Google sign-in; apiListener consumes and clears it
     * after a valid login.
     */
    private String lastFacebookImageUrl = null;

    /**
     * Cancel is ignored and an error gives a toast; on success a Graph "me" request asks for id,
     * name, email and a large picture, and the login then goes to the server.
     */
    FacebookCallback<com.facebook.login.LoginResult> fbCallback
            = new FacebookCallback<com.facebook.login.LoginResult>()
    {
        @Override
        public void onCancel()
        {

        }

        @Override
        public void onError(FacebookException error)
        {
            QuickAlert.ShortToast("Can't login with facebook! Please retry...");
        }

        @Override
        public void onSuccess(final com.facebook.login.LoginResult loginResult)
        {
            GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(),
                    new GraphRequest.GraphJSONObjectCallback()
                    {
                        @Override
                        public void onCompleted(JSONObject object, GraphResponse response)
                        {
                            // The Graph callback is asynchronous, so the dialog may already be
                            // gone.
                            if (getActivity() == null || getActivity().isFinishing())
                                return;

                            AccessToken currentToken = AccessToken.getCurrentAccessToken();
                            if (currentToken != null && object != null)
                            {
                                // optString returns "" for a missing key, so email is empty if it
                                // was not granted, and it is passed on anyway.
                                String email = object.optString("email");
                                String username = object.optString("name");
                                JSONObject imageObject = object.optJSONObject("picture");
                                if (imageObject != null)
                                {
                                    JSONObject imageDataObject = imageObject.optJSONObject("data");
                                    if (imageDataObject != null)
                                    {
                                        // The picture is kept only when it is not the default
                                        // silhouette.
                                        if (!imageDataObject.optBoolean("is_silhouette"))
                                        {
                                            String imageUrl = imageDataObject.optString("url");
                                            if (imageUrl != null && imageUrl.length() > 0)
                                                lastFacebookImageUrl = imageUrl;
                                        }
                                    }
                                }

                                // The current SDK token is sent, not the one from loginResult, and
                                // the result comes back through apiListener.
                                SongtreeApi.LoginWithFacebook(
                                        email,
                                        currentToken.getToken(), username, apiListener);
                            } else
                            {
                                QuickAlert.ShortToast("Facebook login failed!");
                            }
                        }
                    });

            Bundle parameters = new Bundle();
            parameters.putString("fields", "id,name,email,picture.type(large)");
            request.setParameters(parameters);
            request.executeAsync();
        }
    };

    //google login
    GoogleSignin googleSignin = new GoogleSignin();

    /**
     * Holds the Google client and the fields of the last account. Connect starts the intent, then
     * HandleActivityResult calls handleSignInResult, which leads through doHandleSigninResult to
     * updateUI and LoginWithGoogle.
     */
    class GoogleSignin
    {
        //****GOOGLE STUFF****
        GoogleSignInClient mGoogleSignInClient;
        boolean mIntentInProgress = false;
        private boolean mSignInClicked = false;

        String email;
        String accountIdTokenForVerification;
        String firstName;
        String lastName;


        public void CheckReconnect()
        {

        }

        public void Connect()
        {
            Intent signInIntent = mGoogleSignInClient.getSignInIntent();
            startActivityForResult(signInIntent, 0);
        }

        public void Disconnect()
        {
        }

        /**
         * Resets the flags and builds a client that asks for email and an ID token; the ID token
         * is what updateUI sends to the server.
         */
        public void SetupGoogleApiClient()
        {
            mSignInClicked = false;
            mIntentInProgress = false;
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
                    .build();

            // Build a GoogleSignInClient with the options specified by gso.
            mGoogleSignInClient = GoogleSignIn.getClient(getActivity(), gso);

            // reuse an account that is already signed in
            GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(getActivity());
            // Reuses a previously signed-in Google account only when getIdToken() is non-null. updateUI
            // then calls LoginWithGoogle at once, so the server login can start while the dialog
            // is being set up, before any click.
            if (account != null && account.getIdToken() != null)
                updateUI(account);
        }

        void doHandleSigninResult(Task<GoogleSignInAccount> completedTask)
        {
            try
            {
                // getResult throws ApiException when sign-in failed; the catch passes null to
                // updateUI, which ignores it.
                GoogleSignInAccount acct = completedTask.getResult(ApiException.class);

                updateUI(acct);
            } catch (ApiException e)
            {
                // The ApiException status code indicates the detailed failure reason.
                Log.w(TAG, "signInResult:failed code=" + e.getStatusCode()
                        + " execption: " + e);
                updateUI(null);
            }
        }

        public void handleSignInResult(Intent data)
        {
            mIntentInProgress = false;
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            doHandleSigninResult(task);
        }

        /**
         * Copies the account details and stores the photo URL in lastFacebookImageUrl, so
         * apiListener's avatar upload serves Google too.
         */
        void updateUI(GoogleSignInAccount account)
        {
            if (account == null)
                return;

            email = account.getEmail();
            accountIdTokenForVerification = account.getIdToken();
            firstName = account.getGivenName();
            lastName = account.getFamilyName();

            Uri googleAvatarUri = account.getPhotoUrl();
            if (googleAvatarUri != null)
            {
                String overrideUrl = googleAvatarUri.toString();
                lastFacebookImageUrl = overrideUrl;

                // resize
                int queryPos = overrideUrl.indexOf("=");
                // Rewrites the size suffix when '=' is in the last four characters: in "abc=s96",
                // '=' is at 3 and 7-4 is 3, giving "abc=500"; in "abc=s96-c", 3 is less than 5, so
                // the URL stays unchanged.
                if (queryPos >= overrideUrl.length() - 4)
                {
                    overrideUrl = overrideUrl.substring(0, queryPos) + "=500";
                    lastFacebookImageUrl = overrideUrl;
                }
            }

            // The display name is the given name and family name joined by a space.
            SongtreeApi.LoginWithGoogle(email, accountIdTokenForVerification,
                    firstName + " " + lastName, apiListener);

        }
    }
}
