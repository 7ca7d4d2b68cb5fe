/*
 * Base class for API response resolvers: it parses a body into JSON and screens out bad responses
 * before subclasses read fields. success and failed are empty hooks that subclasses override.
 * checkError calls failed through dynamic dispatch, so a subclass listener hears about parse
 * errors, null values and API errors alike.
 */
package jp.prirevia.umobile.net.resolver;

import java.util.Iterator;

import jp.prirevia.umobile.net.APIErrorException;
import jp.prirevia.umobile.net.NullParameterException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Web APIの受信データを解析するクラスです。
 * 
 */
public class WebAPIResponseResolver {

	public void success(String response_body) {
	}

	public void failed(Exception e) {
	}

	/**
	 * Returns the parsed object, or null after calling failed. Example: a body with error holding
	 * error_code 5 and error_msg x gives failed with APIErrorException(5, x) and returns null.
	 */
	public JSONObject checkError(String data) {
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(data);
			// A null anywhere in the tree throws NullParameterException, which the catch below
			// sends to failed like a parse error.
			if (checkNullValue(jsonObject)) {
				throw (new NullParameterException());
			}

			/* "error"がある場合はAPIエラーとして通知する */
			if (jsonObject.has("error")) {
				JSONObject structureObj = jsonObject.getJSONObject("error");
				int error_code = structureObj.getInt("error_code");
				String error_msg = structureObj.getString("error_msg");
				APIErrorException apiex = new APIErrorException(error_code,
						error_msg);
				failed(apiex);
				jsonObject = null;
			}

		} catch (Exception e) {
			failed(e);
			jsonObject = null;
			e.printStackTrace();
		}
		return jsonObject;
	}

	/**
	 * JSON内に値が入ってないデータがある場合
	 * "名前":nullとなる場合のみだめ、"名前":""などはOK
	 */
	public boolean checkNullValue(JSONObject jsonObject) {

		// Nested results are ORed in, so a single null deep in an array or object makes the whole
		// check true.
		boolean is_null = false;

		Iterator<String> iterator = jsonObject.keys();

		while (iterator.hasNext()) {
			String key_name = iterator.next();

			/* jsonArrayが存在する場合、再帰的に処理 */
			if (jsonObject.optJSONArray(key_name) != null) {
				try {
					JSONArray jsonArray = jsonObject.getJSONArray(key_name);
					for (int i = 0; i < jsonArray.length(); i++) {
						// An array element that is not an object throws JSONException; the catch
						// skips the rest of that array and leaves is_null as it was.
						is_null |= checkNullValue(jsonArray.getJSONObject(i));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			/* jsonObjectが存在する場合、再帰的に処理 */
			else if (jsonObject.optJSONObject(key_name) != null) {
				try {
					is_null |= checkNullValue(jsonObject.getJSONObject(key_name));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			/* Nullならtrueを返す */
			else if (jsonObject.isNull(key_name)) {
				// A direct null stops the scan at once; nested hits don't break the loop but keep
				// the result true.
				is_null = true;
				break;
			}
		}

		return is_null;
	}
}
