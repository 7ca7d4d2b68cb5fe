/*
 * Reads the download URL from a storage-URL API response and reports it to the listener. success
 * sends the body through checkError, and a valid object goes on to storeData. An API error or a
 * missing url key reaches the listener as a null URL plus the exception.
 */
package jp.prirevia.umobile.net.resolver;

import jp.prirevia.umobile.net.UmobileClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ダウンロードURLの取得受信データを解析するクラスです。
 * 
 */
public class GetStorageURLResponseResolver extends WebAPIResponseResolver {

	private UmobileClient.OnGetStorageURLFinishListener listener = null;

	public GetStorageURLResponseResolver(UmobileClient.OnGetStorageURLFinishListener listener) {
		this.listener = listener;
	}

	protected void analyzeData(String data) {
		JSONObject jsonObject = checkError(data);
		if (jsonObject != null) {
			storeData(jsonObject);
		}
	}

	private void storeData(JSONObject jsonObject) {
		try {
			
			// An absent url throws JSONException, routing to failed.
			String url = jsonObject.getString("url");
			
	     	onGetStorageURLFinish(url, null);
	     	
		} catch (JSONException e) {
			failed(e);
			e.printStackTrace();
		}
	}

	public void onGetStorageURLFinish(String url, Exception e) {
		listener.onGetStorageURLFinish(url, e);
	}

	@Override
	public void success(String response_body) {
		analyzeData(response_body);
	}

	@Override
	public void failed(Exception e) {
		listener.onGetStorageURLFinish(null, e);
	}
}
