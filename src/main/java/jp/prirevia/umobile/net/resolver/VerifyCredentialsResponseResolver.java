/*
 * Takes the access token from a credential-check API response and passes it to the listener.
 * success runs checkError, then storeData reads access_token. Failures reach the listener as a
 * null token with the exception.
 */
package jp.prirevia.umobile.net.resolver;

import jp.prirevia.umobile.net.UmobileClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * アクセストークンの受信データを解析するクラスです。
 * 
 */
public class VerifyCredentialsResponseResolver extends WebAPIResponseResolver {

	private UmobileClient.OnVerifyCredentialsFinishListener listener = null;
	
	public VerifyCredentialsResponseResolver(UmobileClient.OnVerifyCredentialsFinishListener listener) {
		this.listener = listener;
	}

	protected void analyzeData(java.lang.String data) {
		JSONObject jsonObject = checkError(data);
		if(jsonObject != null){
			storeData(jsonObject);
		}
	}

	private void storeData(JSONObject jsonObject) {
		try {
			// A missing access_token throws JSONException, which sends the failure to failed.
			String token = jsonObject.getString("access_token");
			
	     	onVerifyCredentialsFinish(token, null);
	     	
		} catch (JSONException e) {
			failed(e);
			e.printStackTrace();
		}
	}

	public void onVerifyCredentialsFinish(String token, Exception e) {
		listener.onVerifyCredentialsFinish(token, e);
	}

	@Override
	public void success(String response_body) {
		analyzeData(response_body);
	}

	@Override
	public void failed(Exception e) {
		// The base failed has an empty body, so this adds nothing before the listener gets its
		// null token.
		super.failed(e);
		listener.onVerifyCredentialsFinish(null, e);
	}

}
