/*
 * Extracts card details from a reply and passes them to an OnGetCardInfoFinishListener as one
 * CardInfo. success calls analyzeData, which stops when the inherited checkError yields null and
 * otherwise calls storeData. storeData reads the nested card_info object and builds CardInfo from
 * its card_limit, covenanter_name and card_number strings. Any JSONException, or a failure from
 * the request itself, reaches the listener as a null CardInfo with the exception.
 */
package jp.prirevia.umobile.net.resolver;

import jp.prirevia.umobile.net.CardInfo;
import jp.prirevia.umobile.net.UmobileClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * カード情報取得のリソルバクラス
 *
 */
public class GetCardInfoResponseResolver extends WebAPIResponseResolver
{
    /** OnGetCardInfoFinishListener */
    private UmobileClient.OnGetCardInfoFinishListener listener = null;
    
    /**
     * コンストラクタ
     * @param onGetCardInfoFinishListener
     */
    public GetCardInfoResponseResolver(UmobileClient.OnGetCardInfoFinishListener onGetCardInfoFinishListener)
    {
        this.listener = onGetCardInfoFinishListener;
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
     * カード情報を保存する
     * @param jsonObject
     */
    private void storeData(JSONObject jsonObject)
    {
        try {
            // The three fields sit inside card_info, not at the top level; a missing card_info or
            // any missing field sends the call to failed.
            JSONObject structureObj = jsonObject.getJSONObject("card_info");
    
            String card_limit = structureObj.getString("card_limit");
            String covenanter_name = structureObj.getString("covenanter_name");
            String card_number = structureObj.getString("card_number");
            
            CardInfo cardInfo = new CardInfo(card_limit, covenanter_name, card_number);
            
            onGetCardInfoFinish(cardInfo, null);
            
        } catch (JSONException e) {
            // failed has already notified the listener, so the trace is only logged.
            failed(e);
            e.printStackTrace();
        }
    }
    
    /**
     * カード情報取得終了リスナー呼び出し
     * @param cardInfo
     */
    public void onGetCardInfoFinish(CardInfo cardInfo, Exception e)
    {
        listener.onGetCardInfoFinish(cardInfo, e);
    }
    
    @Override
    public void success(String dataStr)
    {
        analyzeData(dataStr);
    }
    
    @Override
    public void failed(Exception e)
    {
        listener.onGetCardInfoFinish(null, e);
    }
}
