/*
 * Converts a billing reply into PriceBreakdown entries for an OnGetBillingAmountFinishListener.
 * success feeds analyzeData, which stops when the inherited checkError yields null and otherwise
 * calls storeData. storeData reads the price_breakdown array, makes one PriceBreakdown from each
 * element's name and price, and delivers the array with a null exception. A JSONException or a
 * transport failure reaches the listener as a null array plus the exception.
 */
package jp.prirevia.umobile.net.resolver;

import jp.prirevia.umobile.net.PriceBreakdown;
import jp.prirevia.umobile.net.UmobileClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 利用明細内訳取得のリソルバクラス
 *
 */
public class GetBillingAmountResponseResolver extends WebAPIResponseResolver
{
    /** OnGetBillingAmountFinishListener */
    private UmobileClient.OnGetBillingAmountFinishListener listener = null;
    
    /**
     * コンストラクタ
     * @param onGetBillingAmountFinishListener
     */
    public GetBillingAmountResponseResolver(UmobileClient.OnGetBillingAmountFinishListener onGetBillingAmountFinishListener)
    {
        this.listener = onGetBillingAmountFinishListener;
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
     * 請求情報を保存する
     * @param jsonObject
     */
    private void storeData(JSONObject jsonObject)
    {
        try {
            JSONArray jsonArray = jsonObject.getJSONArray("price_breakdown");
            // Element i of the reply becomes element i of the result, so server order is kept; an
            // empty array yields a zero-length result.
            PriceBreakdown[] priceArray = new PriceBreakdown[jsonArray.length()];
            PriceBreakdown child_Price;
    
            for (int i = 0; i < jsonArray.length(); i++) {
    
                JSONObject child_jsonObject = jsonArray.getJSONObject(i);
    
                String name = child_jsonObject.getString("name");
                // price is read as an int, and a missing name or price in any element fails the
                // whole call through the catch.
                int price = child_jsonObject.getInt("price");

                child_Price = new PriceBreakdown(name, price);
                priceArray[i] = child_Price;
            }
            
            onGetBillingAmountFinish(priceArray, null);
            
        } catch (JSONException e) {
            failed(e);
            e.printStackTrace();
        }
    }
    
    /**
     * 請求額取得終了リスナー呼び出し
     */
    public void onGetBillingAmountFinish(PriceBreakdown[] priceArray, Exception e)
    {
        listener.onGetBillingAmountFinish(priceArray, e);
    }
    
    @Override
    public void success(String dataStr)
    {
        analyzeData(dataStr);
    }

    @Override
    public void failed(Exception e)
    {
        listener.onGetBillingAmountFinish(null, e);
    }
}
