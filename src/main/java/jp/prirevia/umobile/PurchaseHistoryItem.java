/*
 * Plain data holder for one purchase: product id and name, an integer price, and a date value that
 * the history list multiplies by 1000 to get milliseconds.
 */
package jp.prirevia.umobile;

public class PurchaseHistoryItem {
    public String productId;
    public String productName;
    public int price;
    public long date;
    
    public PurchaseHistoryItem(String productId, String productName,
            int price, long date) {
        super();
        this.productId = productId;
        this.productName = productName;
        this.price = price;
        this.date = date;
    }
    
}
