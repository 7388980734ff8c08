/*
 * Shows the signed-in user's name and picture, shows a login button to signed-out users, and runs
 * logout after confirmation. refreshProfile checks the stored login state off the main thread.
 * When the user is logged in it hides the login button and starts ProfileInfoTask to fill the name
 * and icon; otherwise it shows the button. A login result of 54 triggers another refresh, and
 * tapping the root view asks for logout confirmation. If the Facebook SDK cannot be set up in
 * onCreate, the fragment marks it unusable and ProfileInfoTask then skips SDK lookups.
 */
package com.velbevik.view.fragment.setting;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.friendly_corsica.guide.R;
import com.velbevik.AlertHelper;
import com.velbevik.dao.DatabaseHelper;
import com.velbevik.tools.AppSettings;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.CircleImageView;
import com.velbevik.view.fragment.CancellableFragment;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;
import com.velbevik.view.fragment.login.LoginSelectionFragment;

public final class ProfileFragment extends CancellableFragment implements BaseDialogFragment.ActionListener, LoginSelectionFragment.LoginListener {
    private CallbackManager callbackManager;
    /**
     * Package-visible so ProfileInfoTask can set the picture and name; both are nulled in
     * onDestroy, so readers must check them for null.
     */
    CircleImageView profileIcon;
    TextView        nameView;
    private View    profileView;
    private View loginButton;
    private ProfileTracker profileTracker;
    /**
     * Set only when SDK setup in onCreate throws; other code reads it through isFacebookUsable.
     */
    private boolean facebookUnavailable;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.user_profile_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.loginButton = view.findViewById(R.id.loginBtn);
        // Starts hidden until refreshProfile learns the login state, so a signed-in user never
        // sees it flash.
        this.loginButton.setVisibility(View.GONE);
        this.loginButton.setOnClickListener(new LoginClickListener(this));
        this.nameView = view.findViewById(R.id.nameET);
        this.profileIcon = view.findViewById(R.id.iconContactTV);
        this.profileIcon.setPaddingHack(1.0F);
        // The whole root view triggers logout confirmation; it is disabled while logout runs, so a
        // second confirmation cannot start meanwhile.
        this.profileView = view;
        this.profileView.setOnClickListener(new LogoutClickListener(this));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs once the activity exists because checkLoggedIn needs getActivity() for the
        // application context.
        refreshProfile();
    }

    private void refreshProfile() {
        new AsyncTask() {
            @Override
            protected final Object doInBackground(Object[] objects) {
                return checkLoggedIn();
            }

            @Override
            protected final void onPostExecute(Object objects) {
                Boolean loggedIn = (Boolean) objects;
                super.onPostExecute(loggedIn);
                // The result is dropped when the fragment is finishing, since its views may
                // already be cleared.
                if (!isFinishing()) {
                    // A null result, meaning an exception while reading the login state, is
                    // treated as signed out.
                    if (loggedIn != null && loggedIn) {
                        if (loginButton != null) loginButton.setVisibility(View.GONE);
                        nameView.setVisibility(View.VISIBLE);

                        new ProfileInfoTask(ProfileFragment.this).execute();
                    } else {
                        if (loginButton != null) loginButton.setVisibility(View.VISIBLE);
                        // INVISIBLE rather than GONE keeps the name's space in the layout.
                        nameView.setVisibility(View.INVISIBLE);
                    }
                }
            }

            private Boolean checkLoggedIn() {
                Boolean value;
                try {
                    // Runs on the background thread; if getActivity() is null there, the resulting
                    // exception is caught and null is returned.
                    value = AppSettings.isLoggedIn(getActivity().getApplicationContext());
                } catch (Exception ex) {
                    value = null;
                }
                return value;
            }
        }.execute();
    }

    final boolean isFacebookUsable() {
        return !facebookUnavailable;
    }

    @Override
    public final void onPositiveAction(int action, String message, Object data) {
        // Only the logout action id from LogoutClickListener's dialog is acted on; other positive
        // actions are ignored.
        if (action == R.string.Log_out_from_account) new AsyncTask() {
            @Override
            protected final Object doInBackground(Object[] objects) {
                return performLogout();
            }

            @Override
            protected final void onPreExecute() {
                // onPreExecute runs on the main thread before the background logout, so the view
                // is disabled and progress 95 is shown first.
                profileView.setEnabled(false);
                showProgress(95);
            }

            @Override
            protected final void onPostExecute(Object objects) {
                if (!isFinishing()) {
                    hideProgress(95);
                    // The signed-out state is shown whether logout returned true or false.
                    if (ProfileFragment.this.loginButton != null) ProfileFragment.this.loginButton.setVisibility(View.VISIBLE);
                    if (ProfileFragment.this.nameView != null) ProfileFragment.this.nameView.setVisibility(View.INVISIBLE);
                    if (ProfileFragment.this.profileView != null) ProfileFragment.this.profileView.setEnabled(true);
                    if (ProfileFragment.this.profileIcon != null) ProfileFragment.this.profileIcon.setImageBitmap(null);
                }
            }

            // The SDK logout happens before the app-level logout; any exception from either yields
            // false.
            private Boolean performLogout() {
                Boolean value;
                try {
                    LoginManager.getInstance().logOut();
                    Context context = getActivity().getApplicationContext();
                    value = AppSettings.getInstance(context).logOut(context, (DatabaseHelper) null);
                } catch (Exception ex) {
                    value = false;
                }
                return value;
            }
        }.execute();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both checks are needed: setup can fail after the callback manager was created, leaving
        // it set while the SDK is marked unusable.
        if (callbackManager != null && isFacebookUsable()) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            callbackManager = CallbackManager.Factory.create();
            // The registered callback does nothing for any outcome; visible updates come from the
            // profile tracker and onLoggedIn instead.
            LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback() {
                public final void onCancel() {
                }

                public final void onError(FacebookException error) {
                }

                public final void onSuccess(Object loginResult) {
                }
            });

            // Each profile change reported by the SDK reloads the name and picture through a new
            // ProfileInfoTask.
            profileTracker = new ProfileTracker() {
                protected final void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
                    new ProfileInfoTask(ProfileFragment.this).execute();
                }
            };
        } catch (ExceptionInInitializerError ex) {
            facebookUnavailable = true;
            AlertHelper.showMessage((BaseMtripActivity) getActivity(), ex.getMessage());
        } catch (Throwable ignored) {
            facebookUnavailable = true;
            AlertHelper.showMessage((BaseMtripActivity) getActivity(), ignored.getMessage());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.callbackManager = null;
        this.profileIcon = null;
        this.nameView = null;
        this.profileView = null;
        this.loginButton = null;
        // Tracking is stopped so the tracker no longer calls back into this destroyed fragment.
        if (this.profileTracker != null) {
            this.profileTracker.stopTracking();
            this.profileTracker = null;
        }
    }

    @Override
    public final void onLoggedIn(int requestCode, int result) {
        // Only result 54 refreshes the profile; requestCode is not checked.
        if (result == 54) refreshProfile();
    }

    @Override
    public final void onNegativeAction(int action, String message, Object data) {
    }

    @Override
    public final void onDialogResult(int length) {
    }
}
