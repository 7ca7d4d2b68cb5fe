package jp.prirevia.umobile.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.YearMonth;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.prirevia.umobile.Product;
import jp.prirevia.umobile.PurchaseHistoryItem;
import jp.prirevia.umobile.R;
import jp.prirevia.umobile.TestSupport;
import jp.prirevia.umobile.net.resolver.GetAllUsageBytesResponseResolver;
import jp.prirevia.umobile.net.resolver.GetCardInfoResponseResolver;
import jp.prirevia.umobile.net.resolver.GetProductListResponseResolver;
import jp.prirevia.umobile.net.resolver.GetUserInfoResponseResolver;
import jp.prirevia.umobile.net.resolver.VerifyCredentialsResponseResolver;
import jp.prirevia.umobile.util.Utils;

@RunWith(RobolectricTestRunner.class)
public class UmobileClientTest {
	static final long MB = 1024L * 1024L;
	final Application app = RuntimeEnvironment.getApplication();
	final UmobileClient client = UmobileClient.defaultClient(app);
	Object[] reply;

	@Before
	public void waitForServer() throws Exception {
		TestSupport.waitForServer();
	}

	@Test
	public void accountCallsReturnWhatTheServerSends() throws Exception {
		String token = verify("user1", "pass1");
		assertTrue(token.matches("[0-9a-f]{32}"));

		client.getUserInfo(token, this::done);
		UserInfo user = result();
		assertEquals("C0001 スタンダードプラン 3GB S3 0",
				user.getId() + " " + user.getName() + " " + user.getCode() + " " + user.getUnlimited());

		client.getAllUsageBytes(token, this::done);
		Usage[] months = result();
		assertEquals(6, months.length);
		assertEquals(2600 * MB, months[0].getBytes());
		assertEquals(1200 * MB, months[5].getBytes());
		assertEquals(YearMonth.now().getYear(), months[5].getYear());
		assertEquals(YearMonth.now().getMonthValue(), months[5].getMonth());

		client.getProductList(token, this::done);
		Product[] products = result();
		assertEquals(3, products.length);
		assertEquals("P500 追加チャージ 500MB 500 500", products[1].productId + " " + products[1].name + " "
				+ products[1].quarterSize + " " + products[1].price);

		client.getCardInfo(token, this::done);
		CardInfo card = result();
		assertEquals("12/28 TARO YAMADA ************1234",
				card.getLimit() + " " + card.getName() + " " + card.getNum());

		client.getBillingAmount(token, "P500", this::done);
		PriceBreakdown[] prices = result();
		assertEquals(2, prices.length);
		assertEquals("追加チャージ 500MB 500 消費税 40", prices[0].getName() + " " + prices[0].getPrice() + " "
				+ prices[1].getName() + " " + prices[1].getPrice());

		client.getPurchaseHistory(token, this::done);
		PurchaseHistoryItem[] history = result();
		assertEquals("P100 追加チャージ 100MB 216",
				history[0].productId + " " + history[0].productName + " " + history[0].price);
		assertEquals("P500", history[1].productId);
		long daysAgo = (System.currentTimeMillis() / 1000 - history[0].date) / (24 * 60 * 60);
		assertEquals(75, daysAgo);
	}

	@Test
	public void usageUploadAndNewAccountCalls() throws Exception {
		String token = verify("user3", "pass3");
		client.getCurrentUsageBytes(token, this::done);
		UsageBytesInfo usage = result();
		assertEquals(8200 * MB, usage.getUsageBytes());
		assertEquals(102400 * MB, usage.getAvailableBytes());

		client.getStorageURL(token, this::done);
		String url = result();
		assertEquals(System.getProperty("umobile.apiPath") + "/upload", url);

		File file = new File(app.getCacheDir(), "report-" + System.nanoTime() + ".csv");
		byte[] content = "time,bytes\n1,2\n".getBytes("UTF-8");
		Files.write(file.toPath(), content);
		client.uploadFile(url, file, this::done);
		assertEquals("success", result());
		File arrived = new File(System.getProperty("umobile.stubDir"), "uploads/" + file.getName());
		assertArrayEquals(content, Files.readAllBytes(arrived.toPath()));
		client.uploadFile(url, new File(app.getCacheDir(), "missing.json"), this::done);
		assertTrue(error() instanceof FileNotFoundException);

		String loginId = "new" + System.nanoTime();
		client.createAccount("09000000000", "8981100000000000000", "1234", loginId, "secret", "a@b.example",
				this::done);
		assertEquals(true, result());
		assertTrue(verify(loginId, "secret").matches("[0-9a-f]{32}"));
	}

	@Test
	public void errorsReachListenersAsExceptionsWithMessages() throws Exception {
		client.verifyCredentials("user1", "wrong", this::done);
		Exception apiError = error();
		assertTrue(apiError instanceof APIErrorException);
		assertEquals("ログインIDまたはパスワードが正しくありません。", apiError.getMessage());
		assertEquals(apiError.getMessage(), Utils.getWebAPIErrorMessage(app, apiError));

		new VerifyCredentialsResponseResolver(this::done).success("{\"access_token\":null}");
		assertTrue(error() instanceof NullParameterException);
		new GetUserInfoResponseResolver(this::done).success(
				"{\"user_info\":{\"customer_id\":\"C1\",\"plan_name\":null,\"plan_code\":\"S3\",\"unlimited\":0}}");
		assertTrue(error() instanceof NullParameterException);
		new GetProductListResponseResolver(this::done).success("{\"product_list\":["
				+ "{\"product_id\":\"P1\",\"product_name\":\"a\",\"size\":1,\"price\":1},"
				+ "{\"product_id\":\"P2\",\"product_name\":null,\"size\":2,\"price\":2}]}");
		Exception nullValue = error();
		assertTrue(nullValue instanceof NullParameterException);
		assertEquals(app.getString(R.string.error_msg_invalid_response), Utils.getWebAPIErrorMessage(app, nullValue));

		new GetCardInfoResponseResolver(this::done).success("<html>");
		Exception malformed = error();
		assertTrue(malformed instanceof JSONException);
		assertEquals(app.getString(R.string.error_msg_invalid_response), Utils.getWebAPIErrorMessage(app, malformed));
		new GetAllUsageBytesResponseResolver(this::done).success("{\"usage_list\":[{\"year\":2014,\"month\":3}]}");
		assertTrue(error() instanceof JSONException);

		new UmobileHttpClient(app, client.config).post("unknown.php", new VerifyCredentialsResponseResolver(this::done));
		InvalidHttpStatusCodeException status = (InvalidHttpStatusCodeException)error();
		assertEquals(404, status.getStatus());
		assertEquals(app.getString(R.string.error_msg_http_status, 404), Utils.getWebAPIErrorMessage(app, status));

		int closedPort;
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		new UmobileClient(app, new UmobileClientConfiguration("https://localhost:" + closedPort))
				.getUserInfo("token", this::done);
		Exception network = error();
		assertTrue(network instanceof IOException);
		assertEquals(app.getString(R.string.error_msg_network), Utils.getWebAPIErrorMessage(app, network));

		assertEquals("other", Utils.getWebAPIErrorMessage(app, new IllegalStateException("other")));
	}

	private String verify(String loginId, String password) throws Exception {
		client.verifyCredentials(loginId, password, this::done);
		return result();
	}

	private void done(Object value, Exception e) {
		reply = new Object[] { value, e };
	}

	@SuppressWarnings("unchecked")
	private <T> T result() throws Exception {
		Object[] r = await();
		if (r[1] != null) {
			throw (Exception)r[1];
		}
		return (T)r[0];
	}

	private Exception error() throws Exception {
		Object[] r = await();
		assertNull(r[0]);
		return (Exception)r[1];
	}

	private Object[] await() throws Exception {
		TestSupport.waitUntil(() -> reply != null);
		Object[] r = reply;
		reply = null;
		return r;
	}
}
