/*
 * Shows a dialog of account actions whose buttons depend on the sign-in state reported by
 * SongtreeApi, and passes the chosen action to a listener. CreateAndShow builds the dialog under a
 * fixed tag after removing any dialog already under that tag. The layout is inflated in
 * onCreateView and its buttons are wired in onViewCreated. Each click is mapped to an
 * AccountMenuOption and handed to the listener, and then the dialog closes.
 */
package com.taltabex.songtree;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.taltabex.tuner.R;

public class AccountMenu extends DialogFragment implements View.OnClickListener {

    /**
     * Choices passed to the listener. onClick produces only Logout, CompleteRegistration,
     * SelectAvatar, Login, Report, Menu and Picker, and Invalid marks a click it does not map.
     */
    public enum AccountMenuOption {
        Invalid,
        CompleteRegistration,
        Logout,
        SelectAvatar,
        Login,
        Report,
        Dismiss,
        Menu,
        Search,
        Picker
    }

    public interface AccountMenuListener {
        void OnAccountOptionSelected(AccountMenu dialog, AccountMenuOption option);
    }

    /**
     * Set by CreateAndShow right after construction. It may be null, in which case clicks only
     * dismiss the dialog.
     */
    AccountMenuListener listener;

    static AccountMenu CreateAndShow(Activity parent, AccountMenuListener listener) {
        android.app.FragmentManager manager = parent.getFragmentManager();
        FragmentTransaction ft = manager.beginTransaction();
        // The dialog already under this tag is removed in the same transaction that shows the new
        // one, so this call leaves a single menu on screen.
        Fragment prev = parent.getFragmentManager().findFragmentByTag("only_one_songtree_account_menu_at_a_time");
        if (prev != null) {
            ft.remove(prev);
        }

        AccountMenu dialog = new AccountMenu();
        dialog.listener = listener;
        // show adds the fragment under the tag and commits the transaction, which also applies the
        // removal above.
        dialog.show(ft, "only_one_songtree_account_menu_at_a_time");
        return dialog;
    }

    private View FindView(int id)
    {
        // Returns null until the fragment has a view.
        if (getView() == null) {
            return null;
        }

        return getView().findViewById(id);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onClick(View v){
        // Ids not listed below leave the option as Invalid, which skips the callback. The dialog
        // is dismissed in every case.
        AccountMenuOption option = AccountMenuOption.Invalid;
        switch (v.getId()) {
            case R.id.logout_btn: {
                option = AccountMenuOption.Logout;
                break;
            }

            case R.id.complete_registration_btn: {
                option = AccountMenuOption.CompleteRegistration;
                break;
            }

            case R.id.avatar_btn: {
                option = AccountMenuOption.SelectAvatar;
                break;
            }

            case R.id.login_btn: {
                option = AccountMenuOption.Login;
                break;
            }

            case R.id.report_btn: {
                option = AccountMenuOption.Report;
                break;
            }

            case R.id.menu_btn: {
                option = AccountMenuOption.Menu;
                break;
            }

            case R.id.picker_btn: {
                option = AccountMenuOption.Picker;
                break;
            }
        }

        if (listener != null && option != AccountMenuOption.Invalid) {
            listener.OnAccountOptionSelected(this, option);
        }

        dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        getDialog().setTitle("Menu");
        return inflater.inflate(R.layout.songtree_account_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Signed in: logout and avatar are shown and login is hidden. Complete-registration is
        // shown only while the user is not fully registered.
        if (SongtreeApi.HaveUserToken()) {
            FindView(R.id.logout_btn).setVisibility(View.VISIBLE);
            FindView(R.id.avatar_btn).setVisibility(View.VISIBLE);
            FindView(R.id.login_btn).setVisibility(View.GONE);
            boolean userNeedsCompleteRegistration = !SongtreeApi.IsUserFullyRegistered();
            FindView(R.id.complete_registration_btn).setVisibility(
                    userNeedsCompleteRegistration?View.VISIBLE:View.GONE);

            FindView(R.id.logout_btn).setOnClickListener(this);
            FindView(R.id.complete_registration_btn).setOnClickListener(this);

            FindView(R.id.avatar_btn).setOnClickListener(this);
        } else {
            // Signed out: login is the only account button shown and the only one wired.
            FindView(R.id.logout_btn).setVisibility(View.GONE);
            FindView(R.id.avatar_btn).setVisibility(View.GONE);
            FindView(R.id.complete_registration_btn).setVisibility(View.GONE);
            FindView(R.id.login_btn).setVisibility(View.VISIBLE);

            FindView(R.id.login_btn).setOnClickListener(this);
        }

        // Report, menu and picker are wired in both states.
        FindView(R.id.report_btn).setOnClickListener(this);
        FindView(R.id.menu_btn).setOnClickListener(this);
        FindView(R.id.picker_btn).setOnClickListener(this);
    }

    public static final String TAG = " Account menu dialog";
}
