/*
 * Turns a current-usage reply into a UsageBytesInfo for an OnGetCurrentUsageBytesFinishListener.
 * success calls analyzeData, which stops when the inherited checkError yields null and otherwise
 * calls storeData. storeData reads bytes and available_bytes from the top level of the object and
 * reports them together with a null exception. Parse errors and request failures both reach the
 * listener as a null UsageBytesInfo plus the exception.
 */
package jp.prirevia.umobile.net.resolver;

import jp.prirevia.umobile.net.UmobileClient;
import jp.prirevia.umobile.net.UsageBytesInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 利用量取得のリソルバクラス
 *
 */
public class GetCurrentUsageBytesResponseResolver extends WebAPIResponseResolver
{
    /** OnGetCurrentUsageBytesFinishListener */
    private UmobileClient.OnGetCurrentUsageBytesFinishListener listener = null;
    
    /**
     * コンストラクタ
     * @param onGetCurrentUsageBytesFinishListener
     */
    public GetCurrentUsageBytesResponseResolver(UmobileClient.OnGetCurrentUsageBytesFinishListener onGetCurrentUsageBytesFinishListener)
    {
        this.listener = onGetCurrentUsageBytesFinishListener;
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
     * 利用情報を保存する
     * @param jsonObject
     */
    private void storeData(JSONObject jsonObject)
    {
        try {
            long usageBytes = jsonObject.getLong("bytes");
            // Both keys are required; if either is missing or not a number, neither value is
            // delivered and failed is called instead.
            long availableBytes = jsonObject.getLong("available_bytes");
            
            // bytes becomes the usage amount and available_bytes the available amount, in that
            // constructor order.
            UsageBytesInfo usageBytesInfo = new UsageBytesInfo(usageBytes, availableBytes);
            
            onGetCurrentUsageBytesFinish(usageBytesInfo, null);
            
        } catch (JSONException e) {
            failed(e);
            e.printStackTrace();
        }
    }
    
    /**
     * ユーザーの現在の利用量取得終了リスナー呼び出し
     * @param usageBytesInfo
     */
    public void onGetCurrentUsageBytesFinish(UsageBytesInfo usageBytesInfo, Exception e)
    {
        listener.onGetCurrentUsageBytesFinish(usageBytesInfo, e);
    }
    
    @Override
    public void success(String dataStr)
    {
        analyzeData(dataStr);
    }
    
    @Override
    public void failed(Exception e)
    {
        listener.onGetCurrentUsageBytesFinish(null, e);
    }
}
