/*
 * Reads traffic records through the content resolver and the traffic record provider. It finds the
 * earliest record time and sums mobile traffic over one calendar month.
 */
package jp.prirevia.umobile.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.Calendar;
import java.util.Date;

import jp.prirevia.umobile.traffic.TrafficRecordProvider;

public class TrafficRecordUtils {
	//トラフィック記録を始めた日付
	public static Date getFirstRecordTime(Context context){
		ContentResolver resolver = context.getContentResolver();
		Uri uri = TrafficRecordProvider.getUri(1);
		Cursor cursor = resolver.query(uri, new String[]{"min(time)"}, null, null, null);
		// Null is returned when there is no cursor, no row, or a minimum of zero.
		if(cursor != null && cursor.moveToNext()){
			long value = cursor.getLong(0);
			cursor.close();
			//存在した場合のみ
			if(value != 0)
				return new Date(value);
		}
		return null;
	}
	//月毎のモバイルトラフィック集計
	//monthには0-11を代入する
	public static long getTotalMobileRxBytes(Context context,int year,int month){
		Calendar calendar = Calendar.getInstance();	
		//calendarにmonthの1日0時を設定
		calendar.set(year, month, 1, 0, 0, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		long milliSeconds = calendar.getTimeInMillis();
		int dayInMonth = calendar.getActualMaximum(Calendar.DATE);
		long oneDay = 1000 * 60 * 60 * 24;	
		//月の始めから月末までのトラフィック使用量総計を取得
		return TrafficRecordProvider.getTotalMobileSize(context, milliSeconds, milliSeconds + dayInMonth * oneDay);			
	}
}
