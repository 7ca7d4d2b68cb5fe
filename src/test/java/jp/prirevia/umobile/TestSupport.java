package jp.prirevia.umobile;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.Callable;

/** Waits for work that runs on real threads (AsyncTask, HTTP) while the main looper is idled. */
final class TestSupport {
	private TestSupport() {
	}

	static void waitUntil(Callable<Boolean> condition) throws Exception {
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

	/** The build starts the web API stand-in in the background; this waits until it listens. */
	static void waitForServer() throws Exception {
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
}
