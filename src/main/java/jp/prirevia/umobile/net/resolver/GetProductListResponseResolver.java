/*
 * Builds the product list from a reply and passes it to an OnGetProductListFinishListener. success
 * calls analyzeData, which stops when the inherited checkError yields null and otherwise calls
 * storeData. storeData turns each element of product_list into a Product and delivers the array
 * with a null exception. A JSONException while reading, or a failure of the request itself,
 * reaches the listener as a null array plus the exception.
 */
package jp.prirevia.umobile.net.resolver;

import jp.prirevia.umobile.Product;
import jp.prirevia.umobile.net.UmobileClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * トッピング一覧取得のリソルバクラス
 *
 */
public class GetProductListResponseResolver extends WebAPIResponseResolver
{
    /** OnGetProductListFinishListener */
    private UmobileClient.OnGetProductListFinishListener listener = null;
    
    /**
     * コンストラクタ
     * @param onGetProductListFinishListener
     */
    public GetProductListResponseResolver(UmobileClient.OnGetProductListFinishListener onGetProductListFinishListener)
    {
        this.listener = onGetProductListFinishListener;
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
     *  トッピング一覧を保存する
     * @param jsonObject
     */
    private void storeData(JSONObject jsonObject)
    {
        try {
            JSONArray jsonArray = jsonObject.getJSONArray("product_list");
            // Sized from the reply, so an empty product_list gives a zero-length array, which
            // callers can tell apart from the null of a failure.
            Product[] listArray = new Product[jsonArray.length()];
            Product child_ProductValue;
    
            for (int i = 0; i < jsonArray.length(); i++) {
    
                JSONObject child_jsonObject = jsonArray.getJSONObject(i);
    
                String id = child_jsonObject.getString("product_id");
                String name = child_jsonObject.getString("product_name");
                int size= child_jsonObject.getInt("size");
                int price= child_jsonObject.getInt("price");
                // Argument order is id, name, size, price; each element needs all four keys, and
                // one missing key fails the whole list.
                child_ProductValue = new Product(id, name, size, price);
    
                listArray[i] = child_ProductValue;
            }
            
            onGetProductListFinish(listArray, null);

        } catch (JSONException e) {
            failed(e);
            e.printStackTrace();
        }
    }
    
    /**
     * トッピング一覧取得終了リスナー呼び出し
     * @param listArray
     */
    public void onGetProductListFinish(Product[] listArray, Exception e)
    {
        listener.onGetProductListFinish(listArray, e);
    }
    
    @Override
    public void success(String dataStr)
    {
        analyzeData(dataStr);
    }
    
    @Override
    public void failed(Exception e)
    {
        listener.onGetProductListFinish(null, e);
    }
}
