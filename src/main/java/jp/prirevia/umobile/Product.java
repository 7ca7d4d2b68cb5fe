/*
 * Holds one product's id, name, quarter size and price, and carries it between fragments.
 * writeToArguments puts the four values into a fragment's argument Bundle and fromArguments reads
 * them back under the same keys.
 */
package jp.prirevia.umobile;

import android.os.Bundle;

/**
 * 商品データモデル
 */
public class Product {
    public String productId;
    public String name;
    public int quarterSize;
    public int price;

    public static final String KEY_PRODUCT_ID = "product_id";
    public static final String KEY_PRODUCT_NAME = "product_name";
    public static final String KEY_PRODUCT_PRICE = "product_price";
    public static final String KEY_QUARTER_SIZE = "quarter_size";

    // disable constructor.
    private Product() {
    }

    public Product( String productId, String name, int quarterSize, int price ) {
        this.productId = productId;
        this.name = name;
        this.quarterSize = quarterSize;
        this.price = price;
    }

    /**
     * データを Bundle に出力する（Fragment の引数用）
     */
    public void writeToArguments( Bundle args ) {
        args.putString( KEY_PRODUCT_ID, productId );
        args.putString( KEY_PRODUCT_NAME, name );
        args.putInt( KEY_QUARTER_SIZE, quarterSize);
        args.putInt( KEY_PRODUCT_PRICE, price );
    }

    /**
     * Bundle からデータを復元する（Fragment の引数から）
     */
    public static Product fromArguments( Bundle args ) {
        // Keys missing from the Bundle read back as null strings and zero ints, per Bundle
        // defaults. The private constructor is used only here.
        Product product = new Product();
        product.productId = args.getString(KEY_PRODUCT_ID);
        product.name = args.getString(KEY_PRODUCT_NAME);
        product.quarterSize = args.getInt(KEY_QUARTER_SIZE);
        product.price = args.getInt(KEY_PRODUCT_PRICE);
        return product;
    }
}
