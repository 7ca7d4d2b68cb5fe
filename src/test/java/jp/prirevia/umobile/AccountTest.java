/*
 * Robolectric tests of logging in and out through AccountSettingsFragment, hosted by MainActivity
 * or by AccountSettingsActivity, and of the account refresh when MainActivity starts. The tests
 * read package-visible fields of the fragment and the drawer and click buttons directly. They
 * check results in the stored account and in the latest AlertDialog. Main-looper work runs only
 * when a helper idles the looper, and other work is awaited with TestSupport.waitUntil.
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
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void loginFromMainActivitySavesAccountAndReturns() throws Exception {
		TestSupport.waitForServer();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		AccountSettingsFragment fragment = openAccountSettings(activity);

		logIn(fragment, "user1", "pass1");
		AccountInfo info = Account.currentAccountInfo(app);
		// The token must be 32 lowercase hex characters, and the password must not be kept after
		// login.
		assertTrue(info.accessToken.matches("[0-9a-f]{32}"));
		assertEquals("C0001", info.userId);
		assertEquals("user1", info.loginId);
		assertNull(info.password);
		assertEquals("S3", info.planCode);
		assertEquals("スタンダードプラン 3GB", info.planName);
		// The drawer's account button switches to the login id once the login succeeds.
		assertEquals("user1", activity.getNavigationDrawer().accountButton.getText().toString());
		assertEquals(View.GONE, fragment.loginButton.getVisibility());
		assertEquals(View.VISIBLE, fragment.logoutButton.getVisibility());

		// Closing the success dialog with its negative button must leave UsageFragment in the
		// container and an empty back stack.
		clickOk(R.string.msg_login_success, DialogInterface.BUTTON_NEGATIVE);
		assertTrue(container(activity) instanceof UsageFragment);
		assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
	}

	@Test
	public void loginRequiresIdAndPasswordAndShowsServerError() throws Exception {
		TestSupport.waitForServer();
		AccountSettingsFragment fragment = (AccountSettingsFragment)container(
				Robolectric.buildActivity(AccountSettingsActivity.class).setup().get());

		// The login id is checked before the password: with only a password entered the id error
		// shows, and with only an id the password error shows.
		fragment.passwordEditText.setText("pass1");
		fragment.loginButton.performClick();
		assertEquals(app.getString(R.string.error_msg_login_id_not_entered), latestMessage());
		fragment.loginIdEditText.setText("user1");
		fragment.passwordEditText.setText("");
		fragment.loginButton.performClick();
		assertEquals(app.getString(R.string.error_msg_password_not_entered), latestMessage());
		// Failing the local checks opens no progress dialog, so alertDialog is still null.
		assertNull(fragment.alertDialog);

		fragment.passwordEditText.setText("wrong");
		fragment.loginButton.performClick();
		// A wrong password reaches the server, whose message appears in errorLabel after the
		// progress dialog closes, and no account is saved.
		TestSupport.waitUntil(() -> fragment.errorLabel.getVisibility() == View.VISIBLE);
		assertEquals("ログインIDまたはパスワードが正しくありません。",
				fragment.errorLabel.getText().toString());
		assertFalse(fragment.alertDialog.isShowing());
		assertNull(Account.currentAccountInfo(app));
		assertEquals(View.VISIBLE, fragment.loginButton.getVisibility());
	}

	@Test
	public void loginFromAccountSettingsActivityFinishesIt() throws Exception {
		TestSupport.waitForServer();
		AccountSettingsActivity activity = Robolectric.buildActivity(AccountSettingsActivity.class).setup().get();

		logIn((AccountSettingsFragment)container(activity), "user3", "pass3");
		assertEquals("UL", Account.currentAccountInfo(app).planCode);
		clickOk(R.string.msg_login_success, DialogInterface.BUTTON_NEGATIVE);
		// When AccountSettingsActivity is the host, closing the success dialog finishes the
		// activity.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void logoutAfterConfirmationClearsCurrentAccount() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// logged in after the start, so no resume refresh is still running when the account is cleared
		TestSupport.logIn(app, "user2", "pass2");
		// Refreshes the drawer button, since the login happened after the activity was built.
		activity.updateAccountInfo();
		AccountSettingsFragment fragment = openAccountSettings(activity);
		assertEquals("user2", fragment.loginIdEditText.getText().toString());
		// While logged in, the id field shows the stored id and cannot be edited.
		assertFalse(fragment.loginIdEditText.isEnabled());

		fragment.logoutButton.performClick();
		// Logout asks for confirmation first; its positive button performs it.
		clickOk(R.string.confirm_logout, DialogInterface.BUTTON_POSITIVE);
		assertEquals(app.getString(R.string.msg_logged_out), latestMessage());
		assertNull(Account.currentAccountInfo(app));
		assertEquals(View.VISIBLE, fragment.loginButton.getVisibility());
		assertEquals(View.GONE, fragment.logoutButton.getVisibility());
		assertTrue(fragment.loginIdEditText.isEnabled());
		assertEquals(app.getString(R.string.pref_summary_not_logged_in),
				activity.getNavigationDrawer().accountButton.getText().toString());
	}

	@Test
	public void resumeRefreshesStoredUserInfo() throws Exception {
		AccountInfo stored = TestSupport.logIn(app, "user3", "pass3");
		// Stale plan values are saved so the test can see them replaced.
		stored.planName = "old";
		stored.planCode = "OLD";
		stored.unlimited = 0;
		Account.saveAccount(app, stored);

		Robolectric.buildActivity(MainActivity.class).setup();
		// Starting MainActivity refreshes the stored account; the wait ends once planName is no
		// longer "old".
		TestSupport.waitUntil(() -> !"old".equals(Account.currentAccountInfo(app).planName));
		AccountInfo info = Account.currentAccountInfo(app);
		assertEquals("使い放題プラン", info.planName);
		assertEquals("UL", info.planCode);
		assertEquals(1, info.unlimited);
		// The refresh replaces the plan fields but keeps the access token and firstApproved.
		assertEquals(stored.accessToken, info.accessToken);
		assertEquals(stored.firstApproved, info.firstApproved);
	}

	private AccountSettingsFragment openAccountSettings(MainActivity activity) {
		activity.getNavigationDrawer().accountButton.performClick();
		return (AccountSettingsFragment)container(activity);
	}

	/**
	 * Idling first lets pending fragment transactions commit; the container is R.id.container in
	 * MainActivity and android.R.id.content in AccountSettingsActivity.
	 */
	private static Object container(FragmentActivity activity) {
		shadowOf(Looper.getMainLooper()).idle();
		return activity.getSupportFragmentManager().findFragmentById(
				activity instanceof MainActivity ? R.id.container : android.R.id.content);
	}

	private void logIn(AccountSettingsFragment fragment, String loginId, String password) throws Exception {
		fragment.loginIdEditText.setText(loginId);
		fragment.passwordEditText.setText(password);
		fragment.loginButton.performClick();
		// Waits until the login response has been saved.
		TestSupport.waitUntil(() -> Account.currentAccountInfo(app) != null);
		assertFalse(fragment.alertDialog.isShowing());
	}

	private void clickOk(int messageId, int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(messageId), latestMessage());
		dialog.getButton(button).performClick();
		// Runs the work the click posts, such as fragment changes or finishing the activity.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String latestMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}
}
