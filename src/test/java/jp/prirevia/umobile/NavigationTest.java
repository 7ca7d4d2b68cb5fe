/*
 * Robolectric tests of MainActivity's navigation: the first-launch account menu, the drawer's item
 * and sub-item lists, the account button, the options menu, the settings screen and the home
 * button. The helpers drive the UI as a user would, then idle the main looper so posted work runs.
 * tapInDrawer opens the drawer, taps, and checks that the tap closed it. Started activities and
 * opened URLs are taken from the shadow's queue of started intents, one per getNextStartedActivity
 * call.
 */
package jp.prirevia.umobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.Button;
import android.widget.ListView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

	private static MainActivity launch() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Waits until a fragment is in the container, so every test starts from a shown screen.
		TestSupport.waitUntil(() -> TestSupport.container(activity) != null);
		return activity;
	}

	private static void assertOpensUrl(MainActivity activity, String url) {
		// Takes the next started intent off the queue, so each call checks one URL in order.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(url, intent.getDataString());
	}

	/** Robolectric draws no frames, so the drawer's slide is finished by hand. */
	private static DrawerLayout settleDrawer(MainActivity activity) {
		DrawerLayout drawer = (DrawerLayout)activity.findViewById(R.id.drawer_layout);
		// Advances the looper clock by one second; computeScroll then moves the drawer to where
		// its slide ends, and idle runs what that posts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		drawer.computeScroll();
		shadowOf(Looper.getMainLooper()).idle();
		return drawer;
	}

	private static void tapInDrawer(MainActivity activity, Runnable tap) {
		((DrawerLayout)activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
		// The drawer opens without animation, so it is fully open before the tap.
		shadowOf(Looper.getMainLooper()).idle();
		tap.run();
		// Each tap must close the drawer, matching closeDrawer in NavigationDrawerFragment.
		assertFalse(settleDrawer(activity).isDrawerOpen(GravityCompat.START));
	}

	private static void assertTitle(MainActivity activity, int titleId) {
		assertEquals(activity.getString(titleId), activity.getSupportActionBar().getTitle().toString());
	}

	private static void clickRow(MainActivity activity, int listId, int position) {
		tapInDrawer(activity, () -> shadowOf((ListView)activity.findViewById(listId)).performItemClick(position));
	}

	private static MainActivity launchAndClick(int buttonId) throws Exception {
		// Setting the flag makes the account menu dialog show on this launch.
		UmobileApplication.setIsFirstLaunch(RuntimeEnvironment.getApplication(), true);
		MainActivity activity = launch();
		Dialog dialog = activity.accountMenuDialogFragment.getDialog();
		dialog.findViewById(buttonId).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Every menu button must close the dialog, whatever it does next.
		assertFalse(dialog.isShowing());
		return activity;
	}

	@Test
	public void firstLaunchAccountMenuButtons() throws Exception {
		MainActivity activity = launchAndClick(R.id.useExistingAccountButton);
		assertTrue(TestSupport.container(activity) instanceof AccountSettingsFragment);
		// Each launchAndClick builds a new activity, so each button is tried on a fresh menu.
		assertOpensUrl(launchAndClick(R.id.simCardSignUpButton), MainActivity.URL_SIGN_UP);
		assertOpensUrl(launchAndClick(R.id.createNewAccountButton), MainActivity.URL_CREATE_ACCOUNT);
		activity = launchAndClick(R.id.doNotLoginButton);
		assertTrue(TestSupport.container(activity) instanceof UsageFragment);
		assertNull(shadowOf(activity).getNextStartedActivity());

		// The earlier launches cleared the first-launch flag, so a plain launch shows no account
		// menu.
		activity = launch();
		assertNull(activity.accountMenuDialogFragment);
	}

	@Test
	public void drawerItemsOpenTheirScreens() throws Exception {
		MainActivity activity = launch();
		// Rows follow the drawer's order: 0 usage, 1 history, 2 purchase, 3 purchases history.
		clickRow(activity, R.id.drawerItemList, 1);
		assertTrue(TestSupport.container(activity) instanceof UsageHistoryFragment);
		assertTitle(activity, R.string.title_history);
		clickRow(activity, R.id.drawerItemList, 0);
		assertTrue(TestSupport.container(activity) instanceof UsageFragment);
		assertTitle(activity, R.string.title_usage);
		// Rows 2 and 3 need a login. With none, a msg_must_login alert shows and the container
		// keeps UsageFragment; the negative button closes the alert before the next row.
		for (int position : new int[] { 2, 3 }) {
			clickRow(activity, R.id.drawerItemList, position);
			AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(alert.isShowing());
			assertEquals(activity.getString(R.string.msg_must_login), shadowOf(alert).getMessage().toString());
			assertTrue(TestSupport.container(activity) instanceof UsageFragment);
			alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}

		// Sub-item 0 starts SettingsActivity, sub-item 1 opens the help URL, and sub-item 2 shows
		// TestFragment in the container.
		clickRow(activity, R.id.drawerSubItemList, 0);
		assertEquals(SettingsActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		clickRow(activity, R.id.drawerSubItemList, 1);
		assertOpensUrl(activity, MainActivity.URL_HELP);
		clickRow(activity, R.id.drawerSubItemList, 2);
		assertTrue(TestSupport.container(activity) instanceof TestFragment);
		assertTitle(activity, R.string.title_test);
	}

	@Test
	public void accountButtonShowsLoginAndOpensAccountSettings() throws Exception {
		MainActivity activity = launch();
		Button button = (Button)activity.findViewById(R.id.accountButton);
		assertEquals(activity.getString(R.string.pref_summary_not_logged_in), button.getText().toString());
		// TestSupport.logIn stores the account, and updateAccountInfo then refreshes the drawer
		// button.
		TestSupport.logIn(activity, "user3", "pass3");
		activity.updateAccountInfo();
		assertEquals("user3", button.getText().toString());
		tapInDrawer(activity, button::performClick);
		assertTrue(TestSupport.container(activity) instanceof AccountSettingsFragment);
		assertTitle(activity, R.string.title_account_settings);
		// The account screen turns off the drawer indicator, so the home button below pops back to
		// UsageFragment instead of opening the drawer.
		assertFalse(activity.getActionBarDrawerToggle().isDrawerIndicatorEnabled());
		shadowOf(activity).clickMenuItem(android.R.id.home);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(TestSupport.container(activity) instanceof UsageFragment);
		assertTitle(activity, R.string.title_usage);
	}

	@Test
	public void optionsMenuOpensUrlsAndVersionInfo() throws Exception {
		MainActivity activity = launch();
		int[] ids = { R.id.action_help, R.id.action_rule, R.id.action_privacy_policy, R.id.action_contacts };
		String[] urls = { MainActivity.URL_HELP, MainActivity.URL_RULE, MainActivity.URL_PRIVACY_POLICY,
				MainActivity.URL_CONTACTS };
		for (int i = 0; i < ids.length; i++) {
			shadowOf(activity).clickMenuItem(ids[i]);
			assertOpensUrl(activity, urls[i]);
		}
		shadowOf(activity).clickMenuItem(R.id.action_version_info);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Version 1.0.0\n\n" + activity.getString(R.string.copyright),
				shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void settingsShowsSummariesAndOpensScreens() throws Exception {
		ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
		SettingsActivity activity = controller.get();
		Preference account = activity.findPreference(activity.getText(R.string.pref_key_account_settings));
		Preference optimize = activity.findPreference(activity.getText(R.string.pref_key_db_optimize));
		assertEquals(activity.getString(R.string.pref_summary_not_logged_in), account.getSummary().toString());
		assertEquals(activity.getString(R.string.pref_summary_unoptimized), optimize.getSummary().toString());

		TestSupport.logIn(activity, "user3", "pass3");
		// Both summaries are expected to follow the new state after a pause and resume.
		UmobileApplication.setIsRecordOptimized(activity, true);
		controller.pause().resume();
		assertEquals("user3", account.getSummary().toString());
		assertEquals(activity.getString(R.string.pref_summary_optimized), optimize.getSummary().toString());

		ListView list = activity.getListView();
		Class<?>[] screens = { AccountSettingsActivity.class, TrafficRecordOptimizeActivity.class };
		for (int i = 0; i < screens.length; i++) {
			// Rows 0 and 1 must start AccountSettingsActivity and TrafficRecordOptimizeActivity,
			// in that order.
			list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
			assertEquals(screens[i].getName(),
					shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void homeButtonPopsIndependentScreenOrOpensDrawer() throws Exception {
		MainActivity activity = launch();
		activity.findViewById(R.id.accountButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(TestSupport.container(activity) instanceof AccountSettingsFragment);
		assertFalse(activity.getActionBarDrawerToggle().isDrawerIndicatorEnabled());

		shadowOf(activity).clickMenuItem(android.R.id.home);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(TestSupport.container(activity) instanceof UsageFragment);
		// Back on UsageFragment the indicator is on again, so the second home press goes to the
		// toggle and opens the drawer.
		assertTrue(activity.getActionBarDrawerToggle().isDrawerIndicatorEnabled());

		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertTrue(settleDrawer(activity).isDrawerOpen(GravityCompat.START));
	}
}
