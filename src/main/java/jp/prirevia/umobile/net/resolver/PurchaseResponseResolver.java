/*
 * Reports a purchase outcome as a boolean: true once checkError accepts the response, false with
 * the exception otherwise.
 */
package jp.prirevia.umobile.net.resolver;

import jp.prirevia.umobile.net.UmobileClient;

import org.json.JSONObject;

/**
 * 購入処理の受信データを解析するクラスです。
 * 
 */
public class PurchaseResponseResolver extends WebAPIResponseResolver {

	private UmobileClient.OnPurchaseFinishListener listener = null;

	public PurchaseResponseResolver(UmobileClient.OnPurchaseFinishListener listener) {
		this.listener = listener;
	}

	protected void analyzeData(java.lang.String data) {
		JSONObject jsonObject = checkError(data);
		if (jsonObject != null) {
			storeData(jsonObject);
		}
	}

	/**
	 * No field of the body is read; reaching here only means checkError found no null value and no
	 * error object.
	 */
	private void storeData(JSONObject jsonObject) {
		onPurchaseFinish(true, null);
	}

	public void onPurchaseFinish(boolean result, Exception e) {
		listener.onPurchaseFinish(result, e);
	}

	public void success(String response_body) {
		analyzeData(response_body);
	}

	public void failed(Exception e) {
		listener.onPurchaseFinish(false, e);
	}
}
