/*
 * Shows the login choices (Facebook, join or sign in) and turns a login result into a listener
 * call or an alert. onCreate copies the mode and Facebook session status from the arguments. The
 * click listeners call the static helpers, which either request the Facebook option or open an
 * AuthDialogFragment chosen by mode. The Facebook login runs on an AsyncTask whose status goes to
 * handleLoginResult, while email logins arrive through onModeChanged. Both success paths notify
 * the parent fragment, or else the activity, as a LoginListener and then close.
 */
package com.velbevik.view.fragment.login;

import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.friendly_corsica.guide.R;
import com.velbevik.api.AccountApi;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.BaseMtripFragment;

public final class LoginSelectionFragment extends BaseMtripFragment implements AuthDialogFragment.ResultListener {

    public interface LoginListener {
        void onLoggedIn(int loginMode, int facebookSessionStatus);
    }

    /**
     * Holds the login mode from the arguments: -1 if the key is absent, and 0 if there were no
     * arguments at all. showJoinForm and showLoginForm switch on it.
     */
    int mode;
    private int facebookSession;

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle arguments = getArguments();
        if (arguments != null) {
            this.mode = arguments.getInt("MODE_KEY", -1);
            this.facebookSession = arguments.getInt("facebook-session", -1);
        }
    }

    @Override
    protected final void onLoginOption(final int option) {
        switch (option) {
            // Option 309 is the code startFacebookLogin requests. The account call runs off the
            // main thread. Any exception is logged and turned into status -1, which
            // handleLoginResult treats as a generic authentication failure.
            case 309:
                showProgress(93);
                final AsyncTask<Void, Void, Integer> asyncFacebookLogin = new AsyncTask<Void, Void, Integer>() {
                    @Override
                    protected final Integer doInBackground(final Void... params) {
                        try {
                            return AccountApi.loginWithFacebook(getActivity().getApplicationContext(), BaseMtripFragment.getDatabase(), getFacebookToken());
                        } catch (Exception e) {
                            ErrorLogger.log(e, false);
                            return -1;
                        }
                    }

                    @Override
                    protected final void onPostExecute(final Integer loginStatus) {
                        // Hiding the progress indicator and handling the result happen only when
                        // isFinishing() is false, so a result that arrives after the screen is
                        // going away is dropped.
                        if (!isFinishing()) {
                            hideProgress(93);
                            // Only statuses 200 and 208 are tracked as a Facebook login, and these
                            // are the same success statuses handleLoginResult accepts.
                            if (loginStatus == 200 || loginStatus == 208) {
                                ((BaseMtripActivity) getActivity()).trackEvent("Account", "Login", "Facebook", true);
                            }
                            handleLoginResult(loginStatus);
                        }
                    }
                };
                asyncFacebookLogin.execute();
                break;
            // Any other option only hides progress indicator 93. super.onLoginOption is then
            // called for every option, right after the Facebook task has been started rather than
            // finished.
            default:
                hideProgress(93);
                break;
        }
        super.onLoginOption(option);
    }

    /**
     * Returns 0 on success and the unchanged status otherwise. For example, -1 from a failed
     * Facebook call falls to default, shows the generic failure alert and returns -1.
     */
    protected final int handleLoginResult(final int loginStatus) {
        switch (loginStatus) {
            case 200:
            case 208:
                // The stored mode and session are forwarded here, unlike onModeChanged, which
                // forwards the mode it is given. The fragment then closes.
                if (getParentFragment() instanceof LoginListener) {
                    ((LoginListener)getParentFragment()).onLoggedIn(this.mode, this.facebookSession);
                }
                else if (getActivity() instanceof LoginListener) {
                    ((LoginListener)getActivity()).onLoggedIn(this.mode, this.facebookSession);
                }
                close();
                return 0;
            // Statuses 203 and 205 get specific alerts and leave the screen open so the user can
            // try again.
            case 203:
                ((BaseMtripActivity) getActivity()).showAlert(R.string.The_login_information_corresponds_to_an_account_but_the_password_is_incorrect, R.string.If_you_want_to_create_a_new_account_modify_the_username_and_email_address___If_you_have_forgotten_your_password_we_can_send_you_a_link_to_reset_your_password);
                break;
            case 205:
                ((BaseMtripActivity) getActivity()).showAlert(R.string.An_account_with_the_same_email_address_already_exists, R.string.Please_provide_another_email_address);
                break;
            default:
                ((BaseMtripActivity) getActivity()).showAlert(R.string.Authentication_failed, R.string.Please_retry);
        }
        return loginStatus;
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.login_selection_fragment, container, false);
    }

    @Override
    public final void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // wire back button:
        final View backButton = view.findViewById(R.id.backBtn);
        backButton.setOnClickListener(new BackClickListener(this));

        // wire text styles
        final TypefaceSpan boldItalicSpan = new DarkTypefaceSpan();
        final View infoText = view.findViewById(R.id.instruction1TV);
        // The instruction text is always hidden, so boldItalicSpan is used only for the "or" line
        // below.
        infoText.setVisibility(View.GONE);

        // wire facebook button:
        final View facebookButton = view.findViewById(R.id.facebookBtn);
        facebookButton.setOnClickListener(new FacebookClickListener(this));

        // wire join button:
        final View mtripButton = view.findViewById(R.id.joinMtripBtn);
        mtripButton.setOnClickListener(new JoinClickListener(this));

        // wire sign in button:
        final View mtripLoginButton = view.findViewById(R.id.loginToMtripBtn);
        mtripLoginButton.setOnClickListener(new LoginClickListener(this));

        // finish OR block:
        String email = getString(R.string.email_address);
        final String sourceString = getString(R.string.or_use_your) + " " + email;
        final SpannableStringBuilder stringBuilder = new SpannableStringBuilder(sourceString);
        // indexOf finds the first occurrence of the email text. If the prefix were "or use your"
        // and the email text "email address", the string would be "or use your email address", the
        // index 12 and the span 12 to 25. If the email text is not found, the line is set without
        // the span.
        int subStringIndex = sourceString.indexOf(email);
        if (subStringIndex != -1) {
            stringBuilder.setSpan(boldItalicSpan, subStringIndex, subStringIndex + email.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }
        ((TextView) view.findViewById(R.id.orTV)).setText(stringBuilder);
    }

    @Override
    public final void onModeChanged(final int mode) {
        // Email logins report the mode passed in rather than the stored one, together with the
        // stored Facebook session, then close like the Facebook success path.
        trackEvent("Account", "Login", "email", true);
        if (getParentFragment() instanceof LoginListener) {
            ((LoginListener)getParentFragment()).onLoggedIn(mode, this.facebookSession);
        }
        else if (getActivity() instanceof LoginListener) {
            ((LoginListener)getActivity()).onLoggedIn(mode, this.facebookSession);
        }
        close();
    }

    /**
     * 309 is the option onLoginOption handles by starting the Facebook login task.
     */
    static void startFacebookLogin(final LoginSelectionFragment fragment) {
        fragment.performLoginAction(309);
    }

    static void showJoinForm(final LoginSelectionFragment fragment) {
        // Modes 53 and 54 open forms 52 and 55. Every other mode, including -1 from missing
        // arguments, opens form 49.
        switch (fragment.mode) {
            case 53:
                AuthDialogFragment.show(fragment.getChildFragmentManager(), 52);
                break;
            case 54:
                AuthDialogFragment.show(fragment.getChildFragmentManager(), 55);
                break;
            default:
                AuthDialogFragment.show(fragment.getChildFragmentManager(), 49);
                break;
        }
    }

    static void showLoginForm(final LoginSelectionFragment fragment) {
        // Only modes 53, 47 and 54 open a form (51, 48 and 54). Any other mode leaves the click
        // with no effect.
        switch (fragment.mode) {
            case 53:
                AuthDialogFragment.show(fragment.getChildFragmentManager(), 51);
                break;
            case 47:
                AuthDialogFragment.show(fragment.getChildFragmentManager(), 48);
                break;
            case 54:
                AuthDialogFragment.show(fragment.getChildFragmentManager(), 54);
                break;
        }
    }

    /**
     * Overrides both draw and measure without calling super, so the span only recolors its range
     * with darkGreyColor and applies no typeface. The color is resolved through getActivity(), so
     * the fragment must be attached whenever the text is drawn or measured.
     */
    private class DarkTypefaceSpan extends TypefaceSpan {
        public DarkTypefaceSpan() {
            super("");
        }

        @Override
        public void updateDrawState(final TextPaint ds) {
            applyDarkColor(ds);
        }

        @Override
        public void updateMeasureState(final TextPaint paint) {
            applyDarkColor(paint);
        }

        private void applyDarkColor(Paint paint) {
            paint.setColor(ErrorLogger.getColor(getActivity().getApplicationContext(), R.color.darkGreyColor));
        }
    }
}
