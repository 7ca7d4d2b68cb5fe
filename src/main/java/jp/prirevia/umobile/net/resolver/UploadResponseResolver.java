/*
 * Reports an upload outcome to the listener: the string success when checkError accepts the body,
 * or null with the exception through failed.
 */
package jp.prirevia.umobile.net.resolver;

import jp.prirevia.umobile.net.UmobileClient;

import org.json.JSONObject;

/**
 * アップロードの受信データを解析するクラスです。
 * 
 */
public class UploadResponseResolver extends WebAPIResponseResolver {

	private UmobileClient.OnUploadFinishListener listener = null;

	public UploadResponseResolver(UmobileClient.OnUploadFinishListener listener) {
		this.listener = listener;
	}

	protected void analyzeData(java.lang.String data) {
		JSONObject jsonObject = checkError(data);
		if (jsonObject != null) {
			// Fixed text; nothing from the response is read.
			String result = "success";
	     	onUploadFinish(result, null);
		}
	}

	public void onUploadFinish(String result, Exception e) {
		listener.onUploadFinish(result, e);
	}

	@Override
	public void success(String response_body) {
		analyzeData(response_body);
	}

	@Override
	public void failed(Exception e) {
		listener.onUploadFinish(null, e);
	}
}
