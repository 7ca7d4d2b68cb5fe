/*
 * Helpers for screens: opening a URL with an ACTION_VIEW intent, and turning a Web API exception
 * into a message for the user.
 */
package jp.prirevia.umobile.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.IOException;

import org.json.JSONException;

import jp.prirevia.umobile.R;
import jp.prirevia.umobile.net.APIErrorException;
import jp.prirevia.umobile.net.InvalidHttpStatusCodeException;
import jp.prirevia.umobile.net.NullParameterException;

public class Utils {
	//URLをブラウザで開く
	public static void openUrl(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// With no activity able to handle the URL, this throws ActivityNotFoundException.
		context.startActivity(intent);
	}

	//Web APIの例外を表示用のメッセージにする
	public static String getWebAPIErrorMessage(Context context, Exception e) {
		// The checks run in this order, so an exception matching more than one type gets the
		// message of the first match.
		if (e instanceof APIErrorException) {
			// APIErrorException carries the server's error_msg as its message.
			return e.getMessage();
		} else if (e instanceof InvalidHttpStatusCodeException) {
			return context.getString(R.string.error_msg_http_status, ((InvalidHttpStatusCodeException)e).getStatus());
		} else if (e instanceof JSONException || e instanceof NullParameterException) {
			return context.getString(R.string.error_msg_invalid_response);
		} else if (e instanceof IOException) {
			return context.getString(R.string.error_msg_network);
		}
		// Any other exception gives its own message, which may be null.
		return e.getMessage();
	}
}
