/*
 * Full-screen dialog that signs a user in or registers a new account, chosen by an integer mode
 * that show() stores in the arguments and onCreate reads back. onViewCreated picks the visible
 * field groups from that mode and gives a WaitingButton a task whose methods check the input, lock
 * the fields, call AccountApi, then unlock the fields and pass the returned integer code to
 * handleServerCode. handleServerCode turns each code into a message, a ConfirmDialog prompt or,
 * for 200 and 208, a ResultListener callback and dismissal. Answers to those prompts return
 * through onPositiveAction, keyed by task id, which starts a confirmation resend or a password
 * reset.
 */
package com.velbevik.view.fragment.login;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.friendly_corsica.guide.R;
import com.velbevik.AlertHelper;
import com.velbevik.api.AccountApi;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.EditTextMtrip;
import com.velbevik.view.component.police.WaitingButton;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;
import com.velbevik.view.fragment.dialog.ConfirmDialog;

public class AuthDialogFragment extends BaseDialogFragment implements View.OnClickListener, BaseDialogFragment.ActionListener {
	/**
	 * Argument key for the mode; onCreate reads it with -1 as the default when it is missing.
	 */
	private final static String MODE_KEY = "MODE_KEY";

	
	private EditTextMtrip nameField;
	private EditTextMtrip lastNameField;
	private EditTextMtrip emailField;
	private EditTextMtrip passwordField;
	private EditTextMtrip confirmPasswordField;
	private TextView joinButton;

	/**
	 * Set in onCreate and read by every view callback, so it must be in place before the view
	 * exists. Modes 51 and 54 send a login request and 52 and 55 a registration; any other value
	 * shows the sign-up layout but sends nothing.
	 */
	private int mode;

	public static void show(FragmentManager fm, int mode) {
		// The class-name string is the fragment tag both here and in the show call below.
		dismissExisting(fm, AuthDialogFragment.class.toString());

		AuthDialogFragment dialog = new AuthDialogFragment();
		dialog.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
		Bundle args = new Bundle();
		args.putInt(MODE_KEY, mode);
		dialog.setArguments(args);
		dialog.show(fm, AuthDialogFragment.class.toString()); //$NON-NLS-1$
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// getArguments() is non-null when the fragment comes from show(); without MODE_KEY the
		// mode is -1 and takes the sign-up defaults.
		mode = getArguments().getInt(MODE_KEY, -1);
	}

	@Override
	public final void onPositiveAction(int taskId, String strParam, Object objParam) {
		// The reset offer of code 203 (task id 9) is answered there.
		onForgotPasswordAction(taskId, strParam, objParam);
		// The task id matches the resource id passed to ConfirmDialog.show for codes 200 and 202, so
		// only that prompt triggers a resend. Nothing is sent while offline.
		if (taskId == R.string.Please_confirm_your_account_before_logging_in___If_you_did_not_receive_a_confirmation_email__please_check_your_spam_folder_or_click_here_to_resend_the_confirmation_email__ &&
				((BaseMtripActivity) getActivity()).checkInternetConnection(R.string.You_are_not_connected_to_the_Internet)) {
			// The email is read on the UI thread before the task starts, so doInBackground never
			// touches the view.
			final String email = emailField.getText().toString();
			// onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker
			// thread; the same id 93 opens and closes the progress dialog.
			new AsyncTask() {
				@Override
				protected void onPreExecute() {
					((BaseMtripActivity) getActivity()).showProgressDialog(93);
				}
				@Override
				protected Object doInBackground(Object[] params) {
					return resendConfirmation();
				}
				@Override
				protected final void onPostExecute(Object result) {
					final Integer icode = (Integer) result;
					// Once isClosing() reports true, the UI is left alone and the progress
					// dialog is not hidden.
					if (!isClosing()) {
						((BaseMtripActivity) getActivity()).hideProgressDialog(93);
						// resendConfirmation returns -1 after any exception, so that case also
						// ends in the connection-failure alert; only 200 counts as sent.
						if (icode == 200) {
							((BaseMtripActivity) getActivity()).showMessage(R.string.We_have_sent_you_an_email_to_confirm_your_email_address_and_validate_your_new_account);
						} else {
							AlertHelper.showConnectionFailure((BaseMtripActivity) getActivity());
						}
					}
				}
				private Integer resendConfirmation() {
					try {
						return AccountApi.resendConfirmation(email, getActivity().getApplicationContext());
					} catch (Exception e) {
						// The exception is logged and swallowed, leaving -1 as the result.
						ErrorLogger.log(e, false);
					}
					return -1;
				}
			}.execute();
		}
	}

	/**
	 * Closing or declining a ConfirmDialog needs no handling; only the positive choice acts.
	 */
	@Override
	public final void onDialogResult(int taskId) {
	}

	@Override
	public final void onNegativeAction(int taskId, String strParam, Object objParam) {
	}

	/**
	 * Releases the stored view references once the fragment is destroyed.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		emailField = null;
		nameField = null;
		passwordField = null;
		confirmPasswordField = null;
		joinButton = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// One layout serves every mode; onViewCreated hides and reveals its parts.
		View view = inflater.inflate(R.layout.register_dialog, container, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		final Context context = getActivity().getApplicationContext();

		view.findViewById(R.id.backBtn).setOnClickListener(new DismissClickListener(this));

		TextView titleTV = (TextView) view.findViewById(R.id.titleDescriptionTV);

		nameField = ((EditTextMtrip) view.findViewById(R.id.nameET));
		lastNameField = ((EditTextMtrip) view.findViewById(R.id.lastNameET));
		emailField = ((EditTextMtrip) view.findViewById(R.id.yourEmailET));
		passwordField = ((EditTextMtrip) view.findViewById(R.id.couponET));
		confirmPasswordField = ((EditTextMtrip) view.findViewById(R.id.confirmPasswordET));
		View forgotButton = view.findViewById(R.id.forgotPwdBtn);
		// The optional groups start hidden; the mode switch at the end of this method reveals the
		// ones each mode needs.
		View userNameLL = view.findViewById(R.id.userEmailNameLL);
		userNameLL.setVisibility(View.GONE);
		View confirmPasswordLL = view.findViewById(R.id.confirmPasswordLL);
		confirmPasswordLL.setVisibility(View.GONE);
		View passwordLL = view.findViewById(R.id.passwordll);
		view.findViewById(R.id.loginLL).setVisibility(View.GONE);
		forgotButton.setVisibility(View.GONE);

		joinButton = (TextView) view.findViewById(R.id.joinMtripBtn);
		WaitingButton waitingButton = (WaitingButton) view.findViewById(R.id.waitingJoinMtripBtn);
		waitingButton.setWaitingTask(new WaitingButton.WaitingTask() {

			@Override
			public boolean validate() {
				// The password is read from the couponET view in every mode.
				String pwd = passwordField.getText().toString();
				String confirmPwd = confirmPasswordField.getText().toString();
				// Validation stops at the first failing field, marks it with an error and returns
				// false. Example: mode 51 with a valid email and a five-character password fails
				// in isPasswordValid, which sets the error on the password field.
				switch (mode) {
				case 51:
					if (!ErrorLogger.isValidEmail(emailField.getText().toString())) {
						emailField.setError(getString(R.string.Please_enter_a_valid_email));
						return false;
					}
					if (!isPasswordValid(passwordField)) {
						return false;
					}
					break;
				case 54:
					if (!ErrorLogger.isValidEmail(emailField.getText().toString())) {
						emailField.setError(getString(R.string.Please_enter_a_valid_email));
						return false;
					}
					if (!isPasswordValid(passwordField)) {
						return false;
					}
					break;
				default:
					// Sign-up needs a non-empty first name and a valid email here; the password
					// rules for modes 52 and 55 follow after the switch.
					if (StringUtils.isEmpty(nameField.getText().toString()))  {
						String errorMessage = getString(R.string.Please_enter_a_valid_username_of_at_least_decimalValue__characters, 1);
						nameField.setError(errorMessage);
						return false;
					}
					if (!ErrorLogger.isValidEmail(emailField.getText().toString())) {
						emailField.setError(getString(R.string.Please_enter_a_valid_email));
						return false;
					}
					
					break;
				}
				if (mode == 52 || mode == 55) {
					if (!isPasswordValid(passwordField)) {
						return false;
					}
					// The confirmation must be longer than 5 characters and equal the password.
					// Example: abcdef and abcdeg both pass the length test but fail equals, so the
					// mismatch message appears.
					if (pwd == null || confirmPwd == null || confirmPwd.length() <= 5 || !pwd.equals(confirmPwd)) {
						((BaseMtripActivity) getActivity()).showMessage(R.string.The_passwords_do_not_match);
						return false;
					}
				}
				// Connectivity is the last gate; its boolean becomes the validation result.
				return ((BaseMtripActivity) getActivity()).checkInternetConnection(R.string.You_are_not_connected_to_the_Internet___Please_connect_to_the_Internet_before_signing_in);
			}

			@Override
			public void onStart() {
				// The fields stay disabled until onResult runs while the dialog is not closing.
				nameField.setEnabled(false);
				lastNameField.setEnabled(false);
				emailField.setEnabled(false);
				passwordField.setEnabled(false);
				confirmPasswordField.setEnabled(false);
			}

			@Override
			public Object performRequest() {
				String pwd = passwordField.getText().toString();
				String firstName = nameField.getText().toString();
				String email = emailField.getText().toString();
				Context appContext = getActivity().getApplicationContext();
				switch (mode) {
					case 51:
					case 54: {
						return AccountApi.login(appContext, email, pwd, getLoginSource());
					}
					case 52:
					case 55: {
						// The mode itself is sent to register. A 201 is replaced by the resend
						// result, so handleServerCode sees that code instead; with 200, mode 55
						// then gets the resend prompt and mode 52 is dismissed as a success.
						int resultCode = AccountApi.register(appContext, mode, firstName, email, pwd);
						if (resultCode == 201) {
							resultCode = AccountApi.resendConfirmation(email, getActivity().getApplicationContext());
						}
						return resultCode;
					}
					default:
						break;
				}
				return null;
			}

			@Override
			public boolean onResult(Object object) {
				Integer icode = (Integer) object;
				if (isClosing()) {
					return false;
				}

				nameField.setEnabled(true);
				lastNameField.setEnabled(true);
				emailField.setEnabled(true);
				passwordField.setEnabled(true);
				confirmPasswordField.setEnabled(true);
				// Modes other than 51, 52, 54 and 55 send no request, so there is no code to handle.
				if (icode != null) {
					handleServerCode(icode);
				}
				return false;
			}
		});

		forgotButton.setOnClickListener(this);

		// Modes 51 and 54 reveal the user and password groups and the forgot button and prefill
		// the email from the stored credentials; every other mode reveals loginLL and the user,
		// password and confirmation groups.
		switch (mode) {
		case 51: {
			joinButton.setText(R.string.Log_in);
			titleTV.setText(R.string.Sign_In);
			emailField.setText(AppSettings.getInstance(context).getCredentials(context).getEmail(context));
			userNameLL.setVisibility(View.VISIBLE);
			passwordLL.setVisibility(View.VISIBLE);
			forgotButton.setVisibility(View.VISIBLE);
		} break;
		case 54: {
			titleTV.setText(R.string.Sign_In);
			joinButton.setText(R.string.Log_in);
			userNameLL.setVisibility(View.VISIBLE);
			passwordLL.setVisibility(View.VISIBLE);
			emailField.setVisibility(View.VISIBLE);
			emailField.setText(AppSettings.getInstance(context).getCredentials(context).getEmail(context));
			forgotButton.setVisibility(View.VISIBLE);
		} break;
			default: {
				joinButton.setText(R.string.Join);
				titleTV.setText(R.string.Sign_Up);
				view.findViewById(R.id.loginLL).setVisibility(View.VISIBLE);
					userNameLL.setVisibility(View.VISIBLE);
					confirmPasswordLL.setVisibility(View.VISIBLE);
					passwordLL.setVisibility(View.VISIBLE);
		} break;
		}
	}

	/**
	 * A text shorter than 6 characters, including an empty one, fails and puts the error on the
	 * given field; exactly 6 characters pass.
	 */
	public final boolean isPasswordValid(EditTextMtrip couponET) {
		boolean validPass = true;
		if (couponET.getText().length() < 6) {
			validPass = false;
			String errorMessage = getString(R.string.Please_enter_a_password_of_at_least_decimalValue__characters, 6);
			couponET.setError(errorMessage);
		}
		return validPass;
	}


	/**
	 * Returns 0 when a message, prompt or dismissal has dealt with the code and the code itself
	 * after an error alert; onResult ignores the value.
	 */
	protected final int handleServerCode(int resultCode) {
		/*
		  200 = Ok
		  201 = Utilisateur pas encore validé
		  202 = Utilisateur valide mais email pas confirmé
		  203 = Mauvais password
		  205 = Mail already exists
		  208 = confirm mail success
		 */
		switch (resultCode) {
		// In mode 55 a 200 keeps the dialog open with the resend prompt; other modes go on to the
		// success path below.
		case 200:
			if (mode != 55) {
				break;
			}
			ConfirmDialog.show(getChildFragmentManager(),
					getString(R.string.Resend),
					getString(R.string.OK),
					getString(R.string.Please_confirm_your_account_before_logging_in___If_you_did_not_receive_a_confirmation_email__please_check_your_spam_folder_or_click_here_to_resend_the_confirmation_email__),
					R.string.Please_confirm_your_account_before_logging_in___If_you_did_not_receive_a_confirmation_email__please_check_your_spam_folder_or_click_here_to_resend_the_confirmation_email__, null);
			return 0;
		// Each mode words 201 differently; mode 51 puts the typed email into the message.
		case 201: {
			switch (mode) {
			case 51:
				if (emailField != null) {
					AlertHelper.showMessage((BaseMtripActivity) getActivity(), getString(R.string.The_email_address_STRING_does_not_match_any_account___Please_enter_the_email_associated_to_your_account, emailField.getText().toString()));
				}
				return 0;
			case 54:
				if (emailField != null) {
					AlertHelper.showMessage((BaseMtripActivity) getActivity(), getString(R.string.Please_provide_a_valid_email_and_password));
				}
				return 0;
			default:
				AlertHelper.showMessage((BaseMtripActivity) getActivity(), getString(R.string.The_account_exists_but_has_not_been_validated__)+"\n"+getString(R.string.We_have_sent_you_an_email_to_confirm_your_email_address_and_validate_your_new_account));
				return 0;
			}
		}
		// Every mode gets the resend prompt. Its task id routes the Resend choice back to
		// onPositiveAction.
		case 202:
				ConfirmDialog.show(getChildFragmentManager(),
						getString(R.string.Resend),
						getString(R.string.OK),
						getString(R.string.Please_confirm_your_account_before_logging_in___If_you_did_not_receive_a_confirmation_email__please_check_your_spam_folder_or_click_here_to_resend_the_confirmation_email__),
						R.string.Please_confirm_your_account_before_logging_in___If_you_did_not_receive_a_confirmation_email__please_check_your_spam_folder_or_click_here_to_resend_the_confirmation_email__, null);
				return 0;
		case 203: {
			String strEmail = emailField.getText().toString();
			// Mode 54 only shows an info message. Other modes need at least 2 characters of email
			// before offering a reset in a ConfirmDialog with task id 9 and the email as its
			// parameter.
			if (mode == 54) {
				((BaseMtripActivity) getActivity()).showInfo(R.string.Please_enter_a_valid_email_address_associated_with_your_account_so_that_we_can_send_you_your_account_information);
				return resultCode;
			}
			if (strEmail == null || strEmail.length() < 2) {
				((BaseMtripActivity) getActivity()).showAlert(R.string.Please_enter_a_valid_email_address_associated_with_your_account_so_that_we_can_send_you_your_account_information, R.string.Missing_informations);
				return resultCode;
			} else {
				FragmentActivity fragmentActivity = getActivity();
				String forgotLabel = fragmentActivity.getString(R.string.Forgot_password);
				String cancelLabel = fragmentActivity.getString(R.string.Cancel);
				String messageString = fragmentActivity.getString(R.string.The_login_information_corresponds_to_an_account_but_the_password_is_incorrect) + "\n\n"
						+ fragmentActivity.getString(R.string.If_you_want_to_create_a_new_account_modify_the_username_and_email_address___If_you_have_forgotten_your_password_we_can_send_you_a_link_to_reset_your_password);
				ConfirmDialog.show(getChildFragmentManager(), forgotLabel, cancelLabel,
						messageString, 9, strEmail);
				return resultCode;
			}
		}
		case 205:
			((BaseMtripActivity) getActivity()).showAlert(R.string.An_account_with_the_same_email_address_already_exists, R.string.Please_provide_another_email_address);
			return resultCode;
		default:
			break;
		}
		// Codes not returned above, other than 200 and 208, end with the Authentication failed
		// alert.
		if (resultCode != 200) {
			if (resultCode == 203) {
				((BaseMtripActivity) getActivity()).showAlert(R.string.The_login_information_corresponds_to_an_account_but_the_password_is_incorrect, R.string.If_you_want_to_create_a_new_account_modify_the_username_and_email_address___If_you_have_forgotten_your_password_we_can_send_you_a_link_to_reset_your_password);
				return resultCode;
			}
			if (resultCode != 208) {
				((BaseMtripActivity) getActivity()).showAlert(R.string.Authentication_failed, R.string.Please_retry);
				return resultCode;
			}
		}
		// A parent fragment implementing ResultListener receives the successful mode before the
		// dialog closes.
		if (getParentFragment() instanceof ResultListener) {
			((ResultListener) getParentFragment()).onModeChanged(mode);
		}
		dismiss();
		return 0;
	}

	/**
	 * Implemented by a parent fragment to learn which mode ended in success.
	 */
	public interface ResultListener {
		void onModeChanged(int loginSuccessMode);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.forgotPwdBtn:
			String email = null;
			// Mode 54 takes the email from the email field; every other mode reads nameField and
			// first requires at least 2 characters.
			switch (mode) {
			default:
				email = nameField.getText().toString();
				if (email == null || email.length() < 2) {
					((BaseMtripActivity) getActivity()).showInfo(R.string.Please_enter_a_valid_email_address_associated_with_your_account_so_that_we_can_send_you_your_account_information);
					return;
				}
				break;
			case 54:
				email = emailField.getText().toString();
				break;
			}
			if (!ErrorLogger.isValidEmail(email)) {
				((BaseMtripActivity) getActivity()).showMessage(R.string.Please_enter_a_valid_email);
				return;
			}
			if (!((BaseMtripActivity) getActivity()).checkInternetConnection(R.string.You_are_not_connected_to_the_Internet)) {
				return;
			}
			// The reset is sent only after both the email check and the connectivity check pass.
			BaseMtripActivity.sendPasswordReset((BaseMtripActivity) getActivity(), email);
			break;
		default:
			break;

		}
	}

	/**
	 * onPositiveAction calls this for every positive answer; it acts only for task id 9, checking
	 * strParam as an email and connectivity before sending the reset.
	 */
	public final void onForgotPasswordAction(int taskId, String strParam, Object objParam) {
		if (taskId == 9) {
			if (!ErrorLogger.isValidEmail(strParam)) {
				((BaseMtripActivity) getActivity()).showMessage(R.string.Please_enter_a_valid_email);
				return;
			}
			if (((BaseMtripActivity) getActivity()).checkInternetConnection(R.string.You_are_not_connected_to_the_Internet)) {
				BaseMtripActivity.sendPasswordReset((BaseMtripActivity) getActivity(), strParam);
			}
		}
	}
}
