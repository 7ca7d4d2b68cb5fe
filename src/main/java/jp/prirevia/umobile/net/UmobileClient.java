/*
 * Wraps each server API call as a method that builds a fresh UmobileHttpClient from the stored
 * context and configuration, adds form parameters and posts to a named script. The listener is
 * handed to a resolver specific to that response, which reports the result or an exception. Most
 * calls need the access token returned by verifyCredentials, and several also call addPhoneNumber.
 * uploadFile differs: it sends a file to a caller-supplied URL through UmobileUploadClient without
 * the configuration.
 */
package jp.prirevia.umobile.net;

import android.content.Context;

import java.io.File;

import jp.prirevia.umobile.Product;
import jp.prirevia.umobile.PurchaseHistoryItem;
import jp.prirevia.umobile.UmobileApplication;
import jp.prirevia.umobile.net.resolver.CreateAccountResponseResolver;
import jp.prirevia.umobile.net.resolver.GetAllUsageBytesResponseResolver;
import jp.prirevia.umobile.net.resolver.GetBillingAmountResponseResolver;
import jp.prirevia.umobile.net.resolver.GetCardInfoResponseResolver;
import jp.prirevia.umobile.net.resolver.GetCurrentUsageBytesResponseResolver;
import jp.prirevia.umobile.net.resolver.GetProductListResponseResolver;
import jp.prirevia.umobile.net.resolver.GetPurchaseHistoryResponseResolver;
import jp.prirevia.umobile.net.resolver.GetStorageURLResponseResolver;
import jp.prirevia.umobile.net.resolver.GetUserInfoResponseResolver;
import jp.prirevia.umobile.net.resolver.PurchaseResponseResolver;
import jp.prirevia.umobile.net.resolver.UploadResponseResolver;
import jp.prirevia.umobile.net.resolver.VerifyCredentialsResponseResolver;

/*
 *
 * API呼び出しのためのクライアントクラス。
 *
 * 呼び出しの結果は、各メソッドの最後の引数のリスナーオブジェクトで通知される。
**/

public class UmobileClient {
	/**
	 * Kept for the client's lifetime; each method passes both to the new UmobileHttpClient it
	 * creates.
	 */
	Context context;
	UmobileClientConfiguration config;

	public UmobileClient(Context context, UmobileClientConfiguration config) {
		this.context = context;
		this.config = config;
	}

	static public UmobileClient defaultClient(Context context) {

		if (UmobileApplication.DEBUG) {
			return new UmobileClient(context,UmobileClientConfiguration.defaultConfiguration());
		}else{
			return new UmobileClient(context,UmobileClientConfiguration.defaultConfiguration());
		}
	}

	/**
	 * Sends the SIM phone and serial numbers, the PIN code and the chosen login ID, password and
	 * email, with no access token.
	 */
	public void createAccount(String simTelNum, String simSerialNum,
			String personalIndentificationNum, String loginId, String password,
			String email, final  OnCreateAccountFinishListener listener) {

		UmobileHttpClient client = new UmobileHttpClient(context,config);
		client.addParam("phone_number", simTelNum);
		client.addParam("sim_number", simSerialNum);
		client.addParam("pin_code", personalIndentificationNum);
		client.addParam("login_id", loginId);
		client.addParam("password", password);
		client.addParam("email", email);
		client.post("create_account.php", new CreateAccountResponseResolver(listener));
	}

	public interface OnCreateAccountFinishListener {
		public void onCreateAccountFinish(boolean created, Exception e);
	}


	/**
	 * Exchanges a login ID and password for the access token delivered to the listener, which the
	 * other calls then take as access_token.
	 */
	public void verifyCredentials(String loginId,String password,final OnVerifyCredentialsFinishListener	listener) {

		UmobileHttpClient client = new UmobileHttpClient(context,config);
		client.addParam("login_id", loginId);
		client.addParam("password", password);
		client.post("verify_credentials.php", new VerifyCredentialsResponseResolver(listener));
	}


	public interface OnVerifyCredentialsFinishListener {
		public void onVerifyCredentialsFinish(String accessToken, Exception e);
	}

	public void getUserInfo(String access_token, OnGetUserInfoFinishListener listener) {

		UmobileHttpClient client = new UmobileHttpClient(context,config);
		client.addParam("access_token",access_token);
		client.addPhoneNumber();
		client.post("get_user_info.php", new GetUserInfoResponseResolver(listener));
	}

	public interface OnGetUserInfoFinishListener {
		public void onGetUserInfoFinish(UserInfo userInfo, Exception e);
	}

	public interface OnGetAvailableTrafficBytesFinishListener {
		public void onGetAvailableTrafficBytesFinish(long bytes, Exception e);
	}


	/**
	 * This call, like getUserInfo, getAllUsageBytes, getCardInfo, getBillingAmount and purchase,
	 * adds addPhoneNumber on top of the token.
	 */
	public void getCurrentUsageBytes(String access_token,final OnGetCurrentUsageBytesFinishListener listener) {

		UmobileHttpClient client = new UmobileHttpClient(context,config);
		client.addParam("access_token", access_token);
		client.addPhoneNumber();
		client.post("get_current_usage_bytes.php", new GetCurrentUsageBytesResponseResolver(listener));
	}

	public interface OnGetCurrentUsageBytesFinishListener {
		public void onGetCurrentUsageBytesFinish(UsageBytesInfo usageBytesInfo, Exception e);
	}

	/**
	 * Each Usage returned provides a year-month value and a byte count, which the history fragment
	 * stores by month serial.
	 */
	public void getAllUsageBytes(String access_token,final OnGetAllUsageBytesFinishListener listener) {

		UmobileHttpClient client = new UmobileHttpClient(context,config);
		client.addParam("access_token", access_token);
		client.addPhoneNumber();
		client.post("get_all_usage_bytes.php", new GetAllUsageBytesResponseResolver(listener));
	}


	/**
	 * On success the history fragment reads usages; when e is non-null it shows an error alert
	 * instead.
	 */
	public interface OnGetAllUsageBytesFinishListener {
		public void onGetAllUsageBytesFinish(Usage[] usages, Exception e);
	}

	/**
	 * Product list, purchase history and storage URL requests send only the token, without
	 * addPhoneNumber.
	 */
	public void getProductList(String access_token,final OnGetProductListFinishListener listener) {

		UmobileHttpClient client = new UmobileHttpClient(context,config);
		client.addParam("access_token", access_token);
		client.post("get_product_list.php", new GetProductListResponseResolver(listener));
	}


	public interface OnGetProductListFinishListener {
		public void onGetProductListFinish(Product[] products, Exception e);
	}

	public void getCardInfo(String access_token,final OnGetCardInfoFinishListener listener) {

		UmobileHttpClient client = new UmobileHttpClient(context,config);
		client.addParam("access_token", access_token);
		client.addPhoneNumber();
		client.post("get_card_info.php", new GetCardInfoResponseResolver(listener));
	}

	public interface OnGetCardInfoFinishListener {
		public void onGetCardInfoFinish(CardInfo cardInfo, Exception e);
	}


	/**
	 * product_id is added after the phone number; the listener receives the price breakdown
	 * entries for that product.
	 */
	public void getBillingAmount(String access_token,String product_id ,final OnGetBillingAmountFinishListener listener) {

		UmobileHttpClient client = new UmobileHttpClient(context,config);
		client.addParam("access_token", access_token);
		client.addPhoneNumber();
		client.addParam("product_id", product_id);
		client.post("get_billing_amount.php", new GetBillingAmountResponseResolver(listener));
	}

	public interface OnGetBillingAmountFinishListener {
		public void onGetBillingAmountFinish(PriceBreakdown[] breakdowns, Exception e);
	}

	/**
	 * Sends the same parameters as getBillingAmount but to purchase.php, and reports a flag with
	 * any exception.
	 */
	public void purchase(String access_token,String product_id ,final OnPurchaseFinishListener listener) {

		UmobileHttpClient client = new UmobileHttpClient(context,config);
		client.addParam("access_token", access_token);
		client.addPhoneNumber();
		client.addParam("product_id", product_id);
		client.post("purchase.php", new PurchaseResponseResolver(listener));
	}

	public interface OnPurchaseFinishListener {
		public void onPurchaseFinish(boolean flag, Exception e);
	}

	public void getPurchaseHistory(String access_token,final OnGetPurchaseHistoryFinishListener listener) {

		UmobileHttpClient client = new UmobileHttpClient(context,config);
		client.addParam("access_token", access_token);
		client.post("get_purchase_history.php", new GetPurchaseHistoryResponseResolver(listener));
	}


	public interface OnGetPurchaseHistoryFinishListener {
		public void onGetPurchaseHistoryFinish(PurchaseHistoryItem[] purchaseHistoryItems, Exception e);
	}

	/**
	 * The listener receives the storage URL as a plain string.
	 */
	public void getStorageURL(String access_token, final OnGetStorageURLFinishListener listener) {

		UmobileHttpClient client = new UmobileHttpClient(context,config);
		client.addParam("access_token", access_token);
		client.post("get_storage_url.php", new GetStorageURLResponseResolver(listener));
	}

	public interface OnGetStorageURLFinishListener {
		public void onGetStorageURLFinish(String storageUrl, Exception e);
	}


	/**
	 * Uses neither context nor config: UmobileUploadClient sends the file to the given URL once
	 * execute() is called, and UploadResponseResolver reports the message to the listener.
	 */
	public void uploadFile(String url,File file ,final OnUploadFinishListener listener) {

		UmobileUploadClient client = new UmobileUploadClient(url,file,new UploadResponseResolver(listener));
		client.execute();
	}

	public interface OnUploadFinishListener {
		public void onUploadFinish(String message, Exception e);
	}
}
