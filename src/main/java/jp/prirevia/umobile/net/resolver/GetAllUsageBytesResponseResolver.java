/*
 * Converts a usage-history reply into an array of Usage records for an
 * OnGetAllUsageBytesFinishListener. success sends the text to analyzeData, which stops when the
 * inherited checkError yields null and otherwise hands the object to storeData. storeData builds
 * one Usage per element of usage_list and delivers the array with a null exception. Any
 * JSONException, and any transport failure through failed, delivers null with the exception
 * instead.
 */
package jp.prirevia.umobile.net.resolver;

import jp.prirevia.umobile.net.UmobileClient;
import jp.prirevia.umobile.net.Usage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 利用明細取得のリソルバクラス
 *
 */
public class GetAllUsageBytesResponseResolver extends WebAPIResponseResolver
{
    /** OnGetAllUsageBytesFinishListener */
    private UmobileClient.OnGetAllUsageBytesFinishListener listener = null;
    
    /**
     * コンストラクタ
     * @param onGetAllUsageBytesFinishListener
     */
    public GetAllUsageBytesResponseResolver(UmobileClient.OnGetAllUsageBytesFinishListener onGetAllUsageBytesFinishListener)
    {
        this.listener = onGetAllUsageBytesFinishListener;
    }

    protected void analyzeData(String dataStr)
    {
        // JSON解析してエラー判定
        JSONObject jsonObject = checkError(dataStr);
        if (jsonObject == null) return;
        
        // データ格納
        storeData(jsonObject);
    }
    
    /**
     * 利用明細情報を保存する
     * @param jsonObject
     */
    private void storeData(JSONObject jsonObject)
    {
        try {
            JSONArray jsonArray = jsonObject.getJSONArray("usage_list");
            // Sized from the list, so an empty usage_list yields a zero-length array, not null.
            Usage[] listArray = new Usage[jsonArray.length()];
            Usage child_UsageValue;
            
            for (int i = 0; i < jsonArray.length(); i++) {
    
                JSONObject child_jsonObject = jsonArray.getJSONObject(i);
    
                // A missing or non-numeric year, month or bytes in any element aborts the whole
                // list through the catch, and no partial array is delivered.
                int year = child_jsonObject.getInt("year");
                int month = child_jsonObject.getInt("month");
                long bytes = child_jsonObject.getLong("bytes");
                child_UsageValue = new Usage(year, month, bytes);
                listArray[i] = child_UsageValue;
            }
            
            onGetAllUsageBytesFinish(listArray, null);
            
        } catch (JSONException e) {
            failed(e);
            e.printStackTrace();
        }
    }
    
    /**
     * 利用明細取得終了リスナー呼び出し
     */
    public void onGetAllUsageBytesFinish(Usage[] listArray, Exception e)
    {
        listener.onGetAllUsageBytesFinish(listArray, e);
    }
    
    @Override
    public void success(String dataStr)
    {
        analyzeData(dataStr);
    }

    @Override
    public void failed(Exception e)
    {
        listener.onGetAllUsageBytesFinish(null, e);
    }
}
