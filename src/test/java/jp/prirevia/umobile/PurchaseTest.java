/*
 * Drives the purchase screens through MainActivity under Robolectric against the local web API
 * server, with accounts saved by TestSupport.logIn before any activity is built. Drawer position 2
 * opens the product list and 3 the purchase history. With a limited plan, a product row opens
 * PurchaseFragment, and confirming the purchase shows up both in the server's available bytes and
 * as the first history row. Network replies are awaited with TestSupport.waitUntil, which idles
 * the main looper between polls. A single looper idle is enough where only a fragment transaction
 * or a dialog click is pending.
 */
package jp.prirevia.umobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DateFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;


@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

	@Test
	public void productListAndHistoryNeedLogin() throws Exception {
		// No account is saved in this test, so both screens are refused. The container stays on
		// UsageFragment, nothing is pushed on the back stack, and the must-login message is the
		// latest dialog.
		for (int position : new int[] { 2, 3 }) {
			MainActivity activity = open(position);
			TestSupport.waitUntil(() -> TestSupport.container(activity) instanceof UsageFragment);
			assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
			assertEquals(activity.getString(R.string.msg_must_login),
					shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		}
	}

	@Test
	public void unlimitedPlanSeesLabelInsteadOfProductsAndNoPurchases() throws Exception {
		TestSupport.logIn(RuntimeEnvironment.getApplication(), "user3", "pass3");
		MainActivity activity = open(2);
		ProductListFragment products = (ProductListFragment)TestSupport.container(activity);
		View view = products.getView();
		// For this account the product list shows the unlimited label in place of the description
		// and never sets an adapter.
		assertEquals(View.VISIBLE, view.findViewById(R.id.unlimitedLabel).getVisibility());
		assertEquals(View.GONE, view.findViewById(R.id.descriptionLabelContainer).getVisibility());
		assertNull(((ListView)view.findViewById(R.id.listView)).getAdapter());

		activity.onNavigationDrawerItemSelected(3);
		// The history is loaded over the network, so the progress bar going away marks the end of
		// the load; an empty result then shows the none label.
		TestSupport.waitUntil(() -> TestSupport.container(activity).getView().findViewById(R.id.progressBar)
				.getVisibility() == View.GONE);
		View history = TestSupport.container(activity).getView();
		assertEquals(View.VISIBLE, history.findViewById(R.id.purchaseHistoryNoneLabel).getVisibility());
		assertEquals(0, ((ListView)history.findViewById(R.id.listView)).getAdapter().getCount());
		// The fragment's product list was never filled, not merely hidden.
		assertTrue(products.products.isEmpty());
	}

	@Test
	public void limitedPlanBuysProductAndSeesItFirstInHistory() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		AccountInfo account = TestSupport.logIn(context, "user1", "pass1");
		// Read before buying, so the final check can compare against the exact increase.
		long available = TestSupport.availableBytes(context, account.accessToken);
		MainActivity activity = open(2);
		ListView listView = (ListView)TestSupport.container(activity).getView().findViewById(R.id.listView);
		TestSupport.waitUntil(() -> listView.getAdapter() != null);
		assertEquals(3, listView.getAdapter().getCount());
		// Rows are inflated from the adapter rather than taken from the screen, so they exist even
		// before a layout pass has placed them.
		assertRow(row(listView, 0), "100MB", "追加チャージ 100MB", "200円");
		assertRow(row(listView, 2), "1GB", "追加チャージ 1GB", "1,000円");

		listView.performItemClick(row(listView, 0), 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		PurchaseFragment purchase = (PurchaseFragment)TestSupport.container(activity);
		View view = purchase.getView();
		// The purchase button only turns visible once the bill and card details have loaded.
		TestSupport.waitUntil(() -> view.findViewById(R.id.purchaseButton).getVisibility() == View.VISIBLE);
		ViewGroup bills = (ViewGroup)view.findViewById(R.id.billContainer);
		assertEquals(2, bills.getChildCount());
		assertEquals("追加チャージ 100MB", text(bills.getChildAt(0), R.id.nameLabel));
		assertEquals("200円", text(bills.getChildAt(0), R.id.priceLabel));
		// The second bill row is the consumption tax: 16 yen on the 200 yen product, giving the
		// 216 yen billing amount.
		assertEquals("消費税", text(bills.getChildAt(1), R.id.nameLabel));
		assertEquals("16円", text(bills.getChildAt(1), R.id.priceLabel));
		assertEquals("216円", text(view, R.id.billingAmount));
		assertEquals("************1234", text(view, R.id.cardNumber));
		assertEquals("12/28", text(view, R.id.cardLimit));
		assertEquals("TARO YAMADA", text(view, R.id.cardHolder));
		assertEquals(View.VISIBLE, view.findViewById(R.id.scrollView).getVisibility());
		assertEquals(View.GONE, view.findViewById(R.id.progressBar).getVisibility());

		view.findViewById(R.id.purchaseButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(confirm).getMessage().toString().contains("「追加チャージ 100MB」"));
		// Confirming starts the purchase request, and the success dialog's title shows that the
		// server reply has been handled.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.waitUntil(() -> activity.getString(R.string.purchase_success)
				.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		AlertDialog success = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.msg_purchased, "追加チャージ 100MB"),
				shadowOf(success).getMessage().toString());
		success.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(TestSupport.container(activity) instanceof ProductListFragment);
		// 100 MB is 104,857,600 bytes on top of the figure read before the purchase.
		assertEquals(available + 100L * 1024 * 1024, TestSupport.availableBytes(context, account.accessToken));

		activity.onNavigationDrawerItemSelected(3);
		shadowOf(Looper.getMainLooper()).idle();
		ListView history = (ListView)TestSupport.container(activity).getView().findViewById(R.id.listView);
		// Waiting for at least three rows lets the existing history arrive; the new purchase must
		// then be the first row.
		TestSupport.waitUntil(() -> history.getAdapter().getCount() >= 3);
		ListAdapter adapter = history.getAdapter();
		View newest = adapter.getView(0, null, history);
		assertEquals("追加チャージ 100MB", text(newest, R.id.productNameLabel));
		assertEquals("216円", text(newest, R.id.priceLabel));
		long day = 24L * 60 * 60 * 1000;
		// Dates are parsed back from label text, so the tolerances absorb the delay since the
		// purchase (one minute) and where the oldest row sits (about 75 days back, within one
		// day).
		assertEquals(System.currentTimeMillis(), date(newest), 60000);
		assertEquals(System.currentTimeMillis() - 75 * day,
				date(adapter.getView(adapter.getCount() - 1, null, history)), day);
		assertEquals(View.GONE, TestSupport.container(activity).getView().findViewById(R.id.purchaseHistoryNoneLabel)
				.getVisibility());
	}

	@Test
	public void unknownProductShowsServerErrorAndNoPurchaseButton() throws Exception {
		TestSupport.logIn(RuntimeEnvironment.getApplication(), "user1", "pass1");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The product id "NONE" is unknown to the server, and the fragment is opened directly
		// rather than through the list.
		activity.openFragment(PurchaseFragment.newInstance(new Product("NONE", "不明", 100, 200)));
		TestSupport.waitUntil(() -> TestSupport.container(activity) instanceof PurchaseFragment
				&& TestSupport.container(activity).getView().findViewById(R.id.progressBar).getVisibility() == View.GONE);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.error), shadowOf(alert).getTitle().toString());
		assertEquals("指定された商品は存在しません。", shadowOf(alert).getMessage().toString());
		View view = TestSupport.container(activity).getView();
		// INVISIBLE rather than GONE: the button keeps its space but takes no clicks, while the
		// rest of the screen stays shown.
		assertEquals(View.INVISIBLE, view.findViewById(R.id.purchaseButton).getVisibility());
		assertEquals(View.VISIBLE, view.findViewById(R.id.scrollView).getVisibility());
	}

	@Test
	public void purchaseReplyAfterTheActivityIsGoneIsIgnored() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		AccountInfo account = TestSupport.logIn(context, "user1", "pass1");
		long available = TestSupport.availableBytes(context, account.accessToken);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		controller.get().openFragment(PurchaseFragment.newInstance(new Product("P100", "追加チャージ 100MB", 100, 200)));
		shadowOf(Looper.getMainLooper()).idle();
		((PurchaseFragment)TestSupport.container(controller.get())).execPurchase();
		// The purchase reply is delivered while availableBytes idles the looper, after the
		// activity is destroyed, so any exception there fails the test. The final check shows the
		// server still applied the purchase.
		controller.pause().stop().destroy();
		// requests run one at a time, so this reply comes after the purchase's
		assertEquals(available + 100L * 1024 * 1024, TestSupport.availableBytes(context, account.accessToken));
	}

	/**
	 * Builds a fresh resumed activity and selects a drawer item; idling lets the fragment
	 * transaction commit before the caller reads the container.
	 */
	private static MainActivity open(int position) throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.onNavigationDrawerItemSelected(position);
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private static View row(ListView listView, int position) {
		return listView.getAdapter().getView(position, null, listView);
	}

	private static String text(View view, int id) {
		return ((TextView)view.findViewById(id)).getText().toString();
	}

	private static void assertRow(View row, String size, String name, String price) {
		assertEquals(size, text(row, R.id.productIconLabel));
		assertEquals(name, text(row, R.id.productNameLabel));
		assertEquals(price, text(row, R.id.priceLabel));
	}

	/**
	 * Parses a row's date label with the default locale's date-time format into epoch millis; a
	 * label in any other format makes parse throw.
	 */
	private static long date(View row) throws Exception {
		return DateFormat.getDateTimeInstance().parse(text(row, R.id.dateLabel)).getTime();
	}
}
