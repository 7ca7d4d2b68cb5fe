/*
 * Builds and shows Android alert dialogs in one call. Overloads take the text as strings or
 * resource ids, and each ends in a builder that sets an optional title and message and one OK
 * button wired to the caller's listener. The shorter overloads pass null or 0 to leave out the
 * title, then route the result through setCenterForMessage, which returns it unchanged. Two
 * separate helpers show an exception's message under an error title, or a non-cancelable progress
 * dialog built from a layout.
 */
package jp.prirevia.umobile.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import jp.prirevia.umobile.R;

public class AlertUtils {
	//メッセージの見た目は変更せずにそのまま返す
	public static AlertDialog setCenterForMessage(AlertDialog alertDialog){
		 // No change is applied, so callers get back the same dialog instance.
		 return alertDialog;
	}
	public static AlertDialog show(Context context, String title,String message){
		return show(context, title, message, null);
	}
	public static AlertDialog show(Context context, String title,String message,DialogInterface.OnClickListener listener){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if(title != null) builder.setTitle(title);
		if(message != null) builder.setMessage(message);
		// The OK label sits on the negative button, and a null listener still closes the dialog
		// when it is tapped.
		builder.setNegativeButton(android.R.string.ok, listener);
		return builder.show();
	}
	public static AlertDialog show(Context context, int title,int message){
		return show(context, title, message, null);
	}
	public static AlertDialog show(Context context, int title,int message,DialogInterface.OnClickListener listener){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// A value of 0 is treated as no resource, so that part of the dialog is left out.
		if(title != 0) builder.setTitle(title);
		if(message != 0) builder.setMessage(message);
		builder.setNegativeButton(android.R.string.ok, listener);
		return builder.show();
	}
	public static AlertDialog show(Context context, String message){
		return setCenterForMessage(show(context, null,message));
	}
	public static AlertDialog show(Context context, int message){
		return setCenterForMessage(show(context, 0,message));
	}
	//Listener引数で処理を指定できるアラート
	public static AlertDialog show(Context context,int message,DialogInterface.OnClickListener listener){
		return setCenterForMessage(show(context, 0,message,listener));
	}
	public static AlertDialog showError(Context context, Exception ex,DialogInterface.OnClickListener listener){
		return new AlertDialog.Builder(context)
			.setTitle(R.string.error)
			.setMessage(ex.getMessage())
			.setNegativeButton(android.R.string.ok, listener)
			.show();
	}
	public static AlertDialog showProgressAlert(Context context, int textId){
		View view = LayoutInflater.from(context).inflate(R.layout.alert_progress, null);
		TextView textLabel = (TextView)view.findViewById(R.id.textLabel);
		// The dialog has no buttons and cannot be cancelled, so the caller must dismiss the
		// returned instance.
		textLabel.setText(textId);
		return new AlertDialog.Builder(context)
		.setView(view)
		.setCancelable(false)
		.show();

	}
}
