/*
 * Formats a whole amount with a comma every three digits and adds a yen suffix.
 */
package jp.prirevia.umobile.util;

import java.util.LinkedList;

//通貨表記用ユーティリティ
public class PriceFormat {
	String priceText;
	//コンストラクタ。３桁ごとに','で区切るフォーマット。
	public PriceFormat(int value){
		LinkedList<String> priceList = new LinkedList<String>();
		int digit = 0;
		while(value > 0){
			int n = value % 10;
			//最初の一桁以外は３桁ごとにコンマを挿入
			if(digit > 0 && (digit % 3) == 0){
				priceList.addFirst(",");
			}
			priceList.addFirst(n + "");
			value /= 10;
			digit++;
		}
		//リストに格納された文字列を全て連結
		priceText = "";
		for(String s : priceList){
			priceText += s;
		}
	}
	//文字列取得
	public String format(){
		return priceText + "円";
	}
}
