package jp.prirevia.umobile;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.support.v4.app.Fragment;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import jp.prirevia.umobile.net.UmobileClient;
import jp.prirevia.umobile.net.UsageBytesInfo;
import jp.prirevia.umobile.net.UserInfo;

/** Waits for work that runs on real threads (AsyncTask, HTTP) while the main looper is idled. */
public final class TestSupport {
	private TestSupport() {
	}

	public static void waitUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(20);
		}
	}

	/** The screen MainActivity shows in its container now. */
	public static Fragment container(MainActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	/** The build starts the web API stand-in in the background; this waits until it listens. */
	public static void waitForServer() throws Exception {
		int port = Integer.parseInt(System.getProperty("umobile.apiPath").replaceAll(".*:", ""));
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			try (Socket s = new Socket("localhost", port)) {
				return;
			} catch (IOException e) {
				if (System.currentTimeMillis() > end) {
					throw e;
				}
				Thread.sleep(200);
			}
		}
	}

	/**
	 * Stores a logged-in account as AccountSettingsFragment does after a successful login, with
	 * the token and user info the stand-in gives for these credentials.
	 */
	public static AccountInfo logIn(Context context, String loginId, String password) throws Exception {
		waitForServer();
		final AtomicReference<Object> reply = new AtomicReference<Object>();
		final UmobileClient client = UmobileClient.defaultClient(context);
		client.verifyCredentials(loginId, password, new UmobileClient.OnVerifyCredentialsFinishListener() {
			@Override
			public void onVerifyCredentialsFinish(String accessToken, Exception e) {
				reply.set(accessToken);
			}
		});
		waitUntil(() -> reply.get() != null);
		AccountInfo info = new AccountInfo();
		info.loginId = loginId;
		info.password = password;
		info.accessToken = (String)reply.get();
		reply.set(null);
		client.getUserInfo(info.accessToken, new UmobileClient.OnGetUserInfoFinishListener() {
			@Override
			public void onGetUserInfoFinish(UserInfo userInfo, Exception e) {
				reply.set(userInfo);
			}
		});
		waitUntil(() -> reply.get() != null);
		info.updateUserInfo((UserInfo)reply.get());
		Account.saveAccount(context, info);
		Account.setCurrentAccount(context, info);
		return info;
	}

	/** The available bytes the stand-in reports for the account now. */
	public static long availableBytes(Context context, String token) throws Exception {
		final AtomicReference<UsageBytesInfo> reply = new AtomicReference<UsageBytesInfo>();
		UmobileClient.defaultClient(context).getCurrentUsageBytes(token,
				new UmobileClient.OnGetCurrentUsageBytesFinishListener() {
					@Override
					public void onGetCurrentUsageBytesFinish(UsageBytesInfo info, Exception e) {
						reply.set(info);
					}
				});
		waitUntil(() -> reply.get() != null);
		return reply.get().getAvailableBytes();
	}
}
