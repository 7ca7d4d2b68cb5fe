/*
 * Covers the history-record optimizer, the test screen's database export and import, and small
 * debug helpers. The optimizer merges rows of table 1 and is reached from three callers:
 * MainActivity at start while records are not marked optimized, TrafficRecordOptimizeActivity, and
 * the optimize button on the test screen (drawer sub-item 2). holdTasks queues AsyncTask work so
 * the progress dialog can be checked before any work runs, and runHeldTasks releases it. waitUntil
 * then waits for the optimized flag. History rows are compared as sorted "key=bytes" strings, so
 * row order does not matter.
 */
package jp.prirevia.umobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jp.prirevia.umobile.traffic.Connection;
import jp.prirevia.umobile.traffic.Direction;
import jp.prirevia.umobile.traffic.TrafficDiff;
import jp.prirevia.umobile.traffic.TrafficRecordProvider;
import jp.prirevia.umobile.util.Debug;
import jp.prirevia.umobile.util.LogUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest {
	private static final long HOUR = 60 * 60 * 1000;
	private static final long DAY = 24 * HOUR;
	/** 2024-03-10 11:00 UTC: the same day and month in every time zone from UTC-11 to UTC+11. */
	private static final long TIME = 1710068400000L;
	private static final String APP = "com.example.app";

	private final Application context = RuntimeEnvironment.getApplication();
	/**
	 * AsyncTask runnables captured while holdTasks is in force, cleared at each holdTasks call.
	 */
	private final List<Runnable> held = new ArrayList<Runnable>();

	@Test
	public void optimizationFromEachCallerMergesHistoryRows() throws Exception {
		UmobileApplication.setIsFirstLaunch(context, false);
		ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
		assertEquals(context.getString(R.string.pref_summary_unoptimized), optimizeSummary(settings.get()));
		// Worked merge: totals 100 and 200 an hour apart fall on the same day and become 300,
		// while 400 a day later stays separate. App rows 1 and 2 ten days apart share a month and
		// become 3, while 4 forty days on lands in the next month.
		insertHistory("total", 100, TIME);
		insertHistory("total", 200, TIME + HOUR);
		insertHistory("total", 400, TIME + DAY);
		insertHistory(APP, 1, TIME);
		insertHistory(APP, 2, TIME + 10 * DAY);
		insertHistory(APP, 4, TIME + 40 * DAY);

		// Tasks MainActivity starts now wait in held, so the optimizing dialog can be checked
		// while no work has run.
		holdTasks();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(progress.isShowing());
		assertEquals(context.getString(R.string.msg_optimizing),
				((TextView)progress.findViewById(R.id.textLabel)).getText().toString());
		runHeldTasks();
		TestSupport.waitUntil(() -> UmobileApplication.isRecordOptimized(context));
		assertFalse(progress.isShowing());
		assertEquals(Arrays.asList(APP + "_mobile_0_13_rx=3", APP + "_mobile_0_13_rx=4", "total_mobile_rx=300",
				"total_mobile_rx=400"), historyRows());
		// The summary is expected to change across a pause and resume of the settings screen.
		settings.pause().resume();
		assertEquals(context.getString(R.string.pref_summary_optimized), optimizeSummary(settings.get()));

		// Clearing the flag and adding 10 bytes two hours after TIME gives the next caller work;
		// the row must merge into the same day's total, 300 + 10 = 310.
		UmobileApplication.setIsRecordOptimized(context, false);
		insertHistory("total", 10, TIME + 2 * HOUR);
		holdTasks();
		TrafficRecordOptimizeActivity optimizer = Robolectric.buildActivity(TrafficRecordOptimizeActivity.class)
				.setup().get();
		// The dialog cannot be cancelled, and a full back press does not finish the activity while
		// work is held. It finishes by itself once the work is done.
		assertFalse(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).isCancelable());
		optimizer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		optimizer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(optimizer.isFinishing());
		runHeldTasks();
		TestSupport.waitUntil(() -> optimizer.isFinishing());
		assertTrue(UmobileApplication.isRecordOptimized(context));
		assertTrue(historyRows().contains("total_mobile_rx=310"));

		// Third caller, the test screen's button, with nothing held: 310 + 20 = 330.
		UmobileApplication.setIsRecordOptimized(context, false);
		insertHistory("total", 20, TIME + 3 * HOUR);
		main.onNavigationDrawerSubItemSelected(2);
		shadowOf(Looper.getMainLooper()).idle();
		main.findViewById(R.id.optimizeButton).performClick();
		TestSupport.waitUntil(() -> UmobileApplication.isRecordOptimized(context));
		assertTrue(historyRows().contains("total_mobile_rx=330"));
	}

	@Test
	public void testScreenExportsAndImportsTheDatabase() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.onNavigationDrawerSubItemSelected(2);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof TestFragment);
		insertHistory("total", 100, TIME);

		main.findViewById(R.id.exportButton).performClick();
		confirm();
		// The exported copy must be non-empty and the same size as the database file.
		File exported = new File(context.getExternalFilesDir(null), "record.db");
		assertTrue(exported.length() > 0);
		assertEquals(context.getDatabasePath("record.db").length(), exported.length());

		// The 200-byte row exists only after the export, so its absence after import shows the
		// database was replaced by the exported copy.
		insertHistory("total", 200, TIME);
		main.findViewById(R.id.importButton).performClick();
		confirm();
		assertEquals(Arrays.asList("total_mobile_rx=100"), historyRows());
	}

	@Test
	public void debugNotificationLogFileAndCreateAccountScreen() throws Exception {
		Debug.debugNotify(context, "title", "text");
		NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getNotification(999);
		assertEquals("title", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("text", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		LogUtils.write(context, "first");
		LogUtils.write(context, "second");
		File logFile = new File(context.getExternalFilesDir(null), "log.txt");
		String log = new String(Files.readAllBytes(logFile.toPath()), StandardCharsets.UTF_8);
		// Each line starts with a bracketed date and time stamp and a space, and the whole file
		// must be exactly these two lines, so any earlier content fails the match.
		String stamp = "\\[\\d{4}/\\d{2}/\\d{2} \\d{2}:\\d{2}:\\d{2}\\] ";
		assertTrue(log, log.matches(stamp + "first\n" + stamp + "second\n"));
		// With DEBUG off the write must leave the file unchanged. finally turns the static flag
		// back on even if write throws.
		UmobileApplication.DEBUG = false;
		try {
			LogUtils.write(context, "release");
		} finally {
			UmobileApplication.DEBUG = true;
		}
		assertEquals(log, new String(Files.readAllBytes(logFile.toPath()), StandardCharsets.UTF_8));

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.openFragment(CreateAccountFragment.newInstance());
		shadowOf(Looper.getMainLooper()).idle();
		CreateAccountFragment fragment = (CreateAccountFragment)main.getSupportFragmentManager()
				.findFragmentById(R.id.container);
		assertEquals(context.getString(R.string.create_account_description),
				((TextView)((ViewGroup)fragment.getView()).getChildAt(0)).getText().toString());
		assertEquals(context.getString(R.string.title_create_account), main.getSupportActionBar().getTitle());
		// The home (up) item closes the create-account screen and returns the container to
		// UsageFragment.
		shadowOf(main).clickMenuItem(android.R.id.home);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof UsageFragment);
	}

	private void holdTasks() {
		held.clear();
		// The replacement executor only adds to held, so no task runs until runHeldTasks.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
	}

	private void runHeldTasks() {
		// Passing null drops the override before the held tasks run on the test thread, so tasks
		// they start are not captured again.
		ShadowPausedAsyncTask.overrideExecutor(null);
		for (Runnable task : held) {
			task.run();
		}
	}

	private void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String optimizeSummary(PreferenceActivity activity) {
		return activity.findPreference(context.getString(R.string.pref_key_db_optimize)).getSummary().toString();
	}

	/**
	 * Writes one mobile RX record to table 1. Totals get -1 for both int fields and app rows get 0
	 * and 13, which gives the "_0_13" segment seen in per-app keys.
	 */
	private void insertHistory(String packageName, long bytes, long time) {
		boolean total = packageName.equals("total");
		context.getContentResolver().insert(TrafficRecordProvider.getUri(1), TrafficRecordProvider
				.contentValuesFromTrafficDiff(new TrafficDiff("", packageName, Connection.MOBILE, Direction.RX,
						total ? -1 : 0, total ? -1 : 13, bytes, time)));
	}

	private List<String> historyRows() {
		List<String> rows = new ArrayList<String>();
		// Sorting makes the comparison independent of the order the provider returns rows in.
		for (TrafficDiff diff : TrafficRecordProvider.getRecords(context, 1)) {
			rows.add(diff.key + "=" + diff.bytes);
		}
		Collections.sort(rows);
		return rows;
	}
}
