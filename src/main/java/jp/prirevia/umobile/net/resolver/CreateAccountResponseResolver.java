/*
 * Turns the reply of an account-creation call into one callback on an
 * OnCreateAccountFinishListener. success runs analyzeData, which passes the text through the
 * inherited checkError and, when that yields a JSON object, reports true with no exception; failed
 * reports false with the exception.
 */
package jp.prirevia.umobile.net.resolver;

import android.util.Log;

import jp.prirevia.umobile.net.UmobileClient;

import org.json.JSONObject;

public class CreateAccountResponseResolver extends WebAPIResponseResolver
{
    /** TAG */
    private static final String TAG = "CreateAccountResponseResolver";
    
    /** OnCreateAccountFinishListener */
    private UmobileClient.OnCreateAccountFinishListener listener = null;
    
    /**
     * コンストラクタ
     * @param onCreateAccountFinishListener
     */
    public CreateAccountResponseResolver(UmobileClient.OnCreateAccountFinishListener onCreateAccountFinishListener)
    {
        Log.d(TAG, "Constructor");
        this.listener = onCreateAccountFinishListener;
    }

    protected void analyzeData(String dataStr)
    {
        // JSON解析してエラー判定
        JSONObject jsonObject = checkError(dataStr);
        // A null from checkError ends processing here, without this class calling the listener.
        if (jsonObject == null) return;
        
        // データ格納
        storeData(jsonObject);
    }

    /**
     * アカウント作成完了を通知する
     * @param jsonObject
     */
    private void storeData(JSONObject jsonObject)
    {
        // The object's contents are not read; passing checkError alone counts as success.
        onCreateAccountFinish(true, null);
    }
    
    /**
     * アカウント作成終了リスナー呼び出し
     */
    public void onCreateAccountFinish(boolean status, Exception e)
    {
        listener.onCreateAccountFinish(status, e);
    }
    
    @Override
    public void success(String dataStr)
    {
        analyzeData(dataStr);
    }

    @Override
    public void failed(Exception e)
    {
        listener.onCreateAccountFinish(false, e);
    }
}
