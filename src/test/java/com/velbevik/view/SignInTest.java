/*
 * Runs the sign-in and sign-up forms against a local GuideServer that is started for each test and
 * stopped after it, with one account registered up front. openLoginSelection reaches the login
 * selection through the settings profile row, reusing SettingsAndProfileTest's helpers. form taps
 * a selection button and returns the AuthDialogFragment's view, submit fills the three fields and
 * presses submit, and alertSaying waits for an alert whose message or title matches. Counters on
 * the server's accounts show which requests were actually sent.
 */
package com.velbevik.view;

import static com.velbevik.TestData.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.friendly_corsica.guide.R;
import com.velbevik.TestServer;
import com.velbevik.api.AccountApi;
import com.velbevik.tools.AppSettings;
import com.velbevik.view.fragment.login.AuthDialogFragment;
import com.velbevik.view.fragment.login.LoginSelectionDialog;
import com.velbevik.view.fragment.setting.GeneralSettingsFragment;

import guideservice.GuideServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private MainActivity activity;
    private GuideServer server;
    private View profile;
    private Fragment selection;

    @Before
    public void openLoginSelection() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        server = TestServer.start(activity);
        // Registers the account with user id 55; it stays unconfirmed until TestServer.confirm is
        // called.
        AccountApi.register(activity, 55, "Ana", "ana@example.com", "secret1");
        GeneralSettingsFragment general = SettingsAndProfileTest.openSettings(activity.getSupportFragmentManager());
        Fragment profileFragment = SettingsAndProfileTest.profile(general);
        profile = profileFragment.getView();
        // The login button becomes visible only once the profile has loaded the signed-out state.
        waitUntil(() -> profile.findViewById(R.id.loginBtn).getVisibility() == View.VISIBLE);
        profile.findViewById(R.id.loginBtn).performClick();
        // The selection lives in the profile fragment's child manager, not in the activity's.
        selection = selection(profileFragment.getChildFragmentManager());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static Fragment selection(FragmentManager fm) throws InterruptedException {
        Fragment[] found = new Fragment[1];
        waitUntil(() -> {
            Fragment dialog = fm.findFragmentByTag(LoginSelectionDialog.class.toString());
            // Inside LoginSelectionDialog the selection fragment sits in fragment_container of the
            // dialog's child manager, and the wait also requires its view.
            found[0] = dialog == null ? null : dialog.getChildFragmentManager().findFragmentById(R.id.fragment_container);
            return found[0] != null && found[0].getView() != null;
        });
        return found[0];
    }

    // Taps the selection's button and returns the form it opens.
    private static View form(Fragment selection, int button) throws InterruptedException {
        selection.getView().findViewById(button).performClick();
        waitUntil(() -> selection.getChildFragmentManager().findFragmentByTag(AuthDialogFragment.class.toString()) != null);
        // The form dialog is a child of the selection fragment, so it is found through the
        // selection's child manager.
        return selection.getChildFragmentManager().findFragmentByTag(AuthDialogFragment.class.toString()).getView();
    }

    /**
     * Every call overwrites all three fields, so each submit replaces the earlier values; sign-in
     * calls pass an empty confirmation.
     */
    private static void submit(View form, String email, String password, String confirmation) {
        ((EditText) form.findViewById(R.id.yourEmailET)).setText(email);
        ((EditText) form.findViewById(R.id.couponET)).setText(password);
        ((EditText) form.findViewById(R.id.confirmPasswordET)).setText(confirmation);
        // The same button id submits both the sign-in and the join form.
        form.findViewById(R.id.waitingJoinMtripBtn).performClick();
    }

    private static AlertDialog alertSaying(String text) throws InterruptedException {
        // Some alerts carry the text in their title and others in their message, so either one is
        // accepted; String.valueOf turns a null message into "null" instead of throwing.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && (text.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()))
                || text.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()))));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void signInWithEmail() throws Exception {
        View form = form(selection, R.id.loginToMtripBtn);
        submit(form, "ana@", "secret1", "");
        // An address with no domain part, and then a five-character password, are rejected on
        // their fields with an error.
        assertEquals("Please enter a valid email", ((EditText) form.findViewById(R.id.yourEmailET)).getError().toString());
        submit(form, "ana@example.com", "12345", "");
        assertEquals("Please enter a password of at least 6 characters", ((EditText) form.findViewById(R.id.couponET)).getError().toString());

        submit(form, "ana@example.com", "wrong12", "");
        // A wrong password ends in a toast rather than an alert, and no login.
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Please enter a valid email address associated"));
        assertFalse(AppSettings.isLoggedIn(activity));

        // Not confirmed yet: the resend prompt; once the link is opened, the sign-in succeeds.
        submit(form, "ana@example.com", "secret1", "");
        alertSaying(activity.getString(R.string.Please_confirm_your_account_before_logging_in___If_you_did_not_receive_a_confirmation_email__please_check_your_spam_folder_or_click_here_to_resend_the_confirmation_email__));
        assertFalse(AppSettings.isLoggedIn(activity));
        // Marks the account confirmed on the server, so the same submit now succeeds.
        TestServer.confirm(server, "ana@example.com");
        submit(form, "ana@example.com", "secret1", "");
        // Success shows up as the profile row updating with the account's name.
        waitUntil(() -> "Ana".equals(((TextView) profile.findViewById(R.id.nameET)).getText().toString()));
        assertTrue(AppSettings.isLoggedIn(activity));
        assertEquals(View.GONE, profile.findViewById(R.id.loginBtn).getVisibility());
    }

    @Test
    public void signUp() throws Exception {
        View form = form(selection, R.id.joinMtripBtn);
        ((EditText) form.findViewById(R.id.nameET)).setText("Bo");
        submit(form, "bo@example.com", "secret1", "secret2");
        // A confirmation that differs from the password is rejected with an alert.
        alertSaying("The passwords do not match");
        submit(form, "ana@example.com", "secret1", "secret1");
        // Reusing the address registered in setup is refused.
        alertSaying("An account with the same email address already exists");

        submit(form, "bo@example.com", "secret1", "secret1");
        alertSaying(activity.getString(R.string.Please_confirm_your_account_before_logging_in___If_you_did_not_receive_a_confirmation_email__please_check_your_spam_folder_or_click_here_to_resend_the_confirmation_email__))
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        alertSaying("We have sent you an email to confirm your email address and validate your new account");
        assertEquals(1, server.accounts.get("bo@example.com").confirmationsSent);

        // Selection mode 47 opens the join form of mode 49, which sends no request.
        LoginSelectionDialog.showLoginSelection(activity.getSupportFragmentManager(), 47, 47);
        View join = form(selection(activity.getSupportFragmentManager()), R.id.joinMtripBtn);
        ((EditText) join.findViewById(R.id.nameET)).setText("Cy");
        submit(join, "cy@example.com", "secret1", "secret1");
        // The re-enabled email field marks the end of the submit; the server never receives the
        // account.
        waitUntil(() -> join.findViewById(R.id.yourEmailET).isEnabled());
        assertFalse(server.accounts.containsKey("cy@example.com"));
    }

    @Test
    public void aRotationKeepsOneSelectionInTheDialog() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        LoginSelectionDialog.showLoginSelection(controller.get().getSupportFragmentManager(), 53, 53);
        selection(controller.get().getSupportFragmentManager());
        // recreate rebuilds the activity and restores the dialog from saved state; the count
        // checks that restoring did not add a second selection fragment beside the restored one.
        controller.recreate();
        FragmentManager fm = controller.get().getSupportFragmentManager();
        selection(fm);
        assertEquals(1, fm.findFragmentByTag(LoginSelectionDialog.class.toString()).getChildFragmentManager().getFragments().size());
    }

    @Test
    public void forgottenPasswordFromTheButtonAndFromTheWrongPasswordChoice() throws Exception {
        View form = form(selection, R.id.loginToMtripBtn);
        ((EditText) form.findViewById(R.id.yourEmailET)).setText("ana@example.com");
        form.findViewById(R.id.forgotPwdBtn).performClick();
        alertSaying("We have sent you an email to reset your password");
        // The account's reset counter shows the request reached the server.
        assertEquals(1, server.accounts.get("ana@example.com").passwordResets);

        // Selection mode 53 opens the sign-in form of mode 51, which offers the reset on a wrong password.
        LoginSelectionDialog.showLoginSelection(activity.getSupportFragmentManager(), 53, 53);
        View signIn = form(selection(activity.getSupportFragmentManager()), R.id.loginToMtripBtn);
        submit(signIn, "ana@example.com", "wrong12", "");
        alertSaying(activity.getString(R.string.The_login_information_corresponds_to_an_account_but_the_password_is_incorrect) + "\n\n"
                + activity.getString(R.string.If_you_want_to_create_a_new_account_modify_the_username_and_email_address___If_you_have_forgotten_your_password_we_can_send_you_a_link_to_reset_your_password))
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> server.accounts.get("ana@example.com").passwordResets == 2);

        // With the service stopped, the reset can't be asked for: the connection failure, not an unknown address.
        server.stop();
        // This form belongs to the first selection and is still attached, so its forgot button now
        // talks to the stopped server.
        form.findViewById(R.id.forgotPwdBtn).performClick();
        // The expected text is the connection-failure string formatted with a contact address.
        alertSaying(activity.getString(R.string.The_server_connection_was_unsuccessful___Please_verify_your_network_connection_and_try_again___If_this_issue_continues_please_contact_us_at_STRING__, "contact@travelguide.example"));
    }

    @Test
    public void facebookWithoutASignedInUserFails() throws Exception {
        // The Facebook button goes through no form; the failure alert is the only result.
        selection.getView().findViewById(R.id.facebookBtn).performClick();
        alertSaying("Authentication failed");
        assertFalse(AppSettings.isLoggedIn(activity));
    }
}
