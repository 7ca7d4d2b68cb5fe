/*
 * Builds a UserInfo from a user-info API response and reports it to the listener. success runs the
 * body through checkError, then storeData reads the nested fields. Any error ends in failed, which
 * passes null and the exception.
 */
package jp.prirevia.umobile.net.resolver;

import jp.prirevia.umobile.net.UmobileClient;
import jp.prirevia.umobile.net.UserInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ユーザ情報の取得受信データを解析するクラスです。
 * 
 */
public class GetUserInfoResponseResolver extends WebAPIResponseResolver {

	private UmobileClient.OnGetUserInfoFinishListener listener = null;
	
	public GetUserInfoResponseResolver(UmobileClient.OnGetUserInfoFinishListener listener) {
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
			// The four fields sit inside a nested user_info object; if it or any field is missing,
			// JSONException skips building UserInfo and failed reports null.
			JSONObject structureObj = jsonObject.getJSONObject("user_info");
			
			String customer_id = structureObj.getString("customer_id");
			String plan_name = structureObj.getString("plan_name");
			String plan_code = structureObj.getString("plan_code");
			// unlimited is read as an int, so a non-numeric value also throws JSONException.
			int unlimited = structureObj.getInt("unlimited");
			UserInfo userInfo = new UserInfo(customer_id, plan_name, plan_code, unlimited);
			
			onGetUserInfoFinish(userInfo, null);
			
		} catch (JSONException e) {
			failed(e);
			e.printStackTrace();
		}
	}

	public void onGetUserInfoFinish(UserInfo userInfo, Exception e) {
		listener.onGetUserInfoFinish(userInfo, e);
	}

	@Override
	public void success(String response_body) {
		analyzeData(response_body);
	}

	@Override
	public void failed(Exception e) {
		listener.onGetUserInfoFinish(null, e);
	}
}
