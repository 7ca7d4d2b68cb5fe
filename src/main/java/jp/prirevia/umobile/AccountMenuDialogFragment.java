/*
 * Shows a non-cancelable dialog with no title and four buttons, and reports the pressed button to
 * a single listener as an index. The indices follow the button ids: 0 is useExistingAccountButton,
 * 1 is simCardSignUpButton, 2 is createNewAccountButton and 3 is doNotLoginButton.
 * setOnButtonClickListener has to be called before the dialog is shown, because each handler calls
 * the listener directly.
 */
package jp.prirevia.umobile;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

public class AccountMenuDialogFragment extends DialogFragment {

	public static AccountMenuDialogFragment newInstance() {
		return new AccountMenuDialogFragment();
	}

	public interface OnButtonClickListener {
		public void onButtonClick(int buttonIndex);
	}

	OnButtonClickListener listener;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_account_menu, container);
		Button useExistingAccountButton = (Button) view.findViewById(R.id.useExistingAccountButton);
		useExistingAccountButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.onButtonClick(0);
			}
		});
		Button simCardSignUpButton = (Button) view.findViewById(R.id.simCardSignUpButton);
		simCardSignUpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.onButtonClick(1);
			}
		});
		Button createNewAccountButton = (Button) view.findViewById(R.id.createNewAccountButton);
		createNewAccountButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.onButtonClick(2);
			}
		});
		Button doNotLoginButton = (Button) view.findViewById(R.id.doNotLoginButton);
		doNotLoginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.onButtonClick(3);
			}
		});
		// Back presses and outside touches no longer dismiss the dialog, and no handler here
		// dismisses it, so closing it is left to the listener.
		setCancelable(false);
		return view;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The transparent window background lets the layout draw its own shape instead of the
		// default dialog frame.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		return dialog;
	}

	public void setOnButtonClickListener(OnButtonClickListener listener) {
		this.listener = listener;
	}
}
