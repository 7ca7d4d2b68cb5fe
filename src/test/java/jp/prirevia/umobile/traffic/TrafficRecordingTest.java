package jp.prirevia.umobile.traffic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.prirevia.umobile.AccountInfo;
import jp.prirevia.umobile.MainActivity;
import jp.prirevia.umobile.TestSupport;
import jp.prirevia.umobile.util.TrafficRecordUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTrafficStats;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrafficRecordingTest.UidTrafficStats.class)
public class TrafficRecordingTest {
	private static final long HOUR = 60 * 60 * 1000;
	private static final String APP = "com.example.app";
	private static final int APP_UID = 10123;

	/** The framework shadow answers -1 for every uid; this one answers what a test sets. */
	@Implements(TrafficStats.class)
	public static class UidTrafficStats extends ShadowTrafficStats {
		static final Map<Integer, long[]> uids = new HashMap<Integer, long[]>();

		@Implementation
		protected static long getUidRxBytes(int uid) {
			return uids.containsKey(uid) ? uids.get(uid)[0] : -1;
		}

		@Implementation
		protected static long getUidTxBytes(int uid) {
			return uids.containsKey(uid) ? uids.get(uid)[1] : -1;
		}
	}

	private final Application context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		PackageInfo info = new PackageInfo();
		info.packageName = APP;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = APP;
		info.applicationInfo.uid = APP_UID;
		shadowOf(context.getPackageManager()).installPackage(info);
		setNetwork(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 13, true, NetworkInfo.State.CONNECTED));
	}

	@Test
	public void launchBootAndUpdateScheduleMonitoring() {
		Robolectric.buildActivity(MainActivity.class).setup();
		assertScheduled();
		context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertScheduled();
		context.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
		assertScheduled();
	}

	@Test
	public void serviceRunsStoreGrowthSincePreviousRunAsTodaysRows() {
		TrafficMonitorService service = Robolectric.buildService(TrafficMonitorService.class).create().get();
		counters(10000, 5000, 3000, 1000, 800, 400);
		service.onHandleIntent(null);
		assertEquals(Collections.emptyList(), rows(2));

		counters(11000, 5500, 3300, 1100, 1000, 450);
		service.onHandleIntent(null);
		assertEquals(Arrays.asList(APP + "_mobile_0_13_rx=200", APP + "_mobile_0_13_tx=50", "total_mobile_rx=300",
				"total_mobile_tx=100", "total_total_rx=1000", "total_total_tx=500"), rows(2));

		counters(12000, 6000, 3400, 1150, 1100, 470);
		service.onHandleIntent(null);
		assertEquals(Arrays.asList(APP + "_mobile_0_13_rx=300", APP + "_mobile_0_13_tx=70", "total_mobile_rx=400",
				"total_mobile_tx=150", "total_total_rx=2000", "total_total_tx=1000"), rows(2));
		int completed = 0;
		for (Intent intent : shadowOf(context).getBroadcastIntents()) {
			completed += TrafficRecorder2.ACTION_RECORD_COMPLETED.equals(intent.getAction()) ? 1 : 0;
		}
		assertEquals(3, completed);
	}

	@Test
	public void unsupportedCountersAndNoNetworkKeepTheBaselines() {
		TrafficMonitorService service = Robolectric.buildService(TrafficMonitorService.class).create().get();
		counters(10000, 5000, 3000, 1000, 800, 400);
		service.onHandleIntent(null);
		counters(-1, 5000, -1, 1000, 900, 400);
		setNetwork(null);
		service.onHandleIntent(null);
		assertEquals(Collections.emptyList(), rows(2));

		counters(10500, 5000, 3200, 1000, 1000, 400);
		setNetwork(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		service.onHandleIntent(null);
		assertEquals(Arrays.asList(APP + "_other_1_0_rx=200", "total_mobile_rx=200", "total_total_rx=500"), rows(2));
	}

	@Test
	public void runAfterDayChangeUploadsThatDaysReportAndMovesItToHistory() throws Exception {
		AccountInfo account = TestSupport.logIn(context, "user2", "pass2");
		TrafficMonitorService service = Robolectric.buildService(TrafficMonitorService.class).create().get();
		counters(10000, 5000, 3000, 1000, 800, 400);
		service.onHandleIntent(null);
		long yesterday = System.currentTimeMillis() - 24 * HOUR;
		context.getSharedPreferences("TrafficRecorder", Context.MODE_PRIVATE).edit()
				.putLong("current_date_time", yesterday).commit();
		insert(2, "total", Connection.TOTAL, Direction.RX, -1, -1, 900, yesterday);
		insert(2, "total", Connection.MOBILE, Direction.RX, -1, -1, 700, yesterday);
		insert(2, APP, Connection.MOBILE, Direction.RX, 0, 13, 40, yesterday);
		String day = new SimpleDateFormat("yyyyMMdd").format(new Date(yesterday));
		String name = account.userId + "_" + account.firstApproved + "_" + Build.MODEL + "_" + day + ".json";
		File uploaded = new File(System.getProperty("umobile.stubDir") + "/uploads", name);
		uploaded.delete();

		counters(10100, 5000, 3050, 1000, 800, 400);
		service.onHandleIntent(null);
		TestSupport.waitUntil(() -> uploaded.exists() && TrafficReportUploader.uploadFiles(context).length == 0);
		JSONObject report = new JSONObject(new String(Files.readAllBytes(uploaded.toPath()), StandardCharsets.UTF_8));
		assertEquals("C0002", report.getString("customer_id"));
		assertEquals(new TrafficRecorder2(context).getDayStartDate(new Date(yesterday), 0).getTime() / 1000,
				report.getLong("timestamp"));
		assertEquals(Arrays.asList(1000L, 750L, 0L), Arrays.asList(report.getLong("total_rx"),
				report.getLong("mobile_rx"), report.getLong("total_tx")));
		assertEquals(Arrays.asList(APP + "_mobile_0_13_rx=40", "total_mobile_rx=750", "total_total_rx=1000"), rows(1));
		assertEquals(Arrays.asList(), rows(2));
	}

	@Test
	public void providerSelectsByKeyConnectionAndTimeWindow() {
		assertNull(TrafficRecordUtils.getFirstRecordTime(context));
		Criteria criteria = new Criteria(2024, 2, 20, Connection.MOBILE, Direction.TOTAL);
		long start = criteria.getStartTime();
		long end = criteria.getEndTime();
		insert(2, "it's.app", Connection.MOBILE, Direction.RX, 0, 13, 1, start);
		insert(2, "it's.app", Connection.MOBILE, Direction.RX, 0, 13, 2, end - 1);
		insert(2, "it's.app", Connection.MOBILE, Direction.RX, 0, 13, 4, end);
		insert(2, "it's.app", Connection.MOBILE, Direction.RX, 0, 13, 8, start - 1);
		insert(2, "its.app", Connection.MOBILE, Direction.RX, 0, 13, 16, start);
		insert(2, "it's.app", Connection.OTHER, Direction.RX, 0, 13, 32, start);
		insert(2, "it's.app", Connection.MOBILE, Direction.TX, 0, 13, 64, start);
		insert(2, "it's.app", Connection.MOBILE, Direction.RX, 1, 13, 128, start);
		insert(2, "it's.app", Connection.MOBILE, Direction.RX, 0, 3, 256, start);
		insert(1, "total", Connection.MOBILE, Direction.RX, -1, -1, 512, start + HOUR);
		insert(1, "total", Connection.MOBILE, Direction.TX, -1, -1, 1024, start + 2 * HOUR);
		insert(1, "total", Connection.TOTAL, Direction.RX, -1, -1, 2048, start + HOUR);
		insert(1, "total", Connection.MOBILE, Direction.RX, -1, -1, 4096, end);
		insert(2, "total", Connection.MOBILE, Direction.RX, -1, -1, 8192, start + 3 * HOUR);

		TrafficDiff target = new TrafficDiff("", "it's.app", Connection.MOBILE, Direction.RX, 0, 13, 0, start);
		Cursor cursor = context.getContentResolver().query(TrafficRecordProvider.getUri(2), new String[] { "sum(bytes)" },
				TrafficRecordProvider.getWhereSentence(target, start, end), null, null);
		assertTrue(cursor.moveToNext());
		assertEquals(3, cursor.getLong(0));
		cursor.close();

		List<TrafficDiff> graph = Arrays.asList(TrafficRecordProvider.getRecordsForGraph(context, criteria));
		long bytes = 0;
		for (TrafficDiff diff : graph) {
			bytes += diff.bytes;
		}
		assertEquals(512 + 1024 + 1 + 2 + 16 + 64 + 128 + 256 + 8192, bytes);
		assertEquals(512 + 1024 + 8192, TrafficRecordProvider.summary(graph,
				TrafficDiff.makeKey(TrafficDiff.PACKAGE_NAME_TOTAL, Connection.MOBILE, Direction.TOTAL)));
		assertEquals(512 + 8192, TrafficRecordProvider.summary(graph,
				TrafficDiff.makeKey(TrafficDiff.PACKAGE_NAME_TOTAL, Connection.MOBILE, Direction.RX)));
		assertEquals(512 + 1024 + 8192, TrafficRecordProvider.getTotalMobileSize(context, start, end));
		assertEquals(new Date(start + HOUR), TrafficRecordUtils.getFirstRecordTime(context));
	}

	@Test
	public void graphMarginsFollowTheScreenScaleOnTheFirstMeasure() {
		TrafficGraph graph = new TrafficGraph(context);
		graph.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), 0);
		assertTrue(graph.scale > 0);
		assertEquals((int)(132 * graph.scale), graph.cx);
		assertEquals(graph.height - (int)(120 * graph.scale), graph.cb);
	}

	private void assertScheduled() {
		shadowOf(Looper.getMainLooper()).idle();
		ComponentName service = new ComponentName(context, TrafficMonitorService.class);
		assertEquals(service, shadowOf(context).getNextStartedService().getComponent());
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager).getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		assertEquals(15 * 60 * 1000, alarm.interval);
		assertEquals(service, shadowOf(alarm.operation).getSavedIntent().getComponent());
		assertTrue(shadowOf(alarm.operation).isServiceIntent());
		assertNull(shadowOf(alarmManager).getNextScheduledAlarm());
		assertTrue(alarm.triggerAtTime > System.currentTimeMillis());
	}

	private void setNetwork(NetworkInfo info) {
		shadowOf((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
	}

	private static void counters(int totalRx, int totalTx, int mobileRx, int mobileTx, long appRx, long appTx) {
		ShadowTrafficStats.setTotalRxBytes(totalRx);
		ShadowTrafficStats.setTotalTxBytes(totalTx);
		ShadowTrafficStats.setMobileRxBytes(mobileRx);
		ShadowTrafficStats.setMobileTxBytes(mobileTx);
		UidTrafficStats.uids.put(APP_UID, new long[] { appRx, appTx });
	}

	private void insert(int type, String packageName, int connection, int direction, int networkType, int subtype,
			long bytes, long time) {
		context.getContentResolver().insert(TrafficRecordProvider.getUri(type), TrafficRecordProvider
				.contentValuesFromTrafficDiff(new TrafficDiff("", packageName, connection, direction, networkType,
						subtype, bytes, time)));
	}

	private List<String> rows(int type) {
		List<String> rows = new ArrayList<String>();
		for (TrafficDiff diff : TrafficRecordProvider.getRecords(context, type)) {
			rows.add(diff.key + "=" + diff.bytes);
		}
		Collections.sort(rows);
		return rows;
	}
}
