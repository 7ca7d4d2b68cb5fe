/*
 * Formats a megabyte count as whole GB or as MB.
 */
package jp.prirevia.umobile.util;

//GB、MBに変換するユーティリティ
public class QuarterSizeUtils {
	//MB単位のサイズを表示用文字列に変換する
	public static String quarterSizeText(int size){
		if(size >= 1024){
			// Integer division truncates, so 1536 gives 1GB.
			return size / 1024 + "GB";
		}
		else{
			return size + "MB";
		}
	}
}
