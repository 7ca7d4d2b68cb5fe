/*
 * Scales a byte count to the largest unit that fits, in steps of 1024, and formats it for display.
 */
package jp.prirevia.umobile.util;

//バイト数を人間が読める単位に変換するユーティリティ
public class HumanReadableSize {
	public final float value;
	public final String unit;
	//単位変換
	public HumanReadableSize(long size){
		if(size >= 1024 * 1024 * 1024){
			unit = "GB";
			value = size / 1073741824f;
		}
		else if(size >= 1024 * 1024){
			unit = "MB";
			value = size / 1048576f;
		}
		else if(size >= 1024){
			unit = "KB";
			// For example, 1536 bytes gives a value of 1.5 with the unit KB.
			value = size / 1024f;
		}
		else{
			unit = "B";
			value = size;
		}
	}
	//文字列取得
	public String getFormatText(){
		// A value of exactly 10 still takes the one-decimal branch, so it prints as 10.0 followed
		// by the unit.
		if(value > 10){
			//10を越えたら整数で表示
			return String.format("%d %s", (int)value,unit);
		}
		else{
			//10以下の場合は小数第一位まで表示
			return String.format("%.1f %s", value,unit);
		}
	}
}
