/*
 * Lets the user log in with a login id and password, or log out, and keeps the buttons and fields
 * in step with whether the current account has a token. Login runs two asynchronous steps in
 * order: verifyCredentials gets an access token, then getUserInfo fills in the user and plan data.
 * Only after both succeed is the account saved, made current and the host notified. Either failure
 * dismisses the progress dialog and shows the error text inline. Two other buttons open fixed web
 * pages through Utils.openUrl.
 */
package jp.prirevia.umobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import jp.prirevia.umobile.net.UmobileClient;
import jp.prirevia.umobile.net.UserInfo;
import jp.prirevia.umobile.util.AlertUtils;
import jp.prirevia.umobile.util.Utils;

public class AccountSettingsFragment extends BaseFragment {
	public static Fragment newInstance() {
		BaseFragment fragment = new AccountSettingsFragment();
		fragment.initializeArguments(R.layout.fragment_account_settings, R.string.title_account_settings, true);
		return fragment;
	}

	EditText loginIdEditText;
	EditText passwordEditText;
	Button loginButton;
	Button logoutButton;
	TextView errorLabel;
	AlertDialog alertDialog;
	/**
	 * The account built during a login. executeLogin sets it and the callbacks read it, so it
	 * carries state across the asynchronous steps.
	 */
	AccountInfo accountInfo;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

		loginIdEditText = (EditText) view.findViewById(R.id.editLoginId);
		passwordEditText = (EditText) view.findViewById(R.id.editPassword);
		loginButton = (Button) view.findViewById(R.id.loginButton);
		logoutButton = (Button) view.findViewById(R.id.logoutButton);
		errorLabel = (TextView) view.findViewById(R.id.errorLabel);
		Button simCardSignUpButton = (Button) view.findViewById(R.id.simCardSignUpButton);
		simCardSignUpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.openUrl(getActivity(), "https://account.example/d/signup/first");
			}
		});
		Button createNewAccountButton = (Button) view.findViewById(R.id.createNewAccountButton);
		createNewAccountButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.openUrl(getActivity(), "https://account.example/d/mypage/login/first");
			}
		});

		// Local read of the stored state, kept apart from the accountInfo field that login uses.
		AccountInfo accountInfo = Account.currentAccountInfo(getActivity());
		updateLoginButtons(accountInfo);
		if (accountInfo != null) {
			loginIdEditText.setText(accountInfo.loginId);
			passwordEditText.setText(accountInfo.password);
		}

		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				executeLogin();
			}
		});

		logoutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onLogoutButtonClicked();
			}
		});

		return view;
	}

	void executeLogin() {
		closeInputWindow();
		// Empty fields are rejected here with an alert, before any network call or progress
		// dialog.
		if (loginIdEditText.getText().length() <= 0) {
			AlertUtils.show(getActivity(), R.string.error, R.string.error_msg_login_id_not_entered);
		} else if (passwordEditText.getText().length() <= 0) {
			AlertUtils.show(getActivity(), R.string.error, R.string.error_msg_password_not_entered);
		} else {
			// Kept in a field so that onLoginFailed or onLoginSucceeded can dismiss it from the
			// callbacks.
			alertDialog = AlertUtils.showProgressAlert(getActivity(), R.string.msg_login);

			// A fresh object for each attempt, so data from an earlier attempt cannot carry over
			// into this one.
			accountInfo = new AccountInfo();
			accountInfo.loginId = loginIdEditText.getText().toString();
			accountInfo.password = passwordEditText.getText().toString();

			// verify credentials
			UmobileClient client = UmobileClient.defaultClient(getActivity());
			client.verifyCredentials(accountInfo.loginId, accountInfo.password, new UmobileClient.OnVerifyCredentialsFinishListener() {
				@Override
				public void onVerifyCredentialsFinish(String accessToken, Exception exception) {
					if (exception != null) {
						onLoginFailed(exception);
					} else {
						// The token is stored before the second request so that the saved account
						// carries it.
						accountInfo.accessToken = accessToken;
						onVerifyCredentialsSucceeded(accessToken);
					}
				}
			});
		}
	}

	void onVerifyCredentialsSucceeded(String accessToken) {
		UmobileClient client = UmobileClient.defaultClient(getActivity());
		client.getUserInfo(accessToken, new UmobileClient.OnGetUserInfoFinishListener() {
			@Override
			public void onGetUserInfoFinish(UserInfo userInfo, Exception exception) {
				if (exception != null) {
					onLoginFailed(exception);
				} else {
					// Set to true on every successful load; userInfo does not supply this flag
					// here.
					accountInfo.phoneNumberCertified = true;
					accountInfo.updateUserInfo(userInfo);
					onLoginSucceeded();
				}
			}
		});
	}

	void onLoginFailed(Exception e) {
		alertDialog.dismiss();
		String errorMessage = Utils.getWebAPIErrorMessage(getActivity(), e);
		errorLabel.setVisibility(View.VISIBLE);
		errorLabel.setText(errorMessage);
	}

	/**
	 * Order matters: saveAccount resolves firstApproved and writes the per-user file before
	 * setCurrentAccount points at it, so the host's updateAccountInfo reads the complete account.
	 */
	void onLoginSucceeded() {
		alertDialog.dismiss();
		errorLabel.setVisibility(View.INVISIBLE);
		Account.saveAccount(getActivity(), accountInfo);
		Account.setCurrentAccount(getActivity(), accountInfo);
		updateLoginButtons(accountInfo);
		if (getActivity() instanceof MainActivity) {
			((MainActivity)getActivity()).updateAccountInfo();
		}
		AlertUtils.show(getActivity(), R.string.msg_login_success, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// In a MainActivity the back stack is popped; in any other host the activity is
				// finished.
				Activity parent = getActivity();
				if (parent instanceof MainActivity)
					getFragmentManager().popBackStack();
				else
					parent.finish();
			}
		});
	}

	void onLogoutButtonClicked() {
		new AlertDialog.Builder(getActivity())
			.setTitle(R.string.title_logout)
			.setMessage(R.string.confirm_logout)
			.setNegativeButton(android.R.string.cancel, null)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					onConfirmedLogout();
				}
			})
			.show();
	}

	/**
	 * Only the current-account pointer is removed, and the user's stored token stays on disk. The
	 * confirmation dialog shows before the state is cleared.
	 */
	void onConfirmedLogout() {
		new AlertDialog.Builder(getActivity())
			.setTitle(R.string.logout)
			.setMessage(R.string.msg_logged_out)
			.setPositiveButton(android.R.string.ok, null)
			.show();
		Account.clearCurrentAccount(getActivity());
		updateLoginButtons(null);
		if (getActivity() instanceof MainActivity) {
			((MainActivity)getActivity()).updateAccountInfo();
		}
	}

	/**
	 * A null or token-less account counts as logged out, which shows the login button and editable
	 * fields. Otherwise only logout shows and the fields are locked.
	 */
	void updateLoginButtons(AccountInfo accountInfo) {
		if (AccountInfo.isLoggedIn(accountInfo)) {
			loginButton.setVisibility(View.GONE);
			logoutButton.setVisibility(View.VISIBLE);
			loginIdEditText.setEnabled(false);
			passwordEditText.setEnabled(false);
		} else {
			loginButton.setVisibility(View.VISIBLE);
			logoutButton.setVisibility(View.GONE);
			loginIdEditText.setEnabled(true);
			passwordEditText.setEnabled(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
			// The home item pops the back stack and consumes the event.
			case android.R.id.home:
				getFragmentManager().popBackStack();
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}

	@Override
	public void onPause() {
		// Hides the keyboard while the view still exists, before the fragment leaves the screen.
		closeInputWindow();
		super.onPause();
	}

	void closeInputWindow() {
		closeInputWindow(getView());
	}

	void closeInputWindow(View view) {
		// getView is null before onCreateView and after the view is destroyed; in that case
		// nothing is done.
		if (view != null) {
			InputMethodManager inputManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
}
