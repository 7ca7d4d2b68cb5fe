/*
 * Reads the single bytes value from a reply and passes it to an
 * OnGetAvailableTrafficBytesFinishListener. success runs analyzeData, which stops when the
 * inherited checkError yields null and otherwise lets storeData read bytes as a long and report it
 * with a null exception.
 */
package jp.prirevia.umobile.net.resolver;

import jp.prirevia.umobile.net.UmobileClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 使い放題利用量取得のリソルバクラス
 *
 */
public class GetAvailableTrafficBytesResponseResolver extends WebAPIResponseResolver
{
    /** OnGetAvailableTrafficBytesFinishListener */
    private UmobileClient.OnGetAvailableTrafficBytesFinishListener listener = null;
    
    /**
     * コンストラクタ
     * @param onGetAvailableTrafficBytesFinishListener
     */
    public GetAvailableTrafficBytesResponseResolver(UmobileClient.OnGetAvailableTrafficBytesFinishListener onGetAvailableTrafficBytesFinishListener)
    {
        this.listener = onGetAvailableTrafficBytesFinishListener;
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
     * 予定利用量情報を保存する
     * @param jsonObject
     */
    private void storeData(JSONObject jsonObject)
    {
        try {
            // A missing or non-numeric bytes key throws JSONException, which is turned into a
            // failed call.
            long availableBytes = jsonObject.getLong("bytes");
            
            onGetAvailableTrafficBytesFinish(availableBytes, null);
            
        } catch (JSONException e) {
            failed(e);
            e.printStackTrace();
        }
    }
    
    /**
     * ユーザーの現在の予定利用量取得終了リスナー呼び出し
     */
    public void onGetAvailableTrafficBytesFinish(long availableBytes, Exception e)
    {
        listener.onGetAvailableTrafficBytesFinish(availableBytes, e);
    }
    
    @Override
    public void success(String dataStr)
    {
        analyzeData(dataStr);
    }

    @Override
    public void failed(Exception e)
    {
        // Failures report 0 bytes, which a listener can tell from a real zero only by the non-null
        // exception.
        listener.onGetAvailableTrafficBytesFinish(0L, e);
    }
}
