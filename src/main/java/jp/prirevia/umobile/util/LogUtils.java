/*
 * Appends timestamped lines to log.txt in the app's external files directory, but only when the
 * debug flag is on.
 */
package jp.prirevia.umobile.util;

import android.content.Context;
import android.text.format.DateFormat;

import java.io.File;
import java.util.Date;

import jp.prirevia.umobile.UmobileApplication;

// デバッグ時のみログをファイルへ書き込む
public class LogUtils {
	//書き込みファイルアクセス排他用
	static final Object lock = new Object(); 
	public static void write(Context context,String string){
		if(UmobileApplication.DEBUG){
			//排他開始
			synchronized(lock){
				File logDir = context.getExternalFilesDir(null);
				File logFile = new File(logDir,"log.txt");
				CharSequence date = DateFormat.format("[yyyy/MM/dd HH:mm:ss]", new Date());
				FileUtils.appendString(logFile, date + " " + string);
			}
		}
	}
}
