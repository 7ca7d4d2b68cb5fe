/*
 * Checks the usage screens MainActivity opens: the total, rx and tx tabs of UsageFragment, the
 * monthly history list, and TrafficGraph on its own. Records go straight into
 * TrafficRecordProvider tables 1 and 2 through add. Apps are installed with labels through the
 * package manager shadow, so ranking rows show names. loadedTab switches UsageFragment to a tab
 * and polls until that tab's child fragment shows a device size. loadedSimTab also waits for the
 * figures fetched from the server for the logged-in account. setUp marks the first launch done and
 * the records optimized before any activity starts.
 */
package jp.prirevia.umobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.prirevia.umobile.traffic.Criteria;
import jp.prirevia.umobile.traffic.TrafficDiff;
import jp.prirevia.umobile.traffic.TrafficGraph;
import jp.prirevia.umobile.traffic.TrafficRecordProvider;
import jp.prirevia.umobile.traffic.TrafficRecorder2;
import jp.prirevia.umobile.util.HumanReadableSize;

@RunWith(RobolectricTestRunner.class)
public class UsageScreenTest {
	static final long MB = 1024L * 1024L;

	Application app;
	SimpleDateFormat monthFormat;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		UmobileApplication.setIsFirstLaunch(app, false);
		UmobileApplication.setIsRecordOptimized(app, true);
		monthFormat = new SimpleDateFormat(app.getString(R.string.year_month_format));
		TestSupport.waitForServer();
	}

	@Test
	public void totalTabShowsMonthGraphAndRanking() throws Exception {
		seedCurrentMonth();
		// Only connection 1 in the current month counts: table 1 gives 40 MB at the month start
		// and table 2 gives 15 MB. The 500 MB connection 0 total and last month's 200 MB are left
		// out, so 40 + 15 = 55 MB.
		View tab = loadedTab(start(), "total");

		assertEquals(55 * MB, graph(tab).getTotal());
		assertEquals("55 MB", text(tab, R.id.deviceSizeLabel));
		assertEquals(monthFormat.format(new Date()), text(tab, R.id.dateLabel));
		// 40 rows: Video (30 + 5 = 35 MB), system, Mail (only its 12 MB on connection 1), then
		// App40 down to App4. The app's own 100 MB package is expected to be absent, and App1 to
		// App3 fall past the 40th row.
		assertEquals(40, ranking(tab).getChildCount());
		assertRow(tab, 0, "Video", "35 MB");
		assertRow(tab, 1, app.getString(R.string.system), "20 MB");
		assertRow(tab, 2, "Mail", "12 MB");
		assertRow(tab, 3, "App40", "40 KB");
		assertRow(tab, 39, "App4", "4.0 KB");
		// Nobody is logged in here, so the SIM block stays hidden and the login label shows.
		assertEquals(View.VISIBLE, tab.findViewById(R.id.notLoginLabel).getVisibility());
		assertEquals(View.GONE, tab.findViewById(R.id.simSizeInfo).getVisibility());
	}

	@Test
	public void totalTabShowsSimUsageAndOverLimitAlert() throws Exception {
		AccountInfo user1 = TestSupport.logIn(app, "user1", "pass1");
		// Three accounts in turn, each with a new activity: user1 is within its limit, user3 shows
		// the unlimited text, and user2 gets the alert image and the usage-over dialog.
		View tab = loadedSimTab(start());
		assertEquals("1.2 GB", text(tab, R.id.simSizeLabel));
		assertEquals(new HumanReadableSize(TestSupport.availableBytes(app, user1.accessToken)).getFormatText(),
				text(tab, R.id.availableSizeLabel));
		assertEquals(View.GONE, tab.findViewById(R.id.alertImage).getVisibility());
		// getLatestAlertDialog is null only while no alert dialog has been shown in this test.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		TestSupport.logIn(app, "user3", "pass3");
		tab = loadedSimTab(start());
		assertEquals("8.0 GB", text(tab, R.id.simSizeLabel));
		assertEquals(app.getString(R.string.unlimited), text(tab, R.id.availableSizeLabel));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		TestSupport.logIn(app, "user2", "pass2");
		MainActivity activity = start();
		tab = loadedSimTab(activity);
		assertEquals("1.3 GB", text(tab, R.id.simSizeLabel));
		assertEquals("1.0 GB", text(tab, R.id.availableSizeLabel));
		assertEquals(View.VISIBLE, tab.findViewById(R.id.alertImage).getVisibility());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(app.getString(R.string.msg_usage_over), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.waitUntil(() -> TestSupport.container(activity) instanceof ProductListFragment);
	}

	@Test
	public void rxAndTxTabsCountTheirDirectionOnly() throws Exception {
		TestSupport.logIn(app, "user1", "pass1");
		seedCurrentMonth();
		MainActivity activity = start();

		View rx = loadedTab(activity, "rx");
		// rx: the 40 MB comes from table 1 at the month start, since table 2 has no connection 1
		// rx total. Mail's rx bytes are on connection 2 and drop out of the ranking.
		assertEquals(40 * MB, graph(rx).getTotal());
		assertEquals("40 MB", text(rx, R.id.deviceSizeLabel));
		assertEquals(40, ranking(rx).getChildCount());
		assertRow(rx, 0, "Video", "30 MB");
		assertRow(rx, 1, app.getString(R.string.system), "20 MB");
		// SIM figures stay hidden on the rx and tx tabs even with an account logged in.
		assertNoSimFigures(rx);

		View tx = loadedTab(activity, "tx");
		// tx: the 15 MB total, with only Mail (12 MB) and Video (5 MB) sending on connection 1,
		// hence two ranking rows.
		assertEquals(15 * MB, graph(tx).getTotal());
		assertEquals("15 MB", text(tx, R.id.deviceSizeLabel));
		assertEquals(2, ranking(tx).getChildCount());
		assertRow(tx, 0, "Mail", "12 MB");
		assertRow(tx, 1, "Video", "5.0 MB");
		assertNoSimFigures(tx);
	}

	@Test
	public void recordCompletedReloadsCurrentMonth() throws Exception {
		// Only the system row is ranked; the total row feeds the device size, not the ranking.
		add(2, "total", 1, 0, 5 * MB, System.currentTimeMillis());
		add(2, "system", 1, 0, MB, System.currentTimeMillis());
		View tab = loadedTab(start(), "total");
		assertEquals("5.0 MB", text(tab, R.id.deviceSizeLabel));

		add(2, "total", 1, 1, 10 * MB, System.currentTimeMillis());
		// The broadcast makes the open tab reload, and the poll waits for 5 + 10 = 15 MB.
		app.sendBroadcast(new Intent(TrafficRecorder2.ACTION_RECORD_COMPLETED));
		TestSupport.waitUntil(() -> text(tab, R.id.deviceSizeLabel).equals("15 MB"));
		assertEquals(15 * MB, graph(tab).getTotal());
		assertEquals(1, ranking(tab).getChildCount());
	}

	@Test
	public void historyListsPastMonthsAndOpensOne() throws Exception {
		TestSupport.logIn(app, "user1", "pass1");
		// For month k back: k MB rx at the month's start and k MB tx 12 hours before the next
		// month starts, so both fall in month k and its device size is 2k MB. The connection 0 and
		// system rows must not add to it.
		for (int k = 1; k <= 7; k++) {
			add(1, "total", 1, 0, k * MB, monthStart(k));
			add(1, "total", 1, 1, k * MB, monthStart(k - 1) - 12 * 3600000L);
			add(1, "total", 0, 0, 100 * MB, monthStart(k));
			add(1, "system", 1, 0, 100 * MB, monthStart(k));
		}
		MainActivity activity = start();
		activity.onNavigationDrawerItemSelected(1);
		TestSupport.waitUntil(() -> TestSupport.container(activity) instanceof UsageHistoryFragment
				&& TestSupport.container(activity).getView().findViewById(R.id.progressBar).getVisibility() == View.GONE);

		ListView list = (ListView)TestSupport.container(activity).getView().findViewById(R.id.listView);
		// Rows run from last month backwards. SIM sizes come from the server's history for user1,
		// which has none for the two oldest months.
		String[] sim = { "2.7 GB", "2.9 GB", "2.4 GB", "1.9 GB", "2.5 GB", "-- MB", "-- MB" };
		String[] device = { "2.0 MB", "4.0 MB", "6.0 MB", "8.0 MB", "10.0 MB", "12 MB", "14 MB" };
		assertEquals(7, list.getAdapter().getCount());
		for (int i = 0; i < 7; i++) {
			View row = list.getAdapter().getView(i, null, list);
			assertEquals(monthFormat.format(new Date(monthStart(i + 1))), text(row, R.id.dateLabel));
			assertEquals(sim[i], text(row, R.id.simSizeLabel));
			assertEquals(device[i], text(row, R.id.deviceSizeLabel));
		}

		// Row 1 is two months back and opens as a past-month UsageFragment: device 2 × 2 = 4 MB,
		// and no available size since it is not the current month.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		View tab = loadedTab(activity, "total");
		Criteria criteria = ((UsageFragment)TestSupport.container(activity)).criteria;
		Calendar month = Calendar.getInstance();
		month.setTimeInMillis(monthStart(2));
		assertEquals(month.get(Calendar.YEAR), criteria.year);
		assertEquals(month.get(Calendar.MONTH), criteria.month);
		assertFalse(criteria.isCurrentDate);
		assertEquals(monthFormat.format(month.getTime()), text(tab, R.id.dateLabel));
		assertEquals("4.0 MB", text(tab, R.id.deviceSizeLabel));
		assertEquals("2.9 GB", text(tab, R.id.simSizeLabel));
		assertEquals(View.GONE, tab.findViewById(R.id.availableSizeContainer).getVisibility());
	}

	@Test
	public void graphCountsEveryDayOfAThirtyOneDayMonth() {
		Calendar january = Calendar.getInstance();
		january.clear();
		january.set(2025, Calendar.JANUARY, 1);
		long start = january.getTimeInMillis();
		long day = 24 * 3600000L;
		// Records at the first and the last millisecond of January 2025 in the default time zone;
		// a total of 1 + 2 = 3 MB shows day 31 is counted.
		TrafficDiff[] records = {
				new TrafficDiff(1, 1 + MB, "total", 1, 0, start),
				new TrafficDiff(1, 1 + 2 * MB, "total", 1, 1, start + 31 * day - 1),
		};
		TrafficGraph graph = new TrafficGraph(app);
		// The graph is built off-screen and fed records directly, with no activity.
		graph.initialize(new Criteria(january, 1, 2, 1), records, start);
		assertEquals(3 * MB, graph.getTotal());
	}

	void seedCurrentMonth() {
		long start = monthStart(0);
		long now = System.currentTimeMillis();
		add(1, "total", 1, 0, 40 * MB, start);
		add(1, "com.example.video", 1, 0, 30 * MB, start);
		add(1, "total", 1, 0, 200 * MB, monthStart(1));
		add(2, "total", 1, 1, 15 * MB, now);
		add(2, "total", 0, 0, 500 * MB, now);
		add(2, "com.example.video", 1, 1, 5 * MB, now);
		add(2, "system", 1, 0, 20 * MB, now);
		add(2, "com.example.mail", 1, 1, 12 * MB, now);
		add(2, "com.example.mail", 2, 0, 300 * MB, now);
		add(2, "jp.prirevia.umobile", 1, 0, 100 * MB, now);
		install("com.example.video", "Video");
		install("com.example.mail", "Mail");
		for (int i = 1; i <= 40; i++) {
			install("com.example.app" + i, "App" + i);
			add(2, "com.example.app" + i, 1, 0, i * 1024L, now);
		}
	}

	/**
	 * Passes counters 1 and 1 + bytes, so each record stands for bytes of traffic, as the asserted
	 * totals expect; table selects the provider table.
	 */
	void add(int table, String packageName, int connection, int direction, long bytes, long time) {
		app.getContentResolver().insert(TrafficRecordProvider.getUri(table),
				TrafficRecordProvider.contentValuesFromTrafficDiff(
						new TrafficDiff(1, 1 + bytes, packageName, connection, direction, time)));
	}

	void install(String packageName, String label) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		// nonLocalizedLabel supplies the label without a resource, so ranking rows show Video,
		// Mail or AppN.
		info.applicationInfo.nonLocalizedLabel = label;
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	/**
	 * Midnight on the 1st of the current month in the default time zone, moved back monthsBack
	 * months; 0 gives this month's start.
	 */
	static long monthStart(int monthsBack) {
		Calendar cal = Calendar.getInstance();
		cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), 1, 0, 0, 0);
		cal.set(Calendar.MILLISECOND, 0);
		cal.add(Calendar.MONTH, -monthsBack);
		return cal.getTimeInMillis();
	}

	static MainActivity start() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	static View loadedTab(MainActivity activity, String tag) throws Exception {
		TestSupport.waitUntil(() -> TestSupport.container(activity) instanceof UsageFragment);
		UsageFragment usage = (UsageFragment)TestSupport.container(activity);
		usage.tabHost.setCurrentTabByTag(tag);
		AtomicReference<View> tab = new AtomicReference<View>();
		// The child fragment may not exist right after the switch, so it is looked up on every
		// poll. A non-empty device size means its data has loaded.
		TestSupport.waitUntil(() -> {
			Fragment content = usage.getChildFragmentManager().findFragmentByTag(tag);
			tab.set(content == null ? null : content.getView());
			return tab.get() != null && text(tab.get(), R.id.deviceSizeLabel).length() > 0;
		});
		return tab.get();
	}

	static View loadedSimTab(MainActivity activity) throws Exception {
		View tab = loadedTab(activity, "total");
		// SIM figures arrive from the server apart from the device size, so waiting for the tab
		// alone is not enough.
		TestSupport.waitUntil(() -> text(tab, R.id.availableSizeLabel).length() > 0);
		return tab;
	}

	static TrafficGraph graph(View tab) {
		return (TrafficGraph)tab.findViewById(R.id.trafficGraph);
	}

	static ViewGroup ranking(View tab) {
		return (ViewGroup)tab.findViewById(R.id.rankingContainer);
	}

	static String text(View root, int id) {
		return ((TextView)root.findViewById(id)).getText().toString();
	}

	static void assertRow(View tab, int index, String name, String size) {
		View row = ranking(tab).getChildAt(index);
		// Order labels are 1-based: index 0 shows "1".
		assertEquals((index + 1) + "", text(row, R.id.orderLabel));
		assertEquals(name, text(row, R.id.appNameLabel));
		assertEquals(size, text(row, R.id.sizeLabel));
	}

	static void assertNoSimFigures(View tab) {
		assertEquals(View.GONE, tab.findViewById(R.id.simSizeContainer).getVisibility());
		assertEquals(View.GONE, tab.findViewById(R.id.availableSizeContainer).getVisibility());
	}
}
