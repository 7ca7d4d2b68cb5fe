/*
 * Turns a purchase-history API response into an array of PurchaseHistoryItem and hands it to the
 * listener given at construction. The caller passes the raw body to success, which runs the base
 * class checkError. If that returns an object, storeData reads each entry of product_list.
 * Otherwise, or when a field is bad, failed gives the listener null plus the exception.
 */
package jp.prirevia.umobile.net.resolver;

import jp.prirevia.umobile.PurchaseHistoryItem;
import jp.prirevia.umobile.net.UmobileClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 購入履歴の取得受信データを解析するクラスです。
 * 
 */
public class GetPurchaseHistoryResponseResolver extends WebAPIResponseResolver {

	/**
	 * Must be non-null: every result path calls it without a check.
	 */
	private UmobileClient.OnGetPurchaseHistoryFinishListener listener = null;

	public GetPurchaseHistoryResponseResolver(UmobileClient.OnGetPurchaseHistoryFinishListener listener) {
		this.listener = listener;
	}

	protected void analyzeData(java.lang.String data) {
		JSONObject jsonObject = checkError(data);
		if (jsonObject != null) {
			storeData(jsonObject);
		}
	}

	private void storeData(JSONObject jsonObject) {
		try {
			JSONArray jsonArray = jsonObject.getJSONArray("product_list");
			// Sized from product_list so slot i holds entry i; an empty list gives a zero-length
			// array, not null.
			PurchaseHistoryItem[] listArray = new PurchaseHistoryItem[jsonArray.length()];
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject child_jsonObject = jsonArray.getJSONObject(i);

				// A missing key or a non-numeric payment or timestamp throws JSONException, which
				// drops the whole list and reports through failed.
				String product_id = child_jsonObject.getString("product_id");
				String product_name = child_jsonObject.getString("product_name");
				int payment = child_jsonObject.getInt("payment");
				long timestamp = child_jsonObject.getLong("timestamp");
				
				PurchaseHistoryItem child_PurchaseHist = new PurchaseHistoryItem(
						product_id, product_name, payment, timestamp);

				listArray[i] = child_PurchaseHist;
			}

	     	onGetPurchaseHistoryFinish(listArray, null);
		} catch (JSONException e) {
			failed(e);
			e.printStackTrace();
		}
	}

	public void onGetPurchaseHistoryFinish(PurchaseHistoryItem[] list,
			Exception e) {
		listener.onGetPurchaseHistoryFinish(list, e);
	}

	public void success(String response_body) {
		analyzeData(response_body);
	}

	public void failed(Exception e) {
		listener.onGetPurchaseHistoryFinish(null, e);
	}
}
