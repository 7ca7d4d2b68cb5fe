/*
 * Holds a year and a zero-based month (0–11), plus serial = year*100+month for ordering and
 * storage. Instances come from the current time, a Date, the two fields, or a serial.
 */
package jp.prirevia.umobile.util;

import java.util.Calendar;
import java.util.Date;

// 西暦年+月のクラス
public class YearMonth{
	public int year,month;
	public int serial;
	void init(Calendar calendar){
		year = calendar.get(Calendar.YEAR);
		//getで得られる値が0-11のため補正しない
		month = calendar.get(Calendar.MONTH);
		// Month 11 of year Y gives serial Y*100+11, which the serial constructor decodes back into
		// the same year and month.
		serial = year * 100 + month;
	}
	//現在日付
	public YearMonth(){
		init(Calendar.getInstance());
	}
	//指定日付
	public YearMonth(Date date){
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		init(calendar);
	}
	//年月から
	public YearMonth(int year,int month){
		this.year = year;
		this.month = month;
		serial = year * 100 + month;
	}
	//年*100+月の通し番号から
	public YearMonth(int serial){
		year = serial / 100;
		month = serial % 100;
		this.serial = serial;
	}
	//カレンダー的な比較
	public int difference(YearMonth comp){
		// Month 0 of one year minus month 11 of the year before gives 12 - 11 = 1.
		return (year - comp.year) * 12 + (month - comp.month);
	}
	
	//一ヶ月進めたものを作る
	public YearMonth incrementMonth(){
		int y = year,m = month;
		m += 1;
		//12月は来年の一月
		if(m >= 12){
			m = 0;
			y += 1;
		}
		return new YearMonth(y,m);
	}
	//その月の1日の日付
	public Date getDate(){
		Calendar calendar = Calendar.getInstance();
		// Only the year, month and day are set, so the time of day stays that of the current
		// moment.
		calendar.set(year, month, 1);
		return calendar.getTime();
	}
	//その月の1日のミリ秒
	public long getTime(){
		return getDate().getTime();
	}
}
