/*
 * Collects form parameters, then posts them as one UTF-8 form body to config.apiPath, "/" and the
 * API name. The request runs on a background thread, and the result goes to the resolver on the UI
 * thread. The body is built from params inside doInBackground, so every addParam call must come
 * before post. params only grows, so every post sends all the parameters added so far.
 */
package jp.prirevia.umobile.net;

import android.content.Context;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import jp.prirevia.umobile.net.resolver.WebAPIResponseResolver;

/**
 * Web APIへフォーム形式でPOSTし、応答をUIスレッドでリソルバへ渡すクライアント。
 */
public class UmobileHttpClient {
	Context context;
	UmobileClientConfiguration config;
	final List<String[]> params = new ArrayList<String[]>();

	public UmobileHttpClient(Context context, UmobileClientConfiguration config) {
		this.context = context;
		this.config = config;
	}

	public void addParam(String name, String value) {
		params.add(new String[] { name, value });
	}

	// 端末の電話番号を phone_number として追加する
	public void addPhoneNumber() {
		TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		addParam("phone_number", tm.getLine1Number());
	}

	public void post(String name, final WebAPIResponseResolver resolver) {
		final String url = config.apiPath + "/" + name;
		new AsyncTask<Void, Void, String>() {
			// Written on the background thread and read in onPostExecute; AsyncTask makes those
			// writes visible there.
			int status;
			Exception exception;

			@Override
			protected String doInBackground(Void... voids) {
				HttpURLConnection connection = null;
				try {
					StringBuilder body = new StringBuilder();
					for (String[] param : params) {
						// Example: params ("a", "x y") and ("b", null) give the body a=x+y&b=.
						if (body.length() > 0) {
							body.append("&");
						}
						// A missing value, such as an unknown phone number, is sent empty.
						body.append(URLEncoder.encode(param[0], "UTF-8")).append("=")
								.append(URLEncoder.encode(param[1] == null ? "" : param[1], "UTF-8"));
					}
					connection = (HttpURLConnection)new URL(url).openConnection();
					connection.setRequestMethod("POST");
					connection.setDoOutput(true);
					connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
					OutputStream os = connection.getOutputStream();
					os.write(body.toString().getBytes("UTF-8"));
					os.close();
					status = connection.getResponseCode();
					// Any status other than 200 ends here with no body read; onPostExecute turns
					// it into InvalidHttpStatusCodeException.
					if (status != HttpURLConnection.HTTP_OK) {
						return null;
					}
					InputStream is = connection.getInputStream();
					ByteArrayOutputStream bo = new ByteArrayOutputStream();
					byte[] buffer = new byte[4096];
					int length;
					while ((length = is.read(buffer)) > 0) {
						bo.write(buffer, 0, length);
					}
					is.close();
					return bo.toString("UTF-8");
				} catch (IOException e) {
					exception = e;
					return null;
				} finally {
					if (connection != null) connection.disconnect();
				}
			}

			@Override
			protected void onPostExecute(String body) {
				// An exception takes precedence over the status, which stays 0 if the failure came
				// before a response.
				if (exception != null) {
					resolver.failed(exception);
				} else if (status != HttpURLConnection.HTTP_OK) {
					resolver.failed(new InvalidHttpStatusCodeException(status));
				} else {
					resolver.success(body);
				}
			}
		}.execute();
	}
}
