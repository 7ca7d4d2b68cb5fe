/*
 * Checks what the first MainActivity start shows: UsageFragment in the container, the attached
 * drawer, and the account menu dialog with its four buttons. After that start the first-launch
 * flag must be cleared.
 */
package jp.prirevia.umobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void firstLaunchShowsDrawerUsageScreenAndAccountMenu() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The test waits for the container fragment rather than assuming that setup committed it.
		TestSupport.waitUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) != null);

		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof UsageFragment);
		assertTrue(activity.findViewById(R.id.navigation_drawer).isAttachedToWindow());
		Dialog dialog = activity.accountMenuDialogFragment.getDialog();
		assertTrue(dialog.isShowing());
		View root = activity.accountMenuDialogFragment.getView();
		for (int id : new int[] { R.id.useExistingAccountButton, R.id.simCardSignUpButton,
				R.id.createNewAccountButton, R.id.doNotLoginButton }) {
			assertTrue(root.findViewById(id) instanceof Button);
		}
		assertTrue(root instanceof ViewGroup);
		// No flag is set beforehand, so a fresh application must count as a first launch.
		assertEquals(false, UmobileApplication.isFirstLaunch(activity));
	}
}
